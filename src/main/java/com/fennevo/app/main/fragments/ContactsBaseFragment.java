/*
 * Lists the device's contacts that have a name and a phone number, filtered by a search box and by
 * contact groups saved in preferences, and leaves clicks to subclasses. Once READ_CONTACTS is
 * granted, three loaders query contacts, group memberships and organisations. onLoadFinished
 * stores each cursor, and joinCursors builds ContactProfile objects only when all three are
 * present, then sets a new adapter. Typing in the search view restarts only the contact loader,
 * with the text in a Bundle under QUERY_TEXT. Subclasses can narrow the contact query through
 * additionalLoaderSelection, which getContactCursorLoader appends each time it builds the query.
 */
package com.fennevo.app.main.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.contact.ContactProfileObjectMapper;
import com.fennevo.app.main.CursorRecyclerContactsAdapter;
import com.fennevo.app.model.ContactProfile;
import com.fennevo.app.rx.PermissionSubscriber;
import com.fennevo.app.util.EmptyRecyclerView;
import com.fennevo.app.widget.recyclerview.RecyclerItemClickListener;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class ContactsBaseFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, RecyclerItemClickListener.OnItemClickListener {

	/**
	 * Loader ids; onCreateLoader and onLoadFinished switch on them to tell the three queries
	 * apart.
	 */
	protected static final int LOADER_ID_CURSOR_CONTACT							= 1;
	protected static final int LOADER_ID_CURSOR_CONTACT_GROUP_DATA					= 2;
	protected static final int LOADER_ID_CURSOR_CONTACT_ORGANISATION_DATA			= 3;

	public static final String QUERY_TEXT = "query_text";

	/**
	 * Latest cursor from each loader; joinCursors waits until none of them is null.
	 */
	private Cursor cursorContact						= null;
	private Cursor cursorContactGroupData				= null;
	private Cursor cursorContactOrganisationData		= null;

	protected EmptyRecyclerView rcvContacts;
	protected CursorRecyclerContactsAdapter adapter;
	private List<ContactProfile> mContactProfiles;

	protected String additionalLoaderSelection;
	/**
	 * Last search text typed, kept for subclasses; the query itself travels in the loader Bundle.
	 */
	protected String searchValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContactProfiles = new ArrayList<>();

		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contacts, container, false);
		rcvContacts = (EmptyRecyclerView) view.findViewById(R.id.rcvContacts);
		rcvContacts.setLayoutManager(new LinearLayoutManager(getActivity()));
		rcvContacts.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), this));
		TextView tvEmptyContacts = (TextView) view.findViewById(R.id.tvEmptyContacts);
		rcvContacts.setEmptyView(tvEmptyContacts);
		return view;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// The request runs on a new thread, and its result is handled on the main thread, where
		// the loaders start. Only a grant starts them: after a denial nothing loads, and the
		// search box makes no queries.
		RxPermissions.getInstance(activity)
				.request(Manifest.permission.READ_CONTACTS)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new PermissionSubscriber<Boolean>(
					activity,
					R.string.permission_contact_show_title,
					R.string.permission_contact_select_groups_description
				) {
					@Override
					public void onNext(Boolean granted) {
						super.onNext(granted);
						if (granted) {
							// initLoader reuses a loader that already exists for its id, so a
							// repeated grant does not query again.
							getLoaderManager().initLoader(LOADER_ID_CURSOR_CONTACT, null, ContactsBaseFragment.this);
							getLoaderManager().initLoader(LOADER_ID_CURSOR_CONTACT_GROUP_DATA, null, ContactsBaseFragment.this);
							getLoaderManager().initLoader(LOADER_ID_CURSOR_CONTACT_ORGANISATION_DATA, null, ContactsBaseFragment.this);
						}
					}
				});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_contact_list, menu);

		initMenuSearch(menu);
	}

	protected void initMenuSearch(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.search);

		SearchManager searchManager =
				(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning true marks the submit as handled, so the SearchView takes no default
				// action; the list already follows each text change.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Only the contact loader is restarted on each keystroke. The group and
				// organisation cursors are kept, so joinCursors rebuilds the list immediately.
				// Without READ_CONTACTS the loaders were never started, and no query is made.
				Bundle queryBundle = new Bundle();
				queryBundle.putString(QUERY_TEXT, newText);
				searchValue = newText;
				if (getLoaderManager().getLoader(LOADER_ID_CURSOR_CONTACT) != null) {
					getLoaderManager().restartLoader(LOADER_ID_CURSOR_CONTACT, queryBundle, ContactsBaseFragment.this);
				}
				return true;
			}
		});
		// Links the search view to the searchable configuration of the host activity's component.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> loader = null;

		// An unknown id matches no case, and null is returned.
		switch (id) {
			case LOADER_ID_CURSOR_CONTACT:
				loader = getContactCursorLoader(bundle);
				break;
			case LOADER_ID_CURSOR_CONTACT_GROUP_DATA:
				loader = getContactGroupDataCursorLoader(bundle);
				break;
			case LOADER_ID_CURSOR_CONTACT_ORGANISATION_DATA:
				loader = getContactOrganisationDataCursorLoader(bundle);
				break;
		}

		return loader;
	}

	private Loader<Cursor> getContactGroupDataCursorLoader(Bundle bundle) {
		// Reads the Data table's group membership rows, keeping only the contact id and the group
		// row id; the Bundle is not used.
		String selection = ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + "=?";
		String[] selectionArgs = new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};

		return new CursorLoader(
			getActivity(),
			ContactsContract.Data.CONTENT_URI,
			new String[] {
				ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
				ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
			},
			selection,
			selectionArgs,
			null
		);
	}

	private Loader<Cursor> getContactOrganisationDataCursorLoader(Bundle bundle) {
		// Same query for organisation rows, keeping the contact id and the company name.
		String selection = ContactsContract.CommonDataKinds.Organization.MIMETYPE + "=?";
		String[] selectionArgs = new String[] {ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

		return new CursorLoader(
			getActivity(),
			ContactsContract.Data.CONTENT_URI,
			new String[] {
				ContactsContract.CommonDataKinds.Organization.CONTACT_ID,
				ContactsContract.CommonDataKinds.Organization.COMPANY
			},
			selection,
			selectionArgs,
			null
		);
	}

	private Loader<Cursor> getContactCursorLoader(Bundle bundle) {
		Uri uri = ContactsContract.Contacts.CONTENT_URI;

		String[] projection = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.Contacts.DISPLAY_NAME};

		// Only contacts with a display name and a phone number are listed, sorted by name with the
		// locale's collation.
		String selection = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" +
				ContactsContract.Contacts.HAS_PHONE_NUMBER + " == 1))";
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		String[] selectionArgs = null;

		// The search text is bound as a parameter, not written into the SQL: typing ann gives the
		// argument %ann%, which matches any name containing it. An empty text gives %% and matches
		// every named contact.
		if (bundle != null && bundle.containsKey(QUERY_TEXT)) {
			selection += " AND " + ContactsContract.Contacts.DISPLAY_NAME + " like ?";
			selectionArgs = new String[] {"%" + bundle.getString(QUERY_TEXT) + "%"};
		}

		// Appended as is, right after the closing parenthesis, so the text must start with its own
		// operator, such as " AND ...". It cannot use ? placeholders, because selectionArgs holds
		// at most the search argument.
		if (additionalLoaderSelection != null) {
			selection += additionalLoaderSelection;
		}

		return new CursorLoader(
			getActivity(),
			uri,
			projection,
			selection,
			selectionArgs,
			sortOrder
		);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Each result replaces only the field for its own loader before the join is tried.
		switch (loader.getId()) {
			case LOADER_ID_CURSOR_CONTACT:
				cursorContact = data;
				joinCursors();
				break;
			case LOADER_ID_CURSOR_CONTACT_GROUP_DATA:
				cursorContactGroupData = data;
				joinCursors();
				break;
			case LOADER_ID_CURSOR_CONTACT_ORGANISATION_DATA:
				cursorContactOrganisationData = data;
				joinCursors();
				break;
		}
	}

	private void joinCursors() {
		if (cursorContact != null && cursorContactGroupData != null && cursorContactOrganisationData != null) {
			// The mapper builds profiles from the contact rows and merges the group and
			// organisation rows into them.
			mContactProfiles.clear();

			ContactProfileObjectMapper objectMapper = new ContactProfileObjectMapper(cursorContact);
			objectMapper.mergeContactGroupData(cursorContactGroupData);
			objectMapper.mergeContactOrganisationData(cursorContactOrganisationData);

			List<ContactProfile> allContacts = objectMapper.getContactProfiles();
			Set<String> activeGroups = SamApplication.getInstance().getPreferenceEditor().loadActiveContactGroups();
			// A null saved set means no group filter, so every profile is shown; an empty set
			// shows none.
			if (activeGroups != null) {
				mContactProfiles = filterContacts(allContacts, activeGroups);
			} else {
				mContactProfiles = allContacts;
			}

			// Each join sets a new adapter instead of updating the old one.
			adapter = new CursorRecyclerContactsAdapter(getActivity(), mContactProfiles);
			rcvContacts.setAdapter(adapter);
		}
	}

	/**
	 * Keeps each contact whose group id is in the saved set, in the mapper's order: with active
	 * groups {"4"}, only contacts whose group id is "4" remain.
	 */
	private List<ContactProfile> filterContacts(List<ContactProfile> allContacts, Set<String> activeGroups) {
		List<ContactProfile> finalContacts = new ArrayList<>();
		for (ContactProfile contact : allContacts) {
			if (activeGroups.contains(contact.getGroupId())) {
				finalContacts.add(contact);
			}
		}
		return finalContacts;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
