/*
 * Intro page where the user picks which contact groups are active. Loading starts only when the
 * page is both visible and attached. It requests READ_CONTACTS through RxPermissions, and when the
 * permission is granted it starts a loader that queries groups with at least one member.
 * onLoadFinished builds a ContactGroupsAdapter and applies the saved selection, or selects every
 * group if nothing was saved. Row taps toggle one group and the extra button toggles all of them;
 * after each change the host recomputes the button label. When the page leaves view, the checked
 * ids are written to preferences.
 */
package com.fennevo.app.intro;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.model.ContactGroup;
import com.fennevo.app.rx.PermissionSubscriber;
import com.fennevo.app.util.PreferenceEditor;
import com.fennevo.app.widget.recyclerview.RecyclerItemClickListener;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IntroContactGroupsSelectionFragment extends IntroFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Identifies this query in the fragment's LoaderManager, and is used to tell whether loading
     * has already started.
     */
    private static final int LOADER_ID = 1;

    private RecyclerView rvContactGroups;
    private ContactGroupsAdapter mAdapter;

    public IntroContactGroupsSelectionFragment() {

    }

    public static IntroContactGroupsSelectionFragment newInstance() {

        return new IntroContactGroupsSelectionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_contact_groups_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvContactGroups = (RecyclerView) view.findViewById(R.id.rvContactGroups);
        rvContactGroups.setLayoutManager(new LinearLayoutManager(getContext()));
        rvContactGroups.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Flips the tapped group's flag in the adapter's own list, then rebinds only that
                // row.
                ContactGroup contactGroup = mAdapter.getItem(position);

                contactGroup.setActive(!contactGroup.isActive());

                mAdapter.notifyItemChanged(position);

                // The host's button label may change between select all and deselect all.
                checkSelectAllButtonState();
            }
        }));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Covers the case where the page was already marked visible when it was attached.
        if (getUserVisibleHint()) {
            loadContactGroups();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before attach there is no host to load with; onAttach loads then.
        if (isVisibleToUser && isAdded()) {
            loadContactGroups();
        }
    }

    private void loadContactGroups() {
        // An existing loader means the permission was granted before and the query is running, so
        // showing the page again does not ask again.
        if (getLoaderManager().getLoader(LOADER_ID) == null) {
            final RxPermissions rxPermissions = RxPermissions.getInstance(getContext());

            // The permission request runs on a new thread and its result arrives on the main
            // thread, where initLoader and the views are used.
            rxPermissions.request(Manifest.permission.READ_CONTACTS)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new PermissionSubscriber<Boolean>(
                            getContext(),
                            R.string.permission_contact_select_groups_title,
                            R.string.permission_contact_show_description) {
                        @Override
                        public void onNext(Boolean granted) {
                            super.onNext(granted);
                            if (granted) {
                                // Only a grant starts the query. After a denial no adapter exists,
                                // so the list stays empty and the extra button reads select all.
                                getLoaderManager().initLoader(LOADER_ID, null,
                                        IntroContactGroupsSelectionFragment.this);
                            }
                        }
                    });
        }
    }

    private void checkSelectAllButtonState() {
        mListener.invalidateAdditionalButton();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Keeps only groups with a member count above zero; a group with 0 members is left out.
        String selection = ContactsContract.Groups.SUMMARY_COUNT + " > 0";

        return new CursorLoader(getActivity(),
                ContactsContract.Groups.CONTENT_SUMMARY_URI,
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE,
                        ContactsContract.Groups.SUMMARY_COUNT}, selection, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter copies all rows in its constructor, so each load replaces the previous
        // adapter and its selection.
        mAdapter = new ContactGroupsAdapter(data);

        Set<String> stringSet = SamApplication.getInstance().getPreferenceEditor().loadActiveContactGroups();
        // A null set means nothing was ever saved, so every group is selected. A saved empty set
        // goes to the else branch and leaves every group unchecked.
        if (stringSet == null) {
            // if there are no active contact groups, activate all by default
            mAdapter.changeContactGroupsSelection(true);
        } else {
            List<String> activeContactGroupIds = new ArrayList<>(stringSet);
            mAdapter.setActiveContactGroups(activeContactGroupIds);
        }

        // The adapter is attached after the selection is applied, so the first bind already shows
        // the right checks.
        rvContactGroups.setAdapter(mAdapter);

        checkSelectAllButtonState();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void saveActiveContactGroups() {
        // If the groups were never loaded, nothing is written and the saved selection stays as it
        // was.
        if (mAdapter != null) {
            List<String> activeContactGroupIds = mAdapter.getCheckedContactGroupIds();
            PreferenceEditor pEditor = SamApplication.getInstance().getPreferenceEditor();
            pEditor.saveActiveContactGroups(new HashSet<>(activeContactGroupIds));
        }
    }

    @Override
    public boolean isAdditionalButtonVisible() {
        return true;
    }

    @Override
    public String getAdditionalButtonText() {
        // The label offers deselect all only when every group is checked. Before loading it offers
        // select all.
        if (mAdapter != null && mAdapter.areAllContactGroupsSelected())
            return getString(R.string.text_deselect_all_items);
        else
            return getString(R.string.text_select_all_items);
    }

    @Override
    public void onAdditionalButtonPressed() {
        if (mAdapter != null) {
            // If every group is checked, all are cleared; otherwise all are checked. For example,
            // with 2 of 3 checked, all 3 become checked. The whole list is then redrawn.
            mAdapter.changeContactGroupsSelection(!mAdapter.areAllContactGroupsSelected());
            mAdapter.notifyDataSetChanged();
            checkSelectAllButtonState();
        }
    }

    @Override
    public int getIntroTitle() {
        return R.string.intro_contact_groups_description;
    }

    @Override
    public int getContentDescription() {
        return R.string.intro_contact_group_info;
    }

    @Override
    public void onIntroFragmentBecameInvisible() {
        // The host calls this when the page leaves view, which is the only point where the
        // selection is saved.
        super.onIntroFragmentBecameInvisible();
        saveActiveContactGroups();
    }
}
