/*
 * Robolectric tests that build MainActivity and drive it the way a user does: the tracking message
 * and contacts-permission request at launch, drawer navigation, the dashboard's figures, the
 * appointment list's bulk actions and the help page. Each test first stores preferences or
 * appointments, then calls start(), which sets the shared activity field. The private helpers all
 * read views through that field, so they only work after start(). They turn view contents back
 * into strings and lists, so each assertion can compare a whole screen in one step.
 */
package com.fennevo.app.main;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennevo.app.AppTestBase;
import com.fennevo.app.Constants;
import com.fennevo.app.R;
import com.fennevo.app.appointment.AppointmentDetailActivity;
import com.fennevo.app.calendar.CalendarCursorAdapter;
import com.fennevo.app.controllers.Invoice;
import com.fennevo.app.database.RegistrationProvider;
import com.fennevo.app.main.fragments.AppointmentFragment;
import com.fennevo.app.main.fragments.DashBoardFragment;
import com.fennevo.app.model.Appointment;
import com.fennevo.app.settings.SettingsFragment;
import com.fennevo.app.settings.TrackingDaysActivity;
import com.fennevo.app.view.DashboardWeeklyTrackingView;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static com.fennevo.app.model.Appointment.BillableEnum.BILLABLE;
import static com.fennevo.app.model.Appointment.BillableEnum.BILLED;
import static com.fennevo.app.model.Appointment.BillableEnum.UNBILLABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    /**
     * One hour in milliseconds (3,600,000), used to place appointments at hours after midnight and
     * to give their lengths.
     */
    private static final long H = 3600000L;

    /**
     * Set only by start(); section(), title(), openSection() and the other view readers
     * dereference it.
     */
    private MainActivity activity;

    @Test
    public void drawerSectionsTrackingMessageAndPermissionRequest() throws Exception {
        // Tomorrow's English weekday name, e.g. "Friday", builds both the preference key and the
        // expected message.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        String dayName = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(tomorrow.getTime());
        HashMap<String, Boolean> days = app.getPreferenceEditor().loadTrackingDates();
        // Every tracking day is switched off except tomorrow's, e.g. only "key_friday" stays true.
        // With today off, the message names tomorrow instead of an end time today.
        days.replaceAll((key, on) -> key.equals("key_" + dayName.toLowerCase(Locale.ENGLISH)));
        app.getPreferenceEditor().saveTrackingDates(days);
        app.getPreferenceEditor().saveIsTrackingDatesSet();
        // READ_CONTACTS is denied, so the launch shows the "Permissions needed" dialog and makes
        // the request checked below.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        start();

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Permissions needed", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        // Arrays.toString of the requested array equal to "[READ_CONTACTS]" proves exactly one
        // permission was asked for.
        assertEquals("[" + Manifest.permission.READ_CONTACTS + "]",
                Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        TextView tracking = (TextView) activity.findViewById(R.id.tvMainMenuTrackTime);
        assertEquals("Tracking enabled again on " + dayName.toUpperCase(Locale.ENGLISH), tracking.getText().toString());
        // Tapping the tracking message must open TrackingDaysActivity.
        tracking.performClick();
        assertEquals(TrackingDaysActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Drawer titles come back in row order, skipping children that have no text_title view.
        assertEquals("[Dashboard, Appointments, Contacts, Settings, Help]", drawerTitles().toString());
        assertTrue(section() instanceof DashBoardFragment);
        assertEquals("Dashboard", title());
        openSection("Settings");
        assertTrue(section() instanceof SettingsFragment);
        // markedTitle() also asserts that exactly one row has the selected colour, so a stale
        // highlight on Dashboard would fail here.
        assertEquals("Settings", markedTitle());
        // Back from Settings must restore both the Dashboard fragment and the drawer highlight.
        activity.onBackPressed();
        idle();
        assertTrue(section() instanceof DashBoardFragment);
        assertEquals("Dashboard", markedTitle());
    }

    @Test
    public void dashboardShowsTodayAndWeeks() throws Exception {
        Calendar day = midnight(0);
        // Acme runs 5,110,000 ms of real time (1 h 25 min 10 s), with 90 rounded minutes and a
        // distance of 60000.
        store("Acme", day.getTimeInMillis() + 9 * H, 5110000, 90 * 60000, 60000, BILLABLE);
        store("Bolt", day.getTimeInMillis() + 12 * H, 30 * 60000, 30 * 60000, 5000, UNBILLABLE);
        // Steps back to this week's Monday: DAY_OF_WEEK is 1 for Sunday, so (1+5)%7 = 6 days back;
        // Monday gives 0 and Wednesday (4) gives 2.
        Calendar monday = midnight(-((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        Calendar lastMonday = (Calendar) monday.clone();
        lastMonday.add(Calendar.DATE, -7);
        store("Cora", lastMonday.getTimeInMillis() + 10 * H, 2 * H, 2 * H, 0, BILLABLE);
        // Ten hours on the Sunday before last Monday, i.e. 14 h before it: outside both the
        // current and last week, so it must appear in neither row.
        store("Old", lastMonday.getTimeInMillis() - 14 * H, 2 * H, 2 * H, 0, BILLABLE);
        start();

        // The figures load asynchronously, and the percentage is the last text read, so its
        // trailing "%" signals that the dashboard is filled.
        waitFor(() -> dashboard().endsWith("%"));
        SimpleDateFormat md = new SimpleDateFormat("MM-dd", Locale.US);
        // Last week ends one second before this Monday's midnight, which gives the Sunday label.
        String lastSunday = md.format(monday.getTimeInMillis() - 1000);
        // Today's time 01:55:10 is the two real durations, 1:25:10 + 0:30:00. Last week holds only
        // Cora, 2 h for $80.00, and 50% is this week's 120 set against last week's 80.
        String shown = "01:55:10 00120 " + md.format(monday.getTime()) + " - " + md.format(day.getTime())
                + " 01:55:10 $120.00 " + md.format(lastMonday.getTime()) + " - " + lastSunday + " 02:00:00 $80.00 50%";
        assertEquals(shown, dashboard());
        // Leaving for Settings and coming back rebuilds the dashboard, and the figures must come
        // out the same.
        openSection("Settings");
        activity.onBackPressed();
        waitFor(() -> dashboard().endsWith("%"));
        assertEquals(shown, dashboard());

        // The same row shows a loss red, then a profit green again.
        DashboardWeeklyTrackingView thisWeek = section().getView().findViewById(R.id.weeklyTrackingThisWeek);
        TextView percentage = thisWeek.findViewById(R.id.tvRowWeekProfitPercentage);
        // A negative value is shown without its minus sign, in red.
        thisWeek.setTvRowWeekProfitPercentage("-10");
        assertEquals("10% " + Color.RED, percentage.getText() + " " + percentage.getCurrentTextColor());
        thisWeek.setTvRowWeekProfitPercentage("20");
        assertEquals(ContextCompat.getColor(activity, R.color.green_text_color), percentage.getCurrentTextColor());
    }

    /** The rows' stored distance is read whole, fraction included, as the dashboard sums it. */
    @Test
    public void providerRowsKeepTheDistanceFraction() throws Exception {
        // A fractional distance of 1234.5 is stored, to check that no digits are lost on the way
        // to Invoice.
        store("Acme", 0, H, H, 1234.5f, BILLABLE);
        // try-with-resources closes the provider cursor even when the assertion fails.
        try (Cursor rows = app.getContentResolver().query(RegistrationProvider.URI_USER_APPOINTMENTS, null, null, null, null)) {
            // Invoice reports the callout total as 1.2345 for a stored 1234.5, and the 1e-9
            // tolerance allows for float-to-double widening.
            assertEquals(1.2345, new Invoice(rows).getCalloutChargeTotal(), 1e-9);
        }
    }

    @Test
    @Config(qualifiers = "h720dp")
    public void appointmentsOfTheDaySelectedRowsBilledAndDeleted() throws Exception {
        long today = midnight(0).getTimeInMillis();
        Appointment a = store("Acme", today + 8 * H, H, H, 0, BILLABLE);
        Appointment b = store("Bolt", today + 10 * H, H, H, 0, BILLABLE);
        Appointment c = store("Cora", today + 12 * H, H, H, 0, UNBILLABLE);
        // Dune starts at 14:00 the day before, so the list for today shows only Acme, Bolt and
        // Cora.
        Appointment d = store("Dune", today - 10 * H, H, H, 0, BILLABLE);
        start();
        openSection("Appointments");
        AppointmentFragment fragment = (AppointmentFragment) section();
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.rvAppointmentList);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("[Acme, Bolt, Cora]", rowTitles(list).toString());
        // icons() keeps the text after the last '_' of each drawable's resource name: grey for
        // billable, strikethrough for unbillable.
        assertEquals("[grey, grey, strikethrough]", icons(list).toString());
        // A second list's adapter does not take this list's taps.
        new CalendarCursorAdapter(activity, null, null);
        tapRow(list, 0);
        assertEquals(AppointmentDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        longPress(list, 0);
        longPress(list, 1);
        // The action mode is read from the fragment's private field, and its title is the number
        // of selected rows.
        ActionMode mode = ReflectionHelpers.getField(fragment, "mActionMode");
        assertEquals("2", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.action_make_billed, 0);
        // Only the two selected billable rows turn green; Cora's unbillable icon is unchanged, as
        // the stored statuses below confirm.
        waitFor(() -> "[green, green, strikethrough]".equals(icons(list).toString()));
        assertEquals(BILLED.ordinal(), stored(a).getBillableStatus());
        assertEquals(BILLED.ordinal(), stored(b).getBillableStatus());
        assertEquals(UNBILLABLE.ordinal(), stored(c).getBillableStatus());

        // Row positions are 0 = Acme and 2 = Cora, so Bolt is the only row left after deleting.
        longPress(list, 0);
        longPress(list, 2);
        mode = ReflectionHelpers.getField(fragment, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_delete_appointment, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("[Bolt]", rowTitles(list).toString());
        // Two rows remain in the database, Bolt and the off-screen Dune, which shows deletion
        // touched only the selected rows.
        assertEquals(2, app.getDatabaseHelper().getAppointment().countOf());
        assertEquals("Dune", stored(d).getCompanyName());

        // A day picked on the calendar (its tap handler, reached through the library's controller).
        Object calendar = ReflectionHelpers.getField(activity.findViewById(R.id.compactcalendar_view), "compactCalendarController");
        ((CompactCalendarView.CompactCalendarViewListener) ReflectionHelpers.getField(calendar, "listener"))
                .onDayClick(new Date(today - 12 * H));
        // Noon of the previous day falls on Dune's date, so the list switches to that day and the
        // title becomes the date in "d MMMM yyyy" form.
        waitFor(() -> rowTitles(list).equals(Arrays.asList("Dune")));
        assertEquals("[Dune]", rowTitles(list).toString());
        assertEquals(new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(new Date(today - 12 * H)), title());
    }

    @Test
    public void helpShowsTheHelpPage() throws Exception {
        start();
        openSection("Help");
        // The Help section's view is the WebView itself, and it must have loaded the help URL
        // constant.
        assertEquals(Constants.HELP_WEBPAGE_URL, shadowOf((WebView) section().getView()).getLastLoadedUrl());
        assertEquals("Help", title());
    }

    /**
     * Clears the first-time flag, builds MainActivity through the full setup lifecycle into the
     * shared field, then idles.
     */
    private void start() {
        app.getPreferenceEditor().saveFirstTime(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Whatever fragment currently fills content_frame, i.e. the open drawer section.
     */
    private Fragment section() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Same order as drawerTitleViews(), which openSection relies on to match an index to a view.
     */
    private List<String> drawerTitles() {
        List<String> titles = new ArrayList<>();
        for (TextView title : drawerTitleViews()) {
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private List<TextView> drawerTitleViews() {
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.navigation_drawer);
        List<TextView> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView title = (TextView) drawer.getChildAt(i).findViewById(R.id.text_title);
            if (title != null) {
                titles.add(title);
            }
        }
        return titles;
    }

    private String markedTitle() {
        List<String> marked = new ArrayList<>();
        for (TextView title : drawerTitleViews()) {
            if (title.getCurrentTextColor() == ContextCompat.getColor(activity, R.color.drawer_item_selected)) {
                marked.add(title.getText().toString());
            }
        }
        // Fails unless exactly one drawer title has the selected colour.
        assertEquals(1, marked.size());
        return marked.get(0);
    }

    /** Opens the drawer and taps the row with that title, as a finger does. */
    private void openSection(String title) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        idle();
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.navigation_drawer);
        // The title's index selects its TextView, and the tap goes to that view's parent, the row
        // itself.
        tapRow(drawer, (View) drawerTitleViews().get(drawerTitles().indexOf(title)).getParent());
    }

    /**
     * Long-pressing rows adds them to the action-mode selection; each press is followed by idle().
     */
    private static void longPress(RecyclerView list, int row) {
        list.getChildAt(row).performLongClick();
        idle();
    }

    /**
     * Every appointment gets rate 40 and 0.5 per distance unit; real is end minus begin, while
     * rounded is stored separately.
     */
    private Appointment store(String company, long begin, long real, long rounded, float distance,
                              Appointment.BillableEnum status) throws Exception {
        Appointment appointment = new Appointment();
        appointment.setCompanyName(company);
        appointment.setBeginTime(begin);
        appointment.setEndTime(begin + real);
        appointment.setElapsedRoundedTime(rounded);
        appointment.setHourlyRate(40);
        appointment.setChargePerDistanceUnit(0.5);
        appointment.setDistance(distance);
        appointment.setBillableStatus(status);
        app.getAppointmentController().createAppointment(appointment);
        return appointment;
    }

    /**
     * Reloads from the database so assertions see stored values, not the in-memory object.
     */
    private Appointment stored(Appointment appointment) throws Exception {
        return app.getAppointmentController().selectAppointment(appointment.getId());
    }

    private static Calendar midnight(int days) {
        Calendar cal = Calendar.getInstance();
        // Resetting the fields to 00:00:00 leaves milliseconds untouched, which is why the next
        // line clears them.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Calendar.add carries over month and year boundaries, e.g. -1 on the 1st gives the last
        // day of the previous month.
        cal.add(Calendar.DATE, days);
        return cal;
    }

    private static List<String> rowTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvAppointmentTitle)).getText().toString());
        }
        return titles;
    }

    private static List<String> icons(RecyclerView list) {
        List<String> icons = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.ivBillableStatus);
            // Robolectric's shadow yields the resource id the drawable was made from; its entry
            // name is then cut at the last underscore.
            String name = list.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
            icons.add(name.substring(name.lastIndexOf('_') + 1));
        }
        return icons;
    }

    /** Today's time and earnings digits, then this week's and last week's rows, then the percentage. */
    private String dashboard() {
        View view = section().getView();
        StringBuilder sb = new StringBuilder();
        // In this id list, 0 stands for ":" and -1 for a space; every other id is a digit view
        // whose tvNumberField child holds the digit, giving e.g. "01:55:10 00120".
        for (int id : new int[]{R.id.tvHours1, R.id.tvHours2, 0, R.id.tvMinutes1, R.id.tvMinutes2, 0,
                R.id.tvSeconds1, R.id.tvSeconds2, -1, R.id.tvDigit5, R.id.tvDigit4, R.id.tvDigit3,
                R.id.tvDigit2, R.id.tvDigit1}) {
            sb.append(id == 0 ? ":" : id == -1 ? " " : text(view.findViewById(id), R.id.tvNumberField));
        }
        for (int week : new int[]{R.id.weeklyTrackingThisWeek, R.id.weeklyTrackingLastWeek}) {
            for (int id : new int[]{R.id.tvRowWeekInterval, R.id.tvRowWeekTrackedTime, R.id.tvRowWeekTrackedEarnings}) {
                sb.append(' ').append(text(view.findViewById(week), id));
            }
        }
        View percentage = view.findViewById(R.id.weeklyTrackingLastWeek).findViewById(R.id.tvRowWeekProfitPercentage);
        // Every read also checks that last week's percentage stays hidden.
        assertEquals(View.INVISIBLE, percentage.getVisibility());
        return sb.append(' ').append(text(view.findViewById(R.id.weeklyTrackingThisWeek), R.id.tvRowWeekProfitPercentage)).toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

}
