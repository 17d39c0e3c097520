/*
 * Lists the ignored GPS locations from RegistrationProvider through a CursorLoader and shows each
 * one as an address. A row can be tapped to delete that location, or the whole table can be
 * cleared from the menu after confirmation. Both kinds of delete go straight through the ORMLite
 * DAO and then restart the loader, so the list is re-queried instead of edited in place. The
 * adapter and its click listener are set up only once the first cursor arrives, and later loads
 * swap the cursor into the same adapter.
 */
package com.fennevo.app.settings;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennevo.app.BaseCompatActivity;
import com.fennevo.app.R;
import com.fennevo.app.database.RegistrationProvider;
import com.fennevo.app.model.IgnoredLocation;
import com.fennevo.app.util.CursorRecyclerAdapter;
import com.fennevo.app.util.EmptyRecyclerView;
import com.fennevo.app.util.LocationUtil;
import com.fennevo.app.util.OnItemClickListener;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import timber.log.Timber;

public class IgnoredLocationsActivity extends BaseCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        OnItemClickListener {

    /**
     * This id is used both when starting the loader and when restarting it, so each restart
     * replaces the same loader's query.
     */
    private static final int LOADER_ID = 1;
    /**
     * Row clicks are forwarded through this field. It stays null until the first load finishes,
     * and taps before that do nothing.
     */
    private OnItemClickListener mListener;
    private IgnoredLocationsAdapter adapter;
    private EmptyRecyclerView rcvLocations;
    /**
     * This listener is attached only to the confirmation dialog's positive button and runs when
     * the user confirms clearing.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            try {
                DeleteBuilder<IgnoredLocation, String> deleteBuilder = application.getDatabaseHelper().getIgnoredLocations().deleteBuilder();
                // The delete builder has no where clause, so this deletes every ignored location.
                deleteBuilder.delete();
            } catch (SQLException e) {
                Timber.e(e, e.getMessage());
            }
            adapter.notifyDataSetChanged();
            // Restarting the loader re-queries the provider. The emptied cursor then arrives in
            // onLoadFinished and the empty view appears.
            getLoaderManager().restartLoader(LOADER_ID, null, IgnoredLocationsActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignored_locations);
        setTitle(getString(R.string.ignored_locations));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        rcvLocations = (EmptyRecyclerView) findViewById(R.id.rcvIgnoredLocations);
        rcvLocations.setLayoutManager(new LinearLayoutManager(this));
        TextView tvEmptyIgnoredLocations = (TextView) findViewById(R.id.tvEmptyIgnoredLocations);
        rcvLocations.setEmptyView(tvEmptyIgnoredLocations);
        // The first cursor reaches onLoadFinished, which creates the adapter.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ignored_locations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.delete_all:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog only asks for confirmation. Deleting happens in dialogClickListener,
                // and cancel just closes it.
                builder.setTitle(getString(R.string.clear_the_list))
                        .setMessage(getString(R.string.question_clear_location_list))
                        .setPositiveButton(getString(android.R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection, selection and sort order return all columns and all rows in the
        // provider's default order.
        return new CursorLoader(this, RegistrationProvider.URI_IGNORED_GPS_LOCATIONS, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Having no adapter marks the first load. That is where the adapter is built and row
        // clicks are turned on.
        if (rcvLocations.getAdapter() == null) {
            adapter = new IgnoredLocationsAdapter(data);
            // The activity itself handles clicks, and the view holders reach it through this
            // field.
            mListener = this;
            rcvLocations.setAdapter(adapter);
        } else {
            // Later loads, such as those after a delete, hand the new cursor to the existing
            // adapter.
            adapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onItemClick(View view) {
        // The row's adapter position is taken from the clicked view and used to move the adapter's
        // cursor to that row.
        int position = rcvLocations.getChildAdapterPosition(view);

        Cursor tempCursor = adapter.getCursor();
        tempCursor.moveToPosition(position);
        long id = tempCursor.getLong(tempCursor.getColumnIndex(BaseColumns._ID));

        try {
            DeleteBuilder<IgnoredLocation, String> deleteBuilder = application.getDatabaseHelper().getIgnoredLocations().deleteBuilder();
            // The delete is matched on the _ID read from the cursor. The row is removed at once,
            // with no confirmation.
            deleteBuilder.where().eq(BaseColumns._ID, id);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Timber.e(e, e.getMessage());
        }
        // The list is refreshed only through the reload. This path does not call
        // notifyDataSetChanged.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    private class IgnoredLocationsAdapter extends CursorRecyclerAdapter {

        public IgnoredLocationsAdapter(Cursor c) {
            super(c);
        }

        @Override
        public void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
            // The columns are found by name, so the provider's cursor must contain latitude and
            // longitude columns.
            double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

            // The address is resolved on every bind, including when a recycled row comes back into
            // view.
            String address = LocationUtil.getAddressFromLocation(getApplication(), latitude, longitude);

            // An empty address falls back to the unknown-location text, so no row shows blank.
            if (address.isEmpty()) {
                address = getString(R.string.unknown_location);
            }

            ((IgnoredLocationsViewHolder) holder).tvLocationName.setText(address);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // This reuses the contacts row layout. The contact-name view holds the address.
            return new IgnoredLocationsViewHolder(inflater.inflate(R.layout.row_contacts_fragment, parent, false));
        }

        private class IgnoredLocationsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView tvLocationName;
            private ImageView ivFirstLetter;
            private ImageView ivCancelIgnoreLocation;

            public IgnoredLocationsViewHolder(View itemView) {
                super(itemView);
                tvLocationName = (TextView) itemView.findViewById(R.id.tvContactName);
                ivCancelIgnoreLocation = (ImageView) itemView.findViewById(R.id.ivCancelIgnoreContact);
                ivFirstLetter = (ImageView) itemView.findViewById(R.id.ivContactFirstLetter);

                // The contact layout is adapted: the cancel icon is shown and the first-letter
                // image is removed from layout.
                ivCancelIgnoreLocation.setVisibility(View.VISIBLE);
                ivFirstLetter.setVisibility(View.GONE);

                itemView.setBackgroundResource(R.drawable.white_container_grey_border);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The whole row is clickable, and a click hands the row view to onItemClick, which
                // deletes that location.
                if (mListener != null)
                    mListener.onItemClick(view);
            }
        }
    }
}
