/*
 * Checks app start-up through the launcher intent. On the first run MainActivity finishes itself
 * and starts IntroActivity. Once the first-time flag is cleared, MainActivity runs its full
 * lifecycle and shows the drawer.
 */
package com.fennevo.app;

import android.app.Activity;
import android.content.Intent;

import com.fennevo.app.intro.IntroActivity;
import com.fennevo.app.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestBase {

    private ActivityController<MainActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the launcher entry stops pointing at MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).create();
    }

    @Test
    public void firstRunOpensOnboardingThenTheMainScreen() {
        Activity main = launch().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());

        // Clearing the flag makes the second launch skip the onboarding redirect.
        app.getPreferenceEditor().saveFirstTime(false);
        MainActivity activity = launch().start().postCreate(null).resume().visible().get();
        // Runs posted main-looper work so the drawer is laid out before isShown is read.
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.drawer_layout).isShown());
    }
}
