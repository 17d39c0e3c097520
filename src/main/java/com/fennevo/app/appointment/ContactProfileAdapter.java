/*
 * RecyclerView adapter that lists contact profiles with their names and formatted distances, and
 * posts a tapped row to the default EventBus. The adapter keeps the list reference it is given
 * rather than a copy. Each view holder remembers the profile it last bound, so its click handler
 * can post that profile in an OnContactProfileSelectedEvent.
 */
package com.fennevo.app.appointment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennevo.app.R;
import com.fennevo.app.model.ContactProfile;
import com.fennevo.app.util.DistanceFormatUtil;
import com.fennevo.app.util.EventBusUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ContactProfileAdapter extends RecyclerView.Adapter<ContactProfileAdapter.ContactProfileViewHolder> {

    /**
     * Shared with the caller; getItemCount and onBindViewHolder read it directly.
     */
    private ArrayList<ContactProfile> profiles;

    public ContactProfileAdapter(ArrayList<ContactProfile> profiles) {
        this.profiles = profiles;
    }

    @Override
    public ContactProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_contact_profile_distance, parent, false);
        return new ContactProfileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ContactProfileViewHolder holder, int position) {
        holder.bindData(profiles.get(position));
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    public static class ContactProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView tvContactProfileDistance;
        public TextView tvContactProfileName;

        /**
         * bindData sets this and replaces it whenever the holder is recycled for another row, so a
         * click posts the profile currently shown.
         */
        private ContactProfile profile;

        public ContactProfileViewHolder(View itemView) {
            super(itemView);
            tvContactProfileDistance = (TextView) itemView.findViewById(R.id.tvContactProfileDistance);
            tvContactProfileName = (TextView) itemView.findViewById(R.id.tvContactProfileName);
            // The whole row is the touch target, and the holder handles its own clicks.
            itemView.setOnClickListener(this);
        }

        public void bindData(ContactProfile profile) {
            this.profile = profile;
            tvContactProfileName.setText(profile.getCompanyDisplayName());
            tvContactProfileDistance.setText(DistanceFormatUtil.formatDist(profile.getDistance()));
        }

        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new EventBusUtils.OnContactProfileSelectedEvent(profile));
        }
    }
}
