/*
 * Builds one ContactProfile for a contact id by running separate queries on the contacts provider
 * for phone, name, email, note, postal address, IM, organisation and group membership rows. All
 * queries use the id as a selection argument. Without the READ_CONTACTS permission it returns null
 * and shows a toast. Each cursor is closed after it is read.
 */
package com.fennevo.app.contact;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.model.ContactProfile;

import timber.log.Timber;

public class ContactsDatabaseHandler {

	public static ContactProfile getContactDetails(Context context, String ID, String contactNameToUse) {
		ContactProfile contactProfile;
		// The permission is checked on every call, so a revoked permission gives null instead of
		// an exception from the provider.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

			contactProfile = new ContactProfile();
			contactProfile.setId(ID);
			
		    ContentResolver cr = context.getContentResolver(); //Get contacts
		    // start to get the phone numbers
		    Cursor pCur = cr.query(CommonDataKinds.Phone.CONTENT_URI, null, CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[]{ID}, null);

		    if (pCur != null) {
			    while (pCur.moveToNext()) {			    	
			        String phone = pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.NUMBER));
			        
			        // you contact name might be null, so get it from phone numbers
			        if (contactNameToUse == null) {
			            contactNameToUse = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			        }
			        
			        Timber.i("Phone %s", phone);
			
			        // store values
			        contactProfile.setPhonenumber(phone);
			        contactProfile.setName(contactNameToUse);
			    }

			    pCur.close();
		    }

			String name;
			// Reached only when no name was passed in and no phone row supplied one; the
			// structured-name rows are sorted by given name, and the last one wins.
			if (contactNameToUse == null) {
				// if not found before, fetch contacts name
				String nameWhere = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
				String[] nameWhereParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
						ID};
				Cursor nameCur = cr.query(ContactsContract.Data.CONTENT_URI, null, nameWhere, nameWhereParams,
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

				if (nameCur != null) {
					while (nameCur.moveToNext()) {
						name = nameCur.getString(nameCur.getColumnIndex(CommonDataKinds.StructuredName.DISPLAY_NAME));
						contactProfile.setName(name);
					}

					nameCur.close();
				}
			}
		    
		    // continue to get the email ids
		    Cursor emailCur = cr.query(CommonDataKinds.Email.CONTENT_URI, null, CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{ID}, null);
		    
		    if (emailCur != null) {
			    while (emailCur.moveToNext()) {
			        String email = emailCur.getString(emailCur.getColumnIndex(CommonDataKinds.Email.DATA));
			        String emailType = emailCur.getString(emailCur.getColumnIndex(CommonDataKinds.Email.TYPE));
			
			        // save email information
			        contactProfile.setEmail(email);
			        Timber.i("Email %s, Email Type: %s", email, emailType);
			    }

			    emailCur.close();
		    }
		    
		    // query and retrieve note information
		    
		    String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		    String[] noteWhereParams = new String[]{ID,
		        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
		    Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI, null, noteWhere, noteWhereParams, null);

		    if (noteCur != null) {
			    // Only the first note row is used.
			    if (noteCur.moveToFirst()) {
			        String note = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
			        Timber.i("Note %s", note);
			        contactProfile.setNote(note);
			    }

			    noteCur.close();
		    }
		    
		    // query for Address information

			
			String addrWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			String[] addrWhereParams = new String[]{ID,
			ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
			Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI,
			null, addrWhere, addrWhereParams, null);

			if (addrCur != null) {
				// The street, city, country and postcode of the last address row are stored. PO
				// box, region and type are only logged.
				while (addrCur.moveToNext()) {
					String poBox = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
					String street = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
					String city = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
					String state = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
					String postalCode = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
					String country = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
					String type = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));

					// save contact address information
					contactProfile.setStreet(street);
					contactProfile.setCity(city);
					contactProfile.setCountry(country);
					contactProfile.setPostcode(postalCode);

					Timber.i("PoBox: %s, Street: %s, City %s, State: %s, PostalCode: %s, Country: %s, Type: %s", poBox, street, city, state, postalCode, country, type);
				}

				addrCur.close();
			}


		    // query for ims information
		    
		    	String imWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		        String[] imWhereParams = new String[]{ID,
		            ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
		        Cursor imCur = cr.query(ContactsContract.Data.CONTENT_URI,
		            null, imWhere, imWhereParams, null);

		        if (imCur != null) {
			        // IM data is only logged and never stored on the profile.
			        if (imCur.moveToFirst()) {
			            String imName = imCur.getString(imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
			            String imType = imCur.getString(imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
			            
			            // Im information
			            Timber.i("ImName: %s, ImType: %s", imName, imType);
			        }
	
			        imCur.close();
		        }
		    
		        // query for Organization information
		    
		    String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			String[] orgWhereParams = new String[]{ID, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
			Cursor orgCur = cr.query(ContactsContract.Data.CONTENT_URI, null, 
			    orgWhere, orgWhereParams, null);
			
			if (orgCur != null) {
				// Only the first organisation row sets the company name and title.
				if (orgCur.moveToFirst()) {
					String orgName = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
					String title = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
					
					// Organization information
					Timber.i("OrgName: %s, Title: %s", orgName, title);
					
					// save company information
					contactProfile.setCompanyName(orgName);
					contactProfile.setCompanyTitle(title);
				}
				
				orgCur.close();
			}
			
			// query for group membership
			String groupWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			String[] groupWhereParams = new String[] { ID, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
			// The projection asks for just the contact id and group columns, and only the first
			// membership row's group id is kept.
			Cursor groupCursor = cr.query(ContactsContract.Data.CONTENT_URI,
			    	new String[]{ ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
			            ContactsContract.CommonDataKinds.GroupMembership.DATA1 } , groupWhere, groupWhereParams, null);
			
			if (groupCursor != null) {
				if (groupCursor.moveToFirst()) {
					String groupId = groupCursor.getString(groupCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.DATA1));
					
					// Group id
					contactProfile.setGroupId(groupId);
				}
				
				groupCursor.close();
			}
		} else {
			// The toast uses the application context, so it does not depend on the caller's
			// context.
			contactProfile = null;
			Toast.makeText(SamApplication.getInstance().getApplicationContext(), R.string.permission_contact_not_granted, Toast.LENGTH_SHORT).show();
		}

	    return contactProfile;
	}
}
