/*
 * Hosts the main screen: a navigation drawer whose items swap fragments, a collapsible app bar
 * holding a month calendar, and two appointment panels of which only one is shown at a time. The
 * shared AppointmentManager singleton decides which panel is shown, and this activity listens to
 * it only between onResume and onPause. Calendar taps are forwarded to the AppointmentFragment,
 * which calls back through showDatePicker, hideDatePicker and onDateChange to resize the app bar
 * and set the title. On the first launch it only hands over to IntroActivity and builds no views.
 */
package com.fennevo.app.main;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennevo.app.BaseCompatActivity;
import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.appointment.RunningAppointmentActivity;
import com.fennevo.app.appointment.RunningAppointmentView;
import com.fennevo.app.appointment.StartAppointmentView;
import com.fennevo.app.controllers.AppointmentManager;
import com.fennevo.app.controllers.RunningAppointment;
import com.fennevo.app.intro.IntroActivity;
import com.fennevo.app.main.fragments.AppointmentFragment;
import com.fennevo.app.main.fragments.NavigationDrawerFragment;
import com.fennevo.app.main.menu.MenuDrawerHandler;
import com.fennevo.app.model.ContactProfile;
import com.fennevo.app.model.TrackingDates;
import com.fennevo.app.rx.PermissionSubscriber;
import com.fennevo.app.settings.TrackingDaysActivity;
import com.fennevo.app.util.DistanceFormatUtil;
import com.fennevo.app.util.DistanceUtil;
import com.fennevo.app.util.EventBusUtils;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class MainActivity extends BaseCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, AppointmentFragment.OnFragmentInteractionListener,
        RunningAppointmentView.OnRunningAppointmentViewClickListener, StartAppointmentView.OnStartAppointmentViewClick,
        AppointmentManager.OnAppointmentEventListener {

    private AppBarLayout mAppBarLayout;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;
    private CompactCalendarView mCompactCalendarView;
    /**
     * Formats titles as day number, full English month name and four-digit year, whatever the
     * device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH);
    /**
     * Mirrors whether the app bar is expanded; set both by the date picker button and by the
     * offset listener.
     */
    private boolean isExpanded = false;
    private RelativeLayout rlDatePickerContainer;
    private TextView tvMainMenuTrackTime;
    private MenuDrawerHandler mMenuHandler;
    /**
     * Current arrow angle in degrees; each arrow animation starts here and this value is then
     * moved by 180.
     */
    private float mCurrentRotation = 360;
    private ImageView arrow;

    private RunningAppointmentView runningAppointmentView;
    private StartAppointmentView startAppointmentView;

    private AppointmentManager appointmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SamApplication application = (SamApplication) getApplication();
        // On the first launch nothing below runs: no content view, drawer or listeners are set up
        // and the activity finishes after starting the intro.
        if (application.getPreferenceEditor().loadFirstTime()) {
            goToIntroActivity();
        } else {
            // ++++ Menu Manager
            mMenuHandler = new MenuDrawerHandler(this);

            setContentView(R.layout.activity_main);
            tvMainMenuTrackTime = (TextView) findViewById(R.id.tvMainMenuTrackTime);

            mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.navigation_drawer);
            mTitle = getTitle();

            // Set up the drawer.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            mNavigationDrawerFragment.setUp(
                    R.id.navigation_drawer,
                    (DrawerLayout) findViewById(R.id.drawer_layout),
                    toolbar);

            mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
            // The arrow turns using the state held before this change, with no animation time, and
            // only then records whether the bar is now fully expanded.
            mAppBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
                @Override
                public void onStateChanged(AppBarLayout appBarLayout, State state) {
                    updateArrowDirection(isExpanded, 0);
                    isExpanded = state == State.EXPANDED;
                }
            });

            rlDatePickerContainer = (RelativeLayout) findViewById(R.id.rlDatePickerContainer);
            mCompactCalendarView = (CompactCalendarView) findViewById(R.id.compactcalendar_view);
            if (mCompactCalendarView != null) {
                mCompactCalendarView.drawSmallIndicatorForEvents(false);
                mCompactCalendarView.setLocale(Locale.ENGLISH);
                mCompactCalendarView.setShouldDrawDaysHeader(true);
                mCompactCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
                    @Override
                    public void onDayClick(Date dateClicked) {
                        dateChanged(dateClicked);
                    }

                    @Override
                    public void onMonthScroll(Date firstDayOfNewMonth) {
                        // Swiping to another month changes only the title; the selected day is not
                        // sent on.
                        setTitle(dateFormat.format(firstDayOfNewMonth));
                    }
                });
            }

            arrow = (ImageView) findViewById(R.id.date_picker_arrow);

            RelativeLayout datePickerButton = (RelativeLayout) findViewById(R.id.date_picker_button);
            if (datePickerButton != null) {
                datePickerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Toggles with animation; isExpanded is flipped here at once and set again
                        // by the offset listener when the bar settles.
                        if (isExpanded) {
                            mAppBarLayout.setExpanded(false, true);
                            isExpanded = false;

                        } else {
                            mAppBarLayout.setExpanded(true, true);
                            isExpanded = true;
                        }
                    }
                });
            }

            appointmentManager = AppointmentManager.getInstance();
            runningAppointmentView = (RunningAppointmentView) findViewById(R.id.runningAppointmentView);
            if (runningAppointmentView != null) {
                runningAppointmentView.setFakeView(findViewById(R.id.fakeView));
                runningAppointmentView.setOnRunningAppointmentViewClickListener(this);
            }

            startAppointmentView = (StartAppointmentView) findViewById(R.id.startAppointmentView);
            if (startAppointmentView != null) {
                startAppointmentView.setMenuBackgroundView(findViewById(R.id.menuOverlayView));
                startAppointmentView.setOnStartAppointmentViewClickListener(this);
            }

            // ++++ Check for permissions in android marshmallow
            PermissionSubscriber<Boolean> permissionSubscriber = new PermissionSubscriber<>(
                    this, R.string.permission_calendar_location_contact_title,
                    R.string.permission_calendar_location_contact_description);

            // Asks for calendar, location and contact access together; the request runs on a new
            // thread and the result reaches the subscriber on the main thread.
            RxPermissions
                    .getInstance(this)
                    .request(Manifest.permission.WRITE_CALENDAR,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.READ_CONTACTS)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(permissionSubscriber);

            // The screen starts with the bar collapsed to action bar height; only showDatePicker
            // makes room for the calendar.
            lockAppBarClosed();
        }
    }

    @Override
    public void onBackPressed() {
        // An open start-appointment menu is closed first, then a fragment on the back stack is
        // popped and the drawer selection set back to the dashboard item, and only with neither
        // does Back leave the activity.
        if (startAppointmentView != null && startAppointmentView.isMenuOpen()) {
            startAppointmentView.closeMenu();
        } else if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
            mNavigationDrawerFragment.markSelected(mMenuHandler.getDashboardDrawerItemId());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Rotates the arrow about its centre by +180 degrees when isExpanded is true and by -180
     * otherwise. Starting from 360: +180 gives 540 % 360 = 180; from 180, -180 gives 0; from 0,
     * -180 gives -180, since Java's % keeps the sign. The fill settings keep the arrow at the
     * final angle once the animation ends.
     */
    private void updateArrowDirection(boolean isExpanded, int duration) {
        if (isExpanded) {
            RotateAnimation anim = new RotateAnimation(mCurrentRotation, mCurrentRotation + 180f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f);
            mCurrentRotation = (mCurrentRotation + 180f) % 360;

            anim.setInterpolator(new LinearInterpolator());
            anim.setFillAfter(true);
            anim.setFillEnabled(true);
            anim.setDuration(duration);
            arrow.startAnimation(anim);
        } else {
            RotateAnimation anim = new RotateAnimation(mCurrentRotation, mCurrentRotation - 180f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f);
            mCurrentRotation = (mCurrentRotation - 180f) % 360;

            anim.setInterpolator(new LinearInterpolator());
            anim.setFillAfter(true);
            anim.setFillEnabled(true);
            anim.setDuration(duration);
            arrow.startAnimation(anim);
        }
        arrow.setVisibility(arrow.getVisibility());
    }


    /**
     * Keeps exactly one of the two panels visible: the running view while an appointment runs, the
     * start view otherwise.
     */
    private void toggleRunningAppointmentViewVisibility() {
        if (appointmentManager.isAppointmentRunning()) {
            runningAppointmentView.setVisibility(View.VISIBLE);
            startAppointmentView.setVisibility(View.GONE);
        } else {
            runningAppointmentView.setVisibility(View.GONE);
            startAppointmentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so manager callbacks reach the views only while
        // the activity is in the foreground.
        appointmentManager.addOnAppointmentStateChangeListener(this);

        setupTrackingTime();

        // Resyncs the panels, since an appointment may have started or stopped while the activity
        // was paused.
        checkRunningAppointment();
    }

    private void checkRunningAppointment() {
        if (appointmentManager.isAppointmentRunning()) {
            RunningAppointment appointment = appointmentManager.getRunningAppointment();
            // The running view is given the stored begin time and company name; otherwise it is
            // told to stop.
            runningAppointmentView.startAppointment(appointment.getBeginTime(), appointment.getCompanyName());
        } else {
            runningAppointmentView.stopAppointment();
        }
        toggleRunningAppointmentViewVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        appointmentManager.removeOnAppointmentStateChangeListener(this);
    }

    private void dateChanged(Date date) {
        Fragment fragment = mMenuHandler.getFragment(AppointmentFragment.TAG);
        // instanceof also rejects a null result, so the date is dropped when no appointment
        // fragment is held.
        if (fragment instanceof AppointmentFragment) {
            ((AppointmentFragment) fragment).dateChanged(date);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register Event Bus
        EventBusUtils.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister Event Bus
        EventBusUtils.unregister(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        // super is not called: the text is kept in mTitle and shown in the layout's own title
        // TextView, if there is one.
        mTitle = title;
        TextView tvTitle = (TextView) findViewById(R.id.title);
        if (tvTitle != null)
            tvTitle.setText(mTitle);
    }

    @Override
    public void onNavigationDrawerItemSelected(int id) {
        mMenuHandler.setFragment(id);
    }

    /**
     * Turns on the action bar title and puts the saved mTitle back into the title view.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }

        setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Restore the title only while the drawer is closed.
            restoreActionBar();
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void setupTrackingTime() {
        // Refreshed on every resume, so changes made in TrackingDaysActivity show up on return.
        tvMainMenuTrackTime.setText(TrackingDates.getTrackingMessage(application));
    }

    private void goToIntroActivity() {
        Intent intent = new Intent(this, IntroActivity.class);
        // CLEAR_TOP with NEW_TASK, followed by finish(), means Back from the intro does not return
        // to this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Receives distance registration events through the event bus registered in onStart and shows
     * the formatted distance in a long toast.
     */
    public void onEvent(DistanceUtil.DistanceEvent.DistanceRegistrateEvent event) {
        Toast.makeText(this, "we found a new distance = " + DistanceFormatUtil.formatDist(event.distance), Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the tracking days settings screen; the View parameter is not used.
     */
    public void onTrackingTimeClicked(View view) {
        startActivity(new Intent(this, TrackingDaysActivity.class));
    }

    @Override
    public void showDatePicker() {
        // The app bar is first made tall enough for the calendar, and then the calendar container
        // is shown.
        unlockAppBarOpen();
        rlDatePickerContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideDatePicker() {
        // Shrinks the bar back to action bar height before hiding the calendar container.
        lockAppBarClosed();
        rlDatePickerContainer.setVisibility(View.GONE);
    }

    @Override
    public void onDateChange(Date date) {
        // Keeps the title and the calendar's highlighted day in line with the date chosen in the
        // fragment.
        setTitle(dateFormat.format(date));
        if (mCompactCalendarView != null) {
            mCompactCalendarView.setCurrentDate(date);
        }
    }

    public void lockAppBarClosed() {
        int actionBarHeight;
        TypedValue tv = new TypedValue();
        // The actionBarSize theme attribute is resolved to its dimension resource, which gives the
        // height in pixels.
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);

        // Collapses without animation, then changes the stored layout height in place so the bar
        // is only as tall as a plain toolbar.
        mAppBarLayout.setExpanded(false, false);
        mAppBarLayout.setActivated(false);
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
        lp.height = actionBarHeight;
    }

    public void unlockAppBarOpen() {
        mAppBarLayout.setActivated(true);
        CoordinatorLayout.LayoutParams lp =
                (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();


        // The bar gets the taller expanded height but stays collapsed; the user opens it with the
        // date picker button.
        lp.height = (int) getResources().getDimension(R.dimen.toolbar_expand_height);
        mAppBarLayout.setExpanded(false, false);

    }

    @Override
    public void onRunningAppointmentClicked(View v) {
        Intent intent = new Intent(this, RunningAppointmentActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRunningAppointmentStopClicked(View v) {
        try {
            // Shows the saved snackbar only when the stop succeeds; a StopAppointmentException is
            // only logged.
            appointmentManager.stopAppointment(this);

            Snackbar snackbar = Snackbar
                    .make(runningAppointmentView, R.string.running_appointment_saved, Snackbar.LENGTH_LONG);

            View subview = snackbar.getView();
            TextView textView = (TextView) subview.findViewById(R.id.snackbar_text);
            // The snackbar's message view is looked up by the support library's snackbar_text id
            // to make its text white.
            textView.setTextColor(Color.WHITE);

            snackbar.show();
        } catch (AppointmentManager.StopAppointmentException e) {
            Timber.e(e.getMessage());
        }

        // Runs whether or not the stop succeeded, so the panels match the manager's state either
        // way.
        toggleRunningAppointmentViewVisibility();
    }

    @Override
    public void onStartAppointmentWithoutClientClick(View view) {
        // A null contact starts an appointment with no client attached.
        startAppointmentActivity(null);
    }


    @Override
    public void onStartAppointmentWithClientClick(View view, ContactProfile contactProfile) {
        startAppointmentActivity(contactProfile);
    }

    private void startAppointmentActivity(ContactProfile contactProfile) {
        // Only one appointment can run: a second start only shows a toast.
        if (appointmentManager.isAppointmentRunning()) {
            Toast.makeText(this, R.string.dashboard_already_appointment_running, Toast.LENGTH_LONG).show();
        } else {
            try {
                // The new appointment gets the chosen contact, or null, and a location update
                // before the running screen opens.
                RunningAppointment runningAppointment = appointmentManager.startAppointment(this, true);
                runningAppointment.setContactProfile(contactProfile);
                runningAppointment.updateCurrentLocation(this, null);

                Intent intent = new Intent(this, RunningAppointmentActivity.class);
                // Contact id and name are passed as extras only when a contact was chosen; without
                // a client the intent carries no extras.
                if (contactProfile != null) {
                    intent.putExtra("_key_contact_id", contactProfile.getId());
                    intent.putExtra("_key_contact_display_name", contactProfile.getName());
                }
                startActivity(intent);

            } catch (AppointmentManager.StartAppointmentException e) {
                // On a StartAppointmentException the error is logged and no screen is opened.
                Timber.e(e.getMessage());
            }
        }
    }

    @Override
    public void onAppointmentStarted(RunningAppointment appointment) {
        // Each of the four manager callbacks resyncs the panels through checkRunningAppointment
        // and ignores the event details.
        checkRunningAppointment();
    }

    @Override
    public void onAppointmentStopped() {
        checkRunningAppointment();
    }

    @Override
    public void onAppointmentCanceled() {
        checkRunningAppointment();
    }

    @Override
    public void onAppointmentUpdated(RunningAppointment appointment) {
        checkRunningAppointment();
    }
}
