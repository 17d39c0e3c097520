/*
 * A screen that shows one stored appointment and lets the user edit its description, billable
 * status and client, then save or delete it. onCreate loads the appointment by the id in the
 * intent extras, builds an Invoice from it, binds the views and fills them. Edits change the
 * in-memory appointment, and updateAppointment copies the edited fields back from the views and
 * redraws them. The database is written only from the save and delete menu actions. A client can
 * come from a nearby-client dialog, the system contact picker or a bus event; all three lead to
 * setAppointmentClient.
 */
package com.fennevo.app.appointment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennevo.app.BaseBusCompatActivity;
import com.fennevo.app.Constants;
import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.calendar.CalendarHandler;
import com.fennevo.app.controllers.Invoice;
import com.fennevo.app.location.DistanceCalculator;
import com.fennevo.app.location.FindNearbyClientObservable;
import com.fennevo.app.model.Appointment;
import com.fennevo.app.model.ContactProfile;
import com.fennevo.app.rx.DefaultSubscriber;
import com.fennevo.app.util.ColorProviderUtil;
import com.fennevo.app.util.DistanceFormatUtil;
import com.fennevo.app.util.EventBusUtils;
import com.fennevo.app.util.LocationUtil;
import com.fennevo.app.util.MoneyFormattingUtil;
import com.fennevo.app.util.TimeFormattingUtil;
import com.fennevo.app.view.ClientHeaderView;
import com.google.maps.model.LatLng;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class AppointmentDetailActivity extends BaseBusCompatActivity
        implements ClientHeaderView.OnClientClickListener,
        ContactProfileDialogFragment.OnContactSelectedListener,
        BillableSelectorView.OnBillableButtonClickListener {


    public static final String TAG = "AppointmentDetailAct";

    /**
     * Tag for the nearby-client dialog, also used to find and dismiss that dialog once a client is
     * chosen.
     */
    private static final String DIALOG_TAG = "dialog";
    /**
     * Identifies the system contact picker's result in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_CONTACT = 1;

    /**
     * Loaded once in onCreate and then changed in place by every edit; it is stored only by
     * saveAppointment.
     */
    private Appointment appointment;
    /**
     * Built once in onCreate from the loaded appointment; updateMoneyFields reads its totals.
     */
    private Invoice mInvoice;
    private ClientHeaderView mClientHeaderView;
    /**
     * Shown while the nearby-client search runs, and dismissed when it completes or fails.
     */
    private ProgressDialog mProgressDialog;

    private TextView tvAppointmentDetailDistance;
    private View appointmentDetailDistanceContainer;
    private TextView tvAppointmentDetailDistanceInvoice;

    private TextView tvAppointmentDetailInvoice;
    private TextView tvAppointmentDetailStartEnd;
    private TextView tvAppointmentDetailDuration;
    private EditText etAppointmentDetailDescription;

    private BillableSelectorView billableSelectorView;
    private TextView tvAppointmentTotal;

    private ImageView ivAppointmentDuration;
    private ImageView ivAppointmentDistance;
    private ImageView ivAppointmentCurrency;
    private ImageView ivAppointmentDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_detail);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        setTitle("Appointment");


        SamApplication application = (SamApplication) getApplication();
        Bundle extras = getIntent().getExtras();
        // A missing extra gives 0, which is looked up like any other id; if no appointment has
        // that id, the screen closes in the catch below.
        long appointmentID = extras.getLong("_key_appointment_detail_id");

        try {
            appointment = application.getAppointmentController().selectAppointment(appointmentID);
            mInvoice = new Invoice(appointment);
        } catch (SQLException|AppointmentDoesNotExistException e) {
            Timber.d(e, "Could not find the appointment");

            Toast.makeText(getApplicationContext(), getString(R.string.appointment_detail_unable_to_open), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // These run only after a successful load, because each one reads the appointment field.
        initViews();
        fillFields();
        fillEmptyAddress();
    }

    /**
     * Runs only when the appointment has coordinates but no stored address. It reverse-geocodes
     * those coordinates for at most one result on a new thread and handles the result on the main
     * thread.
     */
    private void fillEmptyAddress() {
        if (appointment != null && appointment.hasLocation() &&
                (
                appointment.getAddress() == null ||
                appointment.getAddress().isEmpty())) {

            ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(this);
            locationProvider
                    .getReverseGeocodeObservable(appointment.getLatitude(), appointment.getLongitude(), 1)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DefaultSubscriber<List<Address>>() {
                @Override
                public void onNext(List<Address> addresses) {
                    if (addresses != null && !addresses.isEmpty()) {
                        // The first address is put on the model, the header and the calendar
                        // event, but the database row is not written until the user saves.
                        appointment.setAddressGps(addresses.get(0));
                        mClientHeaderView.setAddress(appointment.getAddress());
                        CalendarHandler.updateCalendarEvent(getApplicationContext(), appointment);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Timber.e(e, e.getMessage());
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_delete_appointment:
                deleteAppointment();
                break;

            // saveAppointment finishes the activity only when the update succeeded.
            case R.id.action_save_appointment:
                saveAppointment();
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_appointment_detail, menu);
        return true;
    }

    /**
     * fillFields, updateAppointment and the listeners below need every view field bound here
     * first.
     */
    private void initViews() {
        tvAppointmentDetailDuration = (TextView) findViewById(R.id.tvAppointmentDetailDuration);
        tvAppointmentDetailStartEnd = (TextView) findViewById(R.id.tvAppointmentDetailStartEnd);
        tvAppointmentDetailInvoice = (TextView) findViewById(R.id.tvAppointmentDetailInvoice);
        tvAppointmentDetailDistance = (TextView) findViewById(R.id.tvAppointmentDetailDistance);
        tvAppointmentDetailDistanceInvoice = (TextView) findViewById(R.id.tvAppointmentDetailDistanceInvoice);
        tvAppointmentTotal = (TextView) findViewById(R.id.tvAppointmentTotal);

        etAppointmentDetailDescription = (EditText) findViewById(R.id.etAppointmentDetailDescription);
        billableSelectorView = (BillableSelectorView) findViewById(R.id.billableSelectorView);

        // Icons
        ivAppointmentDuration = (ImageView) findViewById(R.id.ivAppointmentDuration);
        ivAppointmentDistance = (ImageView) findViewById(R.id.ivAppointmentDistance);
        ivAppointmentCurrency = (ImageView) findViewById(R.id.ivAppointmentCurrency);
        ivAppointmentDescription = (ImageView) findViewById(R.id.ivAppointmentDescription);

        appointmentDetailDistanceContainer = findViewById(R.id.appointmentDetailDistanceContainer);

        mClientHeaderView = (ClientHeaderView) findViewById(R.id.clientHeaderView);
        if (mClientHeaderView != null) {
            mClientHeaderView.enableClientChange(this);
        }

        billableSelectorView.setOnBillableButtonClickListener(this);
    }

    /**
     * Using the appointment fill the layout fields.
     */
    private void fillFields() {
        String appointmentTitle;
        // A null or empty company name shows a placeholder string as the title.
        if (TextUtils.isEmpty(appointment.getCompanyName())) {
            appointmentTitle = getString(R.string.appointment_detail_company_name);
        } else {
            appointmentTitle = appointment.getCompanyName();
        }

        mClientHeaderView.setClientName(appointmentTitle);

        // One colour, derived from the title, tints the header, all four icons and the start/end
        // text so they match.
        int overlayColor = ColorProviderUtil.pickColor(this, appointmentTitle);
        GradientDrawable gd = ColorProviderUtil.createGradientDrawable(overlayColor);
        mClientHeaderView.setColorOverlay(gd);

        ivAppointmentDuration.setColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP);
        ivAppointmentDistance.setColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP);
        ivAppointmentCurrency.setColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP);
        ivAppointmentDescription.setColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP);
        tvAppointmentDetailStartEnd.setTextColor(overlayColor);

        tvAppointmentDetailDuration.setText(
                TimeFormattingUtil.formatElapsedTime(this, appointment));

        tvAppointmentDetailStartEnd.setText(
                TimeFormattingUtil.formatBeginAndEndTime(this, appointment));

        etAppointmentDetailDescription.setText(appointment.getDescription());

        tvAppointmentDetailDistance.setText(DistanceFormatUtil.formatDist(appointment.getDistance()));

        // The money texts come from mInvoice, not straight from the appointment.
        updateMoneyFields();

        billableSelectorView.setSelectedIndex(appointment.getBillableStatus());

        // Prefers the geocoded address and falls back to the contact's address when the GPS one is
        // null or empty.
        String s = TextUtils.isEmpty(appointment.getAddressGps()) ? appointment.getAddressContact() : appointment.getAddressGps();
        mClientHeaderView.setAddress(s);

        // The map and the distance row are shown only for appointments with coordinates.
        if (appointment.hasLocation()) {
            mClientHeaderView.setLocation(getSupportFragmentManager(), appointment.getLatLng());
            appointmentDetailDistanceContainer.setVisibility(View.VISIBLE);
        }
    }

    private void updateMoneyFields() {
        tvAppointmentDetailInvoice.setText(MoneyFormattingUtil.formatCurrency(mInvoice.getHourlyRateTotal()));
        tvAppointmentDetailDistanceInvoice.setText(MoneyFormattingUtil.formatCurrency(mInvoice.getCalloutChargeTotal()));
        tvAppointmentTotal.setText(MoneyFormattingUtil.formatCurrency(mInvoice.getTotal()));
    }

    /**
     * The description and status must be copied from the views before fillFields, because
     * fillFields sets the description text back from the model and would otherwise discard the
     * typed text.
     */
    private void updateAppointment() {
        appointment.setDescription(etAppointmentDetailDescription.getText().toString());
        appointment.setBillableStatus(billableSelectorView.getStatus());

        fillFields();
    }

    /**
     * The controller also updates the calendar event. On failure there is only a log entry and no
     * toast, and the screen stays open with the edits.
     */
    private void saveAppointment() {
        // Copies the pending view edits into the model before it is written.
        updateAppointment();

        SamApplication application = (SamApplication) getApplication();
        try {
            application.getAppointmentController().updateAppointment(appointment);
            Toast.makeText(this, getString(R.string.appointment_detail_saved), Toast.LENGTH_LONG).show();
            finish();
        } catch (SQLException e) {
            Timber.d(e, "Could not update the appointment");
        }
    }

    private void deleteAppointment() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.delete_appointment_dialog_title));
        builder.setMessage(getString(R.string.delete_appointment_dialog_message));
        builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SamApplication application = (SamApplication) getApplication();

                try {
                    // The false flag keeps the calendar event; only the database row is deleted.
                    // The screen closes only when the delete succeeds.
                    application.getAppointmentController().deleteAppointment(appointment, false);
                    finish();
                } catch (SQLException e) {
                    Timber.d(e, "Could not delete the appointment");
                }
            }
        }).setNegativeButton(getString(android.R.string.cancel), null);
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_PICK_CONTACT:
                // The contact URI returned by the picker is queried for its _ID. That id is mapped
                // to a stored ContactProfile, and the profile becomes the client.
                if (data != null && data.getData() != null) {

                    final Cursor cursor = getContentResolver().query(data.getData(),
                            null, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        final int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                        long contactId = cursor.getLong(idColumn);

                        SamApplication application = (SamApplication) getApplication();
                        ContactProfile contactProfile =
                                application.getContactProfileController().getProfile(contactId);
                        setAppointmentClient(contactProfile);
                    }
                    // The cursor is closed whether or not it had a first row.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * With coordinates, nearby clients within Constants.CONTACT_SEARCH_RANGE are offered first in
     * a dialog. If none are found, the system contact picker opens instead. Without coordinates
     * the picker opens straight away, and its result arrives in onActivityResult.
     */
    private void editCompanyContactDetails() {
        if (appointment.hasLocation()) {
            /**
             * The following tries to get the list of available companies
             * within a certain distance. If no available client was found,
             * the contacts list should be shown.
             */
            FindNearbyClientObservable findNearbyClientObservable = new FindNearbyClientObservable(
                    getBaseContext(),
                    ((SamApplication) getApplication()).getPreferenceEditor(),
                    appointment.getLatitude(),
                    appointment.getLongitude(),
                    Constants.CONTACT_SEARCH_RANGE);

            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.appointment_detail_loading_clients));
            mProgressDialog.show();

            Observable.create(findNearbyClientObservable)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DefaultSubscriber<List<ContactProfile>>() {
                @Override
                public void onNext(List<ContactProfile> contactProfiles) {
                    if (contactProfiles != null && !contactProfiles.isEmpty()) {
                        ContactProfileDialogFragment contactProfileDialogFragment =
                                ContactProfileDialogFragment.newInstance(new ArrayList<>(contactProfiles));
                        // The dialog calls back onSelectContact with the chosen profile.
                        contactProfileDialogFragment.setOnContactSelectedListener(AppointmentDetailActivity.this);
                        contactProfileDialogFragment.show(getSupportFragmentManager(), DIALOG_TAG);
                    } else {
                        Intent intent = new Intent(
                                Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
                    }
                }

                @Override
                public void onCompleted() {
                    super.onCompleted();
                    mProgressDialog.dismiss();
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    mProgressDialog.dismiss();
                }
            });

        } else {
            Intent intent = new Intent(
                    Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
        }
    }

    @Override
    public void onClientClick() {
        editCompanyContactDetails();
    }

    @Override
    public void onSelectContact(ContactProfile contactProfile) {
        setAppointmentClient(contactProfile);
    }

    /**
     * Bus entry point for a profile chosen elsewhere; it follows the same path as a dialog or
     * picker choice.
     */
    public void onEvent(EventBusUtils.OnContactProfileSelectedEvent event) {
        setAppointmentClient(event.profile);
    }

    /**
     * Dismisses the nearby-client dialog if it is showing. A null profile changes nothing on the
     * model, but the views are still refreshed at the end.
     */
    private void setAppointmentClient(ContactProfile contactProfile) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (fragment != null) {
            ((ContactProfileDialogFragment)fragment).dismiss();
        }

        if (contactProfile != null) {
            appointment.setContactId(contactProfile.getId());
            appointment.setCompanyName(contactProfile.getCompanyDisplayName());

            // The contact's address is used only for appointments without coordinates. It is
            // geocoded so the appointment gains coordinates, a GPS address and, later, a distance.
            if (!appointment.hasLocation()) {
                appointment.setAddressContact(contactProfile.getAddress());
                Address address = LocationUtil.getLocationFromAddress(this, contactProfile.getAddress());
                if (address != null) {
                    updateAppointmentGpsAddress(address);
                }

            }

        }

        // Pulls the current view edits into the model and redraws the fields with the new client.
        updateAppointment();
    }

    /**
     * The coordinates are set immediately, but the distance comes later from another thread. The
     * views are redrawn when it arrives.
     */
    private void updateAppointmentGpsAddress(Address address) {
        appointment.setAddressGps(address);
        appointment.setLatitude(address.getLatitude());
        appointment.setLongitude(address.getLongitude());

        // The distance is computed from the new coordinates off the main thread. When it arrives,
        // updateAppointment redraws the fields, which includes the distance text.
        Observable.create(new DistanceCalculator(this,
                SamApplication.getInstance().getPreferenceEditor(),
                new LatLng(address.getLatitude(), address.getLongitude())))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultSubscriber<Long>() {
            @Override
            public void onNext(Long distance) {
                // A null distance leaves the previous value and the views unchanged.
                if (distance != null) {
                    appointment.setDistance(distance);
                    updateAppointment();
                }
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, e.getMessage());
            }
        });
    }

    @Override
    public void onBillableButtonClicked() {
        appointment.setBillableStatus( billableSelectorView.getStatus() );
        updateMoneyFields();
    }
}
