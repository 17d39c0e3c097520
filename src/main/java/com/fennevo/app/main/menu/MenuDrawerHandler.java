package com.fennevo.app.main.menu;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.fennevo.app.R;
import com.fennevo.app.main.fragments.AppointmentFragment;
import com.fennevo.app.main.fragments.ContactsFragment;
import com.fennevo.app.main.fragments.DashBoardFragment;
import com.fennevo.app.main.fragments.HelpFragment;
import com.fennevo.app.main.fragments.ReportFragment;
import com.fennevo.app.settings.SettingsFragment;

public class MenuDrawerHandler {

    private AppCompatActivity activity;

    public MenuDrawerHandler(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * contentId is the drawer position from 0 to 5; any other value does nothing.
     */
    public void setFragment(int contentId) {

        Fragment fragment = null;
        String fragmentTag = null;
        // The DashboardFragment is not added to the back stack
        boolean addFragmentToBackStack = true;

        // Drawer item positions
        switch (contentId) {
            case 0:
                fragment = new DashBoardFragment();
                addFragmentToBackStack = false;
                break;
            case 1:
                fragment = new AppointmentFragment();
                // Only the appointments fragment gets a tag, so it is the only one getFragment can
                // find.
                fragmentTag = AppointmentFragment.TAG;
                break;
            case 2:
                fragment = new ContactsFragment();
                break;
            case 3:
                fragment = new ReportFragment();
                break;
            case 4:
                fragment = new SettingsFragment();
                break;
            case 5:
                fragment = new HelpFragment();
                break;
        }

        if (fragment != null) {

            // Pop the previous fragment from the back stack
            activity.getFragmentManager().popBackStack();

            // popBackStack is queued, so it runs before this commit. The back stack then holds at
            // most one section entry above the screen it replaced.
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment, fragmentTag);

            if (addFragmentToBackStack) {
                transaction.addToBackStack(null);
            }

            transaction.commit();
        }
    }

    public Fragment getFragment(String tag) {
        Fragment frag = activity.getFragmentManager().findFragmentByTag(tag);
            return frag;
    }

    /**
     * This must match the DashBoardFragment case in setFragment.
     */
    public int getDashboardDrawerItemId() {
        return 0;
    }

}
