/*
 * Shows a screen with a toolbar whose up arrow closes it. It places an IgnoredContactsFragment
 * into the content container through the framework fragment manager.
 */
package com.fennevo.app.settings;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.fennevo.app.R;
import com.fennevo.app.main.fragments.IgnoredContactsFragment;

public class IgnoredContactsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignored_contacts);
        setTitle(getString(R.string.ignored_contacts));
        // The toolbar must be installed as the action bar before getSupportActionBar can return it
        // for the up-arrow setup.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Begin the transaction
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Replace the contents of the container with the fragment
        IgnoredContactsFragment fragmentContacts = new IgnoredContactsFragment();
        // The fragment is a framework fragment, not a support one. Because this runs on every
        // onCreate, recreating the activity places a fresh fragment over any restored one.
        ft.replace(R.id.flContactListContainer, fragmentContacts);
        // Complete the changes added above
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Up navigation just finishes the activity instead of navigating to a parent.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything keeps the action bar with no menu items, so
        // only the up arrow is available.
        return true;
    }
}
