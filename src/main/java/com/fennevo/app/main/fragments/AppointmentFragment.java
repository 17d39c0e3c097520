/*
 * Shows one day's appointments from RegistrationProvider in a list and lets the user open one, or
 * select several to delete them or change their billable status. The chosen day lives in calendar,
 * set to midnight by updateDate. Each data change ends in reloadData, which restarts loader 0, so
 * onCreateLoader rebuilds its query from calendar and onLoadFinished gives the new cursor to the
 * adapter. Long clicks and letter clicks toggle selection and open a support action mode, whose
 * callback runs the batch actions and, on closing, clears the selection and shows the host's date
 * picker again. The host must implement OnFragmentInteractionListener, or onAttach throws.
 */
package com.fennevo.app.main.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.appointment.AppointmentDetailActivity;
import com.fennevo.app.calendar.CalendarCursorAdapter;
import com.fennevo.app.database.RegistrationProvider;
import com.fennevo.app.model.Appointment;
import com.fennevo.app.view.recyclerview.itemdecoration.SimpleDividerItemDecoration;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import timber.log.Timber;

public class AppointmentFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, CalendarCursorAdapter.OnAppointmentClickListener {

	public static final String TAG = AppointmentFragment.class.getSimpleName();

	/**
	 * The day shown, at 00:00:00.000 local time once updateDate has run; onCreateLoader reads it
	 * to build the day window.
	 */
	private Calendar calendar;

