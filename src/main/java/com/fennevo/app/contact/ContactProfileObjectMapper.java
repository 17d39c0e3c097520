/*
 * Builds ContactProfile objects from a contacts cursor and keys them by numeric contact id. Later
 * cursors can then add group and company data to the same objects. The constructor must run first,
 * because the merge methods only update profiles it has created; rows for any other contact id are
 * skipped. Each merge method returns every profile, including those that got no new data.
 */
package com.fennevo.app.contact;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.fennevo.app.model.ContactProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ContactProfileObjectMapper {

	/**
	 * The LinkedHashMap keeps the order of the contacts cursor, so returned lists follow that
	 * order.
	 */
	private HashMap<Long, ContactProfile> contactIdToContactProfile = new LinkedHashMap<Long, ContactProfile>();

	public ContactProfileObjectMapper(Cursor contactCursor) {
		initContacts(contactCursor);
	}
	
	private void initContacts(Cursor contactCursor) {
		// Reads every row from the first one on, so the cursor's earlier position does not matter.
		contactCursor.moveToFirst();
		while (!contactCursor.isAfterLast()) {
			long contactId = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
			
			// init contact profile reference
			ContactProfile contactProfile = new ContactProfile();
			contactProfile.setId(contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID)));
			contactProfile.setName(contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
			
			contactIdToContactProfile.put(contactId, contactProfile);
			
			contactCursor.moveToNext();
		}		
	}
	
	public List<ContactProfile> mergeContactGroupData(Cursor cursor) {
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// When a contact has several membership rows, each one overwrites the last, so the
			// final row's group id is kept.
			long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID));

			ContactProfile contactProfile = contactIdToContactProfile.get(contactId);
			if (contactProfile != null) {
				contactProfile.setGroupId(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.DATA1)));
			}
			
			cursor.moveToNext();
		}
		
		return getContactProfiles();
	}
	
	public List<ContactProfile> mergeContactOrganisationData(Cursor cursor) {
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));

			ContactProfile contactProfile = contactIdToContactProfile.get(contactId);
			if (contactProfile != null) {
				// As with groups, the last organisation row for a contact sets its company name.
				contactProfile.setCompanyName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)));
			}
			
			cursor.moveToNext();
		}
		
		return getContactProfiles();
	}

	public List<ContactProfile> getContactProfiles() {
		// Returns a new list each time, so changing it does not change the map.
		return new ArrayList<>(contactIdToContactProfile.values());
	}
}
