/*
 * Lists the contacts the user has chosen to ignore, reusing the contact list of
 * ContactsBaseFragment but narrowing its query to the ids saved in preferences. Tapping a contact
 * removes its id from the saved set, and a menu action clears the whole set after confirmation;
 * both then restart the loader so the list is redrawn without those contacts. The preference
 * editor is taken from the application in onCreateView and has to be set before onCreateLoader
 * reads it.
 */
package com.fennevo.app.main.fragments;

import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.model.ContactProfile;
import com.fennevo.app.util.PreferenceEditor;

import java.util.HashSet;
import java.util.Set;

public class IgnoredContactsFragment extends ContactsBaseFragment {

    private PreferenceEditor preferenceEditor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        SamApplication application = (SamApplication)getActivity().getApplication();
        preferenceEditor = application.getPreferenceEditor();

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Fetching ignored contacts from SharedPreferences
        Set<String> ignoredContacts = preferenceEditor.loadIgnoredContacts();
        // The saved ids are joined with commas, e.g. {"4", "9"} becomes "4,9", giving the clause "
        // AND _id IN ( 4,9)".
        String ignoredString = TextUtils.join(",", ignoredContacts);

        // Append clause to main db query
        additionalLoaderSelection = " AND _id IN ( " + ignoredString + ")";

        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        if (adapter != null) {
            // Set after each load, once the base class has handled the new cursor.
            adapter.setIsCancelIgnoreContact(true);
        }
    }

    @Override
    public void onItemClick(View view, int position) {

        ContactProfile contact = adapter.getContactProfile(position);
        // The set is read again from preferences on each tap, so the removal works on the saved
        // state rather than on a copy held by the fragment.
        Set<String> ignoredContacts = preferenceEditor.loadIgnoredContacts();

        String id = contact.getId();

        // ID exists on the Set. Remove it from Set (Stop ignoring it).
        ignoredContacts.remove(id);
        preferenceEditor.saveIgnoredContacts(ignoredContacts);
        restartLoader();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_ignored_contacts, menu);
        initMenuSearch(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = false;

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.delete_all:

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.clear_the_list))
                        .setMessage(getString(R.string.question_clear_contact_list))
                        .setPositiveButton(getString(android.R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), null).show();

                consumed = true;

                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    /**
     * Runs only for the confirm button. Saving an empty set and restarting makes onCreateLoader
     * read the empty set.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Clear all ignored contacts
            preferenceEditor.saveIgnoredContacts(new HashSet<String>());
            restartLoader();
        }
    };

    /**
     * Unlike initLoader, restartLoader drops the old loader and calls onCreateLoader again, which
     * rereads the ignored set. The current search text is passed under "query_text" so the filter
     * stays in effect.
     */
    private void restartLoader() {

        adapter.notifyDataSetChanged();
        Bundle bundle = new Bundle();

        if (searchValue != null && !searchValue.isEmpty()) {
            bundle.putString("query_text", searchValue);
        }

        // Work on LoaderManager
        getLoaderManager().restartLoader(LOADER_ID_CURSOR_CONTACT, bundle, this);
    }
}
