/*
 * Contract for intro setting pages: title and description resource ids, an optional extra button
 * with its label and action, and the page's Fragment.
 */
package com.fennevo.app.intro;

import android.support.v4.app.Fragment;

public interface SettingFragmentInterface {
    int getIntroTitle();

    int getContentDescription();

    boolean isAdditionalButtonVisible();

    String getAdditionalButtonText();

    void onAdditionalButtonPressed();

    Fragment getFragment();
}
