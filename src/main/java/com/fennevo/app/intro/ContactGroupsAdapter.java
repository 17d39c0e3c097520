/*
 * RecyclerView adapter that copies contact groups from a cursor into a list once, when it is
 * built, and shows each group as a CheckItemView with its title and checked state. The selection
 * is the active flag on each ContactGroup. Callers change it through setActiveContactGroups,
 * changeContactGroupsSelection, or directly on objects from getItem. None of these methods notify
 * the RecyclerView, so the caller must do that. The query methods work out the checked ids and the
 * all or none state from the same list.
 */
package com.fennevo.app.intro;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennevo.app.R;
import com.fennevo.app.model.ContactGroup;
import com.fennevo.app.view.CheckItemView;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupsAdapter extends RecyclerView.Adapter<ContactGroupsAdapter.ContactsViewHolder> {

    private List<ContactGroup> mContactGroups = new ArrayList<>();

    /**
     * Reads from the cursor's current position to the end. The cursor needs _ID and TITLE columns.
     * A null cursor gives an empty adapter.
     */
    public ContactGroupsAdapter(Cursor cursor) {
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String groupId = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups._ID));
                String groupTitle = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));

                mContactGroups.add(new ContactGroup(groupId, groupTitle));
            }
        }
    }

    @Override
    public void onBindViewHolder(ContactsViewHolder holder, int position) {
        ContactGroup contactGroup = mContactGroups.get(position);

        holder.checkItemView.setTitle(contactGroup.getTitle());
        holder.checkItemView.setChecked(contactGroup.isActive());
    }

    @Override
    public ContactsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.recycler_item_contact_group, viewGroup, false);
        return new ContactsViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mContactGroups == null ? 0 : mContactGroups.size();
    }

    /**
     * A position at or past the end returns null instead of throwing.
     */
    public ContactGroup getItem(int position) {
        if (mContactGroups != null && position < mContactGroups.size())
            return mContactGroups.get(position);
        else
            return null;
    }

    /**
     * The ids come back in cursor order, one for each active group.
     */
    public List<String> getCheckedContactGroupIds() {
        List<String> result = new ArrayList<>();
        for (ContactGroup contactGroup : mContactGroups) {
            if (contactGroup.isActive())
                result.add(contactGroup.getGroupId());
        }
        return result;
    }

    /**
     * Compares the checked count with the total. With 2 of 3 checked, 2 != 3 gives false. With an
     * empty list, 0 == 0 gives true, and isNoneContactGroupSelected is then true as well.
     */
    public boolean areAllContactGroupsSelected() {
        return (getCheckedContactGroupIds().size() == getItemCount());
    }

    public boolean isNoneContactGroupSelected() {
        return (getCheckedContactGroupIds().size() == 0);
    }

    /**
     * Any group whose id is not in the given list becomes inactive, so this replaces the selection
     * and does not add to it.
     */
    public void setActiveContactGroups(List<String> activeContactGroups) {
        if (mContactGroups != null) {
            for (ContactGroup contactGroup : mContactGroups) {
                contactGroup.setActive(activeContactGroups.contains(contactGroup.getGroupId()));
            }
        }
    }

    /**
     * Sets every group to the same state without notifying, so the caller must refresh the views.
     */
    public void changeContactGroupsSelection(boolean isActive) {
        for (ContactGroup contactGroup : mContactGroups) {
            contactGroup.setActive(isActive);
        }
    }

    static class ContactsViewHolder extends RecyclerView.ViewHolder{

        private CheckItemView checkItemView;

        public ContactsViewHolder(View itemView) {
            super(itemView);

            checkItemView = (CheckItemView) itemView.findViewById(R.id.checkItemView);
        }
    }
}