	private CalendarCursorAdapter cursorAdapter;
	private RecyclerView rvAppointments;
	/**
	 * The host activity, cast in onAttach and cleared in onDetach, so each use checks for null.
	 */
	private OnFragmentInteractionListener mListener;
	private ActionMode.Callback mActionModeCallback = new AppointmentActionModeCallback();
	/**
	 * Non-null only while the selection action mode is open; onDestroyActionMode resets it, which
	 * is how onEditModeTrigger and onResume tell whether a selection is in progress.
	 */
	private ActionMode mActionMode;
	/**
	 * Null until onCreateOptionsMenu runs, so updateCalendarIconAlpha skips the icon before the
	 * menu exists.
	 */
	private MenuItem mActionToday;
	/**
	 * Status bar color saved when the action mode opens and put back when it closes.
	 */
	private int statusBarColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_appointment, container, false);
		rvAppointments = (RecyclerView) view.findViewById(R.id.rvAppointmentList);
		rvAppointments.setLayoutManager(new LinearLayoutManager(getActivity()));
		rvAppointments.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
		// The adapter starts with no cursor; updateDate below restarts the loader, and its result
		// fills the adapter.
		cursorAdapter = new CalendarCursorAdapter(getActivity(), null, this);
		rvAppointments.setAdapter(cursorAdapter);
		updateDate(new Date());
		return view;
	}

	public void dateChanged(Date date) {
		updateDate(date);
	}

	private void deleteSelectedAppointments() {
		// Asks before deleting, with a message pluralised by the number of selected rows. Cancel
		// keeps the action mode and the selection, because only the positive button finishes the
		// mode.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.delete_appointment_dialog_title));
		builder
			.setMessage(getResources().getQuantityString(
				R.plurals.delete_appointment_dialog_message,
				cursorAdapter.getRecyclerItemSelector().getSelectedItemsCount()
			))
			.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SamApplication application = (SamApplication) getActivity().getApplication();
					try {
						// Adapter positions are turned into row ids through the current cursor, so
						// the result depends on the list not having reloaded since the rows were
						// selected.
						List<Integer> selectedItemPositions = cursorAdapter.getRecyclerItemSelector().getSelectedPositions();
						for (int position : selectedItemPositions) {
							long appointmentId = cursorAdapter.getItemId(position);
							application.getAppointmentController().deleteAppointment(appointmentId, false);
						}
					} catch (SQLException e) {
						Timber.d(e, "Could not delete the appointment");
					}
					// Also after an SQLException, whose earlier deletes stay done, so no deleted
					// row stays shown.
					reloadData();
					mActionMode.finish();
				}
			})
			.setNegativeButton(getString(android.R.string.cancel), null);
		builder.show();
	}

	private void changeSelectedAppointmentsBillableStatus(Appointment.BillableEnum billableStatus) {
		SamApplication application = (SamApplication) getActivity().getApplication();
		try {
			// Same position-to-id mapping as the delete path. The list is reloaded after the loop,
			// or after a failure, so the rows show every update that was made.
			List<Integer> selectedItemPositions = cursorAdapter.getRecyclerItemSelector().getSelectedPositions();
			for (int position : selectedItemPositions) {
				long appointmentId = cursorAdapter.getItemId(position);
				application.getAppointmentController().updateBillableStatus(appointmentId, billableStatus);
			}
		} catch (SQLException e) {
			Timber.d(e, "Could not update the billable status");
		}
		reloadData();
	}

	/**
	 * Keeps only the day: 14:35 on some day becomes 00:00:00.000 of that day. The listener still
	 * gets the date with its time.
	 */
	private void updateDate(Date date) {
		calendar = new GregorianCalendar();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		if (mListener != null) {
			mListener.onDateChange(date);
		}

		// The calendar must be set before these two calls, because both the icon check and the new
		// query read it.
		updateCalendarIconAlpha();
		reloadData();
	}

	private void reloadData() {
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Dims the today action when the day shown is today: alpha 0.25 gives (int)(255 * 0.25) = 63,
	 * any other day gives 255. Year and day of year are compared, so any time within today counts.
	 */
	private void updateCalendarIconAlpha() {
		if (mActionToday != null && mActionToday.getIcon() != null) {
			Calendar currentCalendar = new GregorianCalendar();
			float alpha = calendar != null
				&& calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
				&& calendar.get(Calendar.DAY_OF_YEAR) == currentCalendar.get(Calendar.DAY_OF_YEAR)
				? 0.25f
				: 1;
			mActionToday.getIcon().setAlpha((int) (255 * alpha));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A host that does not implement the interface is rejected as soon as the fragment
		// attaches, with a message naming the interface.
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement OnFragmentInteractionListener.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		LoaderManager loaderManager = getLoaderManager();
		// The first start creates the loader; later starts query again, so changes made while the
		// fragment was stopped are shown.
		if (loaderManager.getLoader(0) == null) {
			loaderManager.initLoader(0, null, this);
		} else {
			loaderManager.restartLoader(0, null, this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		reloadData();

		// The date picker stays hidden while a selection action mode is open, because
		// onEditModeTrigger hid it and onDestroyActionMode shows it again.
		if (mListener != null && mActionMode == null) {
			mListener.showDatePicker();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mListener != null) {
			mListener.hideDatePicker();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		String selection;
		String[] selectionArgs;
		// With no day set there is no filter, and every row the provider returns is loaded.
		if (calendar == null) {
			selection = null;
			selectionArgs = null;
		} else {
			// Keeps only appointments wholly inside the day: with midnight at M, begin_time must
			// be at least M and end_time at most M + 86,400,000 ms. An appointment that runs past
			// midnight into the next day is left out, and end_time > 0 drops rows whose end time
			// is zero or below.
			selection = "begin_time >= ? AND end_time <= ? AND end_time > 0";
			selectionArgs = new String[] {
					String.valueOf(calendar.getTimeInMillis()),
					String.valueOf(calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS)
			};
		}

		return new CursorLoader(
				getActivity(),
				RegistrationProvider.URI_USER_APPOINTMENTS,
				null,
				selection,
				selectionArgs,
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		cursorAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onItemClick(View view) {
		int itemPosition = rvAppointments.getChildAdapterPosition(view);

		// The view may no longer map to an adapter position, so this is checked before the cursor
		// is moved.
		if (itemPosition != RecyclerView.NO_POSITION) {
			Cursor tempCursor = cursorAdapter.getCursor();
			tempCursor.moveToPosition(itemPosition);

			Intent intent = new Intent(getActivity(), AppointmentDetailActivity.class);
			// The row's _id column is the appointment id the detail screen receives.
			intent.putExtra("_key_appointment_detail_id", tempCursor.getLong(
					tempCursor.getColumnIndex("_id")
			));
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(View view) {
		int itemPosition = rvAppointments.getChildAdapterPosition(view);

		if (itemPosition != RecyclerView.NO_POSITION) {
			onEditModeTrigger(itemPosition);
			return true;
		}

		return false;
	}

	@Override
	public void onLetterClick(View view) {
		int itemPosition = rvAppointments.getChildAdapterPosition(view);

		if (itemPosition != RecyclerView.NO_POSITION) {
			onEditModeTrigger(itemPosition);
		}
	}

	/**
	 * Toggles the row, then keeps the action mode in step with the count: a count of zero closes
	 * the mode, and any other count becomes its title. With no mode open, the date picker is
	 * hidden and a mode is started, titled 1 after the first toggle.
	 */
	private void onEditModeTrigger(int itemPosition) {
		cursorAdapter.getRecyclerItemSelector().toggleSelection(itemPosition);

		if (mActionMode != null) {
			if (cursorAdapter.getRecyclerItemSelector().getSelectedItemsCount() == 0) {
				mActionMode.finish();
			} else {
				mActionMode.setTitle(String.valueOf(cursorAdapter.getRecyclerItemSelector().getSelectedItemsCount()));
			}
		} else {
			if (mListener != null) {
				mListener.hideDatePicker();
			}

			// The host must be an AppCompatActivity for this cast and the support action mode to
			// work.
			mActionMode =
				((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
			mActionMode.setTitle(String.valueOf(cursorAdapter.getRecyclerItemSelector().getSelectedItemsCount()));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_appointments, menu);

		mActionToday = menu.findItem(R.id.action_today);
		updateCalendarIconAlpha();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_today:
				updateDate(new Date());
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public interface OnFragmentInteractionListener {
		void onDateChange(Date date);
		void showDatePicker();
		void hideDatePicker();
	}

	private class AppointmentActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The status bar color can only be changed from Lollipop on, so there the current
			// color is saved and replaced with gray; older versions keep theirs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				statusBarColor = getActivity().getWindow().getStatusBarColor();
				getActivity().getWindow().setStatusBarColor(
						ContextCompat.getColor(getActivity(), R.color.dusty_gray));
			}
			mode.getMenuInflater().inflate(R.menu.menu_appointments_context, menu);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_delete_appointment:
					deleteSelectedAppointments();
					return true;
				case R.id.action_change_billable_state:
					// This item takes the click and changes nothing; only the three make_ items
					// below set a status, then close the mode.
					return true;
				case R.id.action_make_unbillable:
					changeSelectedAppointmentsBillableStatus(Appointment.BillableEnum.UNBILLABLE);
					mode.finish();
					return true;
				case R.id.action_make_billable:
					changeSelectedAppointmentsBillableStatus(Appointment.BillableEnum.BILLABLE);
					mode.finish();
					return true;
				case R.id.action_make_billed:
					changeSelectedAppointmentsBillableStatus(Appointment.BillableEnum.BILLED);
					mode.finish();
					return true;
			}

			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getActivity().getWindow().setStatusBarColor(statusBarColor);
			}
			// Clearing here covers every path that closes the mode: the batch actions above, a
			// delete confirmation, and the selection dropping to zero.
			cursorAdapter.getRecyclerItemSelector().clear();

			if (mListener != null) {
				mListener.showDatePicker();
			}

			mActionMode = null;
		}
	}
}
