/*
 * Hosts one setting fragment, supplied by a subclass, below a toolbar, along with a description
 * text and an action button that the fragment drives through SettingFragmentInterface. onCreate
 * builds the layout and adds the fragment only on a fresh start. onAttachFragment records
 * whichever attached fragment implements the interface. When that fragment reports its view is
 * created, the description and button are filled and wired. Later calls to
 * invalidateAdditionalButton refresh the button from the same recorded fragment.
 */
package com.fennevo.app.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennevo.app.R;
import com.fennevo.app.intro.IntroFragment;
import com.fennevo.app.intro.SettingFragmentInterface;

public abstract class SettingsActivity extends AppCompatActivity implements IntroFragment.OnFragmentInteractionListener {
    /**
     * Set in onAttachFragment, so after recreation it points to the fragment restored by the
     * fragment manager; subclasses may also fill it in getSettingFragment.
     */
    protected SettingFragmentInterface mSettingFragmentInterface;
    protected TextView tvSettingDescription;
    protected Button btnAction;

    /**
     * Called here only on a fresh start; the returned object's getFragment() is what gets placed
     * in the container.
     */
    abstract SettingFragmentInterface getSettingFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set home button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        tvSettingDescription = (TextView) findViewById(R.id.tvSettingDescription);
        btnAction = (Button) findViewById(R.id.btnAction);

        // On recreation the fragment manager restores the fragment itself; replacing it again
        // would discard the restored instance and its state.
        if (savedInstanceState == null) {
            SettingFragmentInterface fragment = getSettingFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment.getFragment());
            transaction.commit();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Fragments that do not implement the interface are attached without changing the recorded
        // one.
        if (fragment instanceof SettingFragmentInterface) {
            mSettingFragmentInterface = (SettingFragmentInterface) fragment;
        }
    }

    @Override
    public void onIntroFragmentViewCreated(SettingFragmentInterface introFragment) {
        // Reads the recorded field rather than the argument, so it relies on onAttachFragment
        // having run first; the int from getContentDescription is used as a string resource id.
        tvSettingDescription.setText(mSettingFragmentInterface.getContentDescription());

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSettingFragmentInterface.onAdditionalButtonPressed();
            }
        });

        // Text and visibility of the button come from the fragment; this is the same path
        // invalidateAdditionalButton uses.
        updateAdditionalButton();
    }

    @Override
    public void onIntroFragmentBecameVisible(SettingFragmentInterface introFragment) {
    }

    @Override
    public void onIntroFragmentBecameInvisible(SettingFragmentInterface introFragment) {
    }

    @Override
    public void invalidateAdditionalButton() {
        updateAdditionalButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the options menu, which stays empty here; subclasses override this
        // to inflate their own items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen instead of navigating to a parent
            // activity.
            case android.R.id.home:  // Back button pressed
                finish();
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    private void updateAdditionalButton() {
        // GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
        int visibility = mSettingFragmentInterface.isAdditionalButtonVisible() ? View.VISIBLE : View.GONE;
        btnAction.setText(mSettingFragmentInterface.getAdditionalButtonText());
        btnAction.setVisibility(visibility);
    }
}
