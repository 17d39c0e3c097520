/*
 * Sets the activity title to the contacts title, and on a contact click either posts the contact
 * or opens its detail screen, depending on the host activity.
 */
package com.fennevo.app.main.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennevo.app.R;
import com.fennevo.app.contact.ContactDetailActivity;
import com.fennevo.app.contact.ContactEvent;
import com.fennevo.app.contact.ContactListActivity;
import com.fennevo.app.model.ContactProfile;

import de.greenrobot.event.EventBus;

public class ContactsFragment extends ContactsBaseFragment {

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (getActivity() != null) {
			getActivity().setTitle(R.string.title_contacts);
		}
		return view;
	}

	@Override
	public void onItemClick(View view, int position) {
		// The position indexes the adapter's profile list, which already reflects search and group
		// filtering.
		ContactProfile contact = adapter.getContactProfile(position);

		// Inside ContactListActivity, the contact's id and name are posted on the default EventBus
		// and no screen opens; any other host opens ContactDetailActivity with the same two values
		// as extras.
		if (getActivity() instanceof ContactListActivity) {
			EventBus.getDefault().post(new ContactEvent.ContactDataEvent(contact.getId(), contact.getName()));
		} else {
			Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
			intent.putExtra("_key_contact_id", contact.getId());
			intent.putExtra("_key_contact_display_name", contact.getName());
			startActivity(intent);
		}
	}
}
