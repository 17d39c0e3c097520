/*
 * Binds a list of ContactProfile entries to contact rows, showing each name (with the company in
 * brackets when present) beside a coloured letter tile from ColorProvider. The list is held by
 * reference and only read, and a null list counts as empty. The cancel-ignore flag is read only
 * when a row holder is created, and it gives that row a bordered style with a cancel icon in place
 * of the letter tile.
 */
package com.fennevo.app.main;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennevo.app.ColorProvider;
import com.fennevo.app.R;
import com.fennevo.app.model.ContactProfile;

import java.util.List;

public class CursorRecyclerContactsAdapter extends RecyclerView.Adapter<CursorRecyclerContactsAdapter.ContactsViewHolder> {

    private List<ContactProfile> mContactProfiles;

    private ColorProvider tileProvider;
    private int tileSize;
    /**
     * Read only in onCreateViewHolder, so a change through setIsCancelIgnoreContact affects only
     * holders created afterwards; holders already built, including recycled ones, keep their
     * styling.
     */
    private boolean isCancelIgnoreContact;

    /**
     * Delegates with the flag off, then builds the tile size and colour provider at once, so the
     * lazy setup in onCreateViewHolder is skipped.
     */
    public CursorRecyclerContactsAdapter(Context context, List<ContactProfile> contactProfiles) {
        this(contactProfiles, false);
        tileSize = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
        tileProvider = new ColorProvider(context);
    }

    public CursorRecyclerContactsAdapter(List<ContactProfile> contactProfiles, boolean isCancelIgnoreContact) {
        mContactProfiles = contactProfiles;
        this.isCancelIgnoreContact = isCancelIgnoreContact;

    }

    @Override
    public ContactsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contacts_fragment, parent, false);
        // The list-and-flag constructor has no context, so the tile size and colour provider
        // come from the list here.
        if (tileProvider == null) {
            tileSize = parent.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
            tileProvider = new ColorProvider(parent.getContext());
        }
        return new ContactsViewHolder(view, isCancelIgnoreContact);
    }

    @Override
    public void onBindViewHolder(ContactsViewHolder holder, int position) {
        ContactProfile contact = getContactProfile(position);
        String name = contact.getName();
        String companyName = contact.getCompanyName();
        // Example: name "Ann" with company "North" becomes "Ann (North)", and the letter tile is
        // drawn from that combined text; a null or empty company leaves the name as it is.
        if (companyName != null && !companyName.isEmpty()) {
            name += String.format(" (%s)", companyName);
        }
        holder.tvContactName.setText(name);
        // The tile is set even when the holder hid this image for cancel-ignore rows.
        holder.ivContactFirstLetter.setImageBitmap(tileProvider.getLetterTile(name, tileSize));
    }

    @Override
    public int getItemCount() {
        // With a null list the count is 0, so RecyclerView never binds a row and getContactProfile
        // is not reached from onBindViewHolder.
        return mContactProfiles == null ? 0 : mContactProfiles.size();
    }

    public ContactProfile getContactProfile(int position) {
        // Returns null for a null list; otherwise the list's own bounds checks apply to the
        // position.
        return mContactProfiles == null ? null : mContactProfiles.get(position);
    }

    public boolean isCancelIgnoreContact() {
        return isCancelIgnoreContact;
    }

    public void setIsCancelIgnoreContact(boolean isCancelIgnoreContact) {
        this.isCancelIgnoreContact = isCancelIgnoreContact;
    }

    static class ContactsViewHolder extends RecyclerView.ViewHolder {
        private TextView tvContactName;
        private ImageView ivCancelIgnoreContact;
        private ImageView ivContactFirstLetter;

        public ContactsViewHolder(View itemView, boolean isCancelIgnoreContact) {
            super(itemView);
            tvContactName = (TextView) itemView.findViewById(R.id.tvContactName);
            ivCancelIgnoreContact = (ImageView) itemView.findViewById(R.id.ivCancelIgnoreContact);
            ivContactFirstLetter = (ImageView) itemView.findViewById(R.id.ivContactFirstLetter);

            // With the flag off nothing is touched, so the background and visibilities defined in
            // the row layout apply.
            if (isCancelIgnoreContact) {
                itemView.setBackgroundResource(R.drawable.white_container_grey_border);
                ivCancelIgnoreContact.setVisibility(View.VISIBLE);
                ivContactFirstLetter.setVisibility(View.GONE);
            }
        }
    }
}
