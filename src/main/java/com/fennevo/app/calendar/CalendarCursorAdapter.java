/*
 * Binds appointment rows from a cursor into a RecyclerView and overlays a selection look driven by
 * a RecyclerItemSelector. Each row is built from an Appointment read at the cursor's current
 * position, showing its title, time range, duration, distance, billable status and a letter tile.
 * When the selector reports a change, the whole list is redrawn, so selected rows get the
 * highlighted background and a check icon in place of the letter tile. Clicks on the letter tile
 * and on the row, and long presses, go to the listener given at construction.
 */
package com.fennevo.app.calendar;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennevo.app.ColorProvider;
import com.fennevo.app.R;
import com.fennevo.app.model.Appointment;
import com.fennevo.app.util.CursorRecyclerAdapter;
import com.fennevo.app.util.DistanceFormatUtil;
import com.fennevo.app.util.OnItemClickListener;
import com.fennevo.app.util.OnItemLongClickListener;
import com.fennevo.app.view.BillableStatusView;

import java.util.Calendar;
import java.util.List;

import nl.zalrenor.android.library.recyclerview.adapter.RecyclerItemSelector;

public class CalendarCursorAdapter extends CursorRecyclerAdapter implements RecyclerItemSelector.OnSelectionChangeListener {

    private static final String TAG = CalendarCursorAdapter.class.getSimpleName();

    /**
     * getItemViewType returns only this type, so onCreateViewHolder's switch always builds an
     * AppointmentsViewHolder.
     */
    private static final int VIEW_TYPE_CALENDAR_ITEM = 0;

    private Context mContext;
    /**
     * Letter tile size in pixels, read once from dimens and reused for every row.
     */
    private int tileSize;
    private ColorProvider mColorProvider;
    private RecyclerItemSelector mRecyclerItemSelector;

    /**
     * Each adapter's own listener; its view holders route their rows' clicks to it.
     */
    private OnAppointmentClickListener mListener;

    public CalendarCursorAdapter(Context context, Cursor cursor, OnAppointmentClickListener listener) {
        super(cursor);
        mContext = context;
        mListener = listener;

        mColorProvider = new ColorProvider(context);
        tileSize = mContext.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
        // The adapter listens to its own selector, so any selection change redraws the list.
        mRecyclerItemSelector = new RecyclerItemSelector();
        mRecyclerItemSelector.setOnSelectionChangeListener(this);
    }

    public RecyclerItemSelector getRecyclerItemSelector() {
        return mRecyclerItemSelector;
    }

    @Override
    public void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
        // An empty company name falls back to a generic string resource. The same title also seeds
        // the letter tile, so the tile matches the shown text.
        Appointment appointment = new Appointment(cursor);

        String appointmentTitle;

        if (TextUtils.isEmpty(appointment.getCompanyName())) {
            appointmentTitle = mContext.getString(R.string.appointment_detail_company_name);
        } else {
            appointmentTitle = appointment.getCompanyName();
        }

        ((AppointmentsViewHolder) holder).tvTitle.setText(appointmentTitle);
        ((AppointmentsViewHolder) holder).tvDescription.setText(appointment.getDescription());
        ((AppointmentsViewHolder) holder).tvDuration.setText(appointment.getDisplayDuration());
        ((AppointmentsViewHolder) holder).tvDistance.setText(DistanceFormatUtil.formatDist(appointment.getDistance()));

        Calendar beginTime = Calendar.getInstance();
        beginTime.setTimeInMillis(appointment.getBeginTime());

        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(appointment.getEndTime());

        // FORMAT_SHOW_TIME alone formats the begin and end as times of day, without the date.
        int flags = DateUtils.FORMAT_SHOW_TIME;
        String formattedTimes = DateUtils.formatDateRange(mContext, beginTime.getTimeInMillis(), endTime.getTimeInMillis(), flags);
        ((AppointmentsViewHolder) holder).tvTime.setText(formattedTimes);
        ((AppointmentsViewHolder) holder).ivBillableStatus.setBillableStatus(appointment.getBillableStatus());
        ((AppointmentsViewHolder) holder).ivAppointmentFirstLetter.setImageBitmap(mColorProvider.getLetterTile(appointmentTitle, tileSize));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The selection look is applied after the super call, so it is the last thing set on the
        // row.
        super.onBindViewHolder(holder, position);

        // Selection is keyed by adapter position, not by appointment id.
        int bgRes = R.color.transparent;
        boolean isSelected = mRecyclerItemSelector.isItemSelected(position);
        if (isSelected) {
            bgRes = R.color.list_item_selected_bg;
        }
        holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, bgRes));

        // Selected rows swap the tile for a check icon on a selected circle background. Unselected
        // rows only clear that background here.
        if (isSelected) {
            ((AppointmentsViewHolder) holder).ivAppointmentFirstLetter.setImageResource(R.drawable.ic_done_white_24dp);
            ((AppointmentsViewHolder) holder).ivAppointmentFirstLetter.setBackgroundResource(R.drawable.bg_list_circle_selected);
        } else {
            ((AppointmentsViewHolder) holder).ivAppointmentFirstLetter.setBackground(null);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_CALENDAR_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than VIEW_TYPE_CALENDAR_ITEM.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case VIEW_TYPE_CALENDAR_ITEM:
                View view = inflater.inflate(R.layout.row_appointments, parent, false);
                viewHolder = new AppointmentsViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onSelectionChange(List<Integer> selectedPositions) {
        // Redraws every row, because the changed positions can be anywhere; the position list
        // itself is not read.
        notifyDataSetChanged();
    }

    /**
     * One listener covering row clicks, long presses and taps on the letter tile.
     */
    public interface OnAppointmentClickListener extends OnItemClickListener, OnItemLongClickListener {
        void onLetterClick(View view);
    }

    private class AppointmentsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView tvDuration;
        private TextView tvTitle;
        private TextView tvDescription;
        private TextView tvDistance;
        private BillableStatusView ivBillableStatus;
        private ImageView ivAppointmentFirstLetter;
        private TextView tvTime;

        public AppointmentsViewHolder(View itemView) {
            super(itemView);
            tvDuration = (TextView) itemView.findViewById(R.id.tvAppointmentDuration);
            tvTitle = (TextView) itemView.findViewById(R.id.tvAppointmentTitle);
            tvDescription = (TextView) itemView.findViewById(R.id.tvAppointmentDescription);
            tvDistance = (TextView) itemView.findViewById(R.id.tvAppointmentDistance);
            ivBillableStatus = (BillableStatusView) itemView.findViewById(R.id.ivBillableStatus);
            ivAppointmentFirstLetter = (ImageView) itemView.findViewById(R.id.ivAppointmentFirstLetter);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);

            // The tile has its own click listener, so tapping it reports onLetterClick with the
            // whole row view instead of onItemClick.
            ivAppointmentFirstLetter.setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // An identity check tells the tile apart from the row, since both share this listener.
            if (v == ivAppointmentFirstLetter) {
                mListener.onLetterClick(itemView);
            } else {
                mListener.onItemClick(v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The listener's return value tells the framework whether the long press was consumed.
            return mListener.onItemLongClick(v);
        }
    }
}
