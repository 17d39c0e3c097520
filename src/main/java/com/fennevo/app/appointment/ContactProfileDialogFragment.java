/*
 * Shows a list of contact profiles in a dialog. The list travels in the fragment's arguments:
 * newInstance stores it, and onCreateView reads it back and hands it to ContactProfileAdapter
 * inside a vertical RecyclerView. Create the dialog through newInstance, because onCreateView
 * reads arguments that only newInstance sets.
 */
package com.fennevo.app.appointment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennevo.app.Constants;
import com.fennevo.app.R;
import com.fennevo.app.model.ContactProfile;

import java.util.ArrayList;

/**
 * Chooser for nearby contacts. A tapped row is posted on the event bus by ContactProfileAdapter;
 * the hosting activity receives it and dismisses this dialog by its "dialog" tag.
 */
public class ContactProfileDialogFragment extends DialogFragment {

    public interface OnContactSelectedListener {
        void onSelectContact(ContactProfile contactProfile);
    }

    /**
     * Stored by setOnContactSelectedListener; none of the methods here read it.
     */
    private OnContactSelectedListener mOnContactSelectedListener;

    public static ContactProfileDialogFragment newInstance(ArrayList<ContactProfile> contactProfiles) {
        ContactProfileDialogFragment fragment = new ContactProfileDialogFragment();
        Bundle args = new Bundle();
        // The list is kept as an argument and not as a field, so it is still there when the
        // framework recreates the fragment.
        args.putSerializable(Constants.KEY_SERIALIZABLE_PICK_CONTACT, contactProfiles);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnContactSelectedListener(OnContactSelectedListener onContactSelectedListener) {
        mOnContactSelectedListener = onContactSelectedListener;
    }

    /**
     * Needed for the cast on the next lines, because a Serializable read from a Bundle cannot be
     * checked against ArrayList<ContactProfile>.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_profile_dialog, container, false);
        RecyclerView rvContactProfiles = (RecyclerView) view.findViewById(R.id.rvContactProfiles);
        rvContactProfiles.setLayoutManager(new LinearLayoutManager(getContext()));
        rvContactProfiles.setAdapter(new ContactProfileAdapter((ArrayList<ContactProfile>)
                getArguments().getSerializable(Constants.KEY_SERIALIZABLE_PICK_CONTACT)));
        return view;
    }
}
