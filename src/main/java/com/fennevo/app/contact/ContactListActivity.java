/*
 * Shows ContactsFragment under a toolbar that has an Up button. The base class registers the
 * activity on the event bus only while it is started, so a ContactDataEvent is received only then.
 * The event's id and name are put into the result intent, and the activity finishes. The caller
 * reads them under the Constants keys.
 */
package com.fennevo.app.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.fennevo.app.BaseBusCompatActivity;
import com.fennevo.app.Constants;
import com.fennevo.app.R;
import com.fennevo.app.main.fragments.ContactsFragment;

/**
 * Contact picker: returns the contact tapped in ContactsFragment as RESULT_OK.
 */
public class ContactListActivity extends BaseBusCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // After a recreation the fragment manager restores the existing ContactsFragment. Adding
        // one again would stack a second fragment in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.flContactListContainer, new ContactsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the picker without a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posted by ContactsFragment when a contact is tapped inside this activity.
     */
    public void onEvent(ContactEvent.ContactDataEvent event) {
        Intent data = new Intent();
        data.putExtra(Constants.KEY_CONTACT_ID, event.id);
        data.putExtra(Constants.KEY_CONTACT_DISPLAY_NAME, event.name);
        // The caller gets RESULT_OK only from here. Leaving by Up or Back gives no data.
        setResult(RESULT_OK, data);
        finish();
    }
}
