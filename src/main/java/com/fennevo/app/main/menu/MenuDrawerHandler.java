/*
 * Maps drawer item ids to new fragment instances and swaps them into R.id.content_frame of the
 * given activity. Each selection first pops the top back stack entry, then replaces the content,
 * pushing that change unless the dashboard was chosen. Traced: dashboard, then appointments, then
 * contacts leaves one entry, and Back from contacts reverses that entry, which brings back the
 * dashboard.
 */
package com.fennevo.app.main.menu;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.fennevo.app.R;
import com.fennevo.app.adapter.DrawerRecyclerViewAdapter;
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
     * contentId is one of the DrawerRecyclerViewAdapter.DRAWER_ITEM_ ids; any other value does
     * nothing.
     */
    public void setFragment(int contentId) {

        Fragment fragment = null;
        // Only the appointments fragment gets a tag, so getFragment can find it by
        // AppointmentFragment.TAG; the other fragments can't be found by tag.
        String fragmentTag = null;
        // The DashboardFragment is not added to the back stack
        boolean addFragmentToBackStack = true;

        // Drawer item ids
        switch (contentId) {
            case DrawerRecyclerViewAdapter.DRAWER_ITEM_DASHBOARD:
                fragment = new DashBoardFragment();
                addFragmentToBackStack = false;
                break;
            case DrawerRecyclerViewAdapter.DRAWER_ITEM_APPOINTMENTS:
                fragment = new AppointmentFragment();
                fragmentTag = AppointmentFragment.TAG;
                break;
            case DrawerRecyclerViewAdapter.DRAWER_ITEM_CONTACTS:
                fragment = new ContactsFragment();
                break;
            case DrawerRecyclerViewAdapter.DRAWER_ITEM_REPORTS:
                fragment = new ReportFragment();
                break;
            case DrawerRecyclerViewAdapter.DRAWER_ITEM_SETTINGS:
                fragment = new SettingsFragment();
                break;
            case DrawerRecyclerViewAdapter.DRAWER_ITEM_HELP:
                fragment = new HelpFragment();
                break;
        }

        // An unknown content id leaves fragment null, so neither the pop nor the transaction
        // happens.
        if (fragment != null) {

            // Pop the previous fragment from the back stack
            activity.getFragmentManager().popBackStack();

            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment, fragmentTag);

            if (addFragmentToBackStack) {
                transaction.addToBackStack(null);
            }

            transaction.commit();
        }
    }

    public Fragment getFragment(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    public int getDashboardDrawerItemId() {
        return DrawerRecyclerViewAdapter.DRAWER_ITEM_DASHBOARD;
    }

}
