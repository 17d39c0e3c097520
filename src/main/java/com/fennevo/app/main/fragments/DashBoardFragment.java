/*
 * Shows tracked time and earnings for today, for this week and for last week by running three
 * cursor loaders over the same appointments URI, each with its own time window. onCreateView finds
 * the target views, onActivityCreated starts the loaders, onCreateLoader builds each query, and
 * onLoadFinished sums the cursor with Invoice and routes the result by loader id. The two weekly
 * totals are kept in fields, so whichever weekly loader finishes second can fill in this week's
 * profit percentage against last week.
 */
package com.fennevo.app.main.fragments;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennevo.app.R;
import com.fennevo.app.controllers.CurrencyManager;
import com.fennevo.app.controllers.Invoice;
import com.fennevo.app.database.RegistrationProvider;
import com.fennevo.app.util.MoneyFormattingUtil;
import com.fennevo.app.util.TimeFormattingUtil;
import com.fennevo.app.view.DashboardTrackedEarningsView;
import com.fennevo.app.view.DashboardTrackedTimeView;
import com.fennevo.app.view.DashboardWeeklyTrackingView;

public class DashBoardFragment extends Fragment implements
    LoaderManager.LoaderCallbacks<Cursor> {

    // Loader IDs are unique in Fragment context not in Activity
    private static final int LOADER_DASHBOARD_TODAY_ID = 101;
    /**
     * Each id picks the time window in onCreateLoader and the target views in onLoadFinished.
     */
    private static final int LOADER_DASHBOARD_THIS_WEEK = 102;
    private static final int LOADER_DASHBOARD_LAST_WEEK = 103;

    private DashboardTrackedTimeView dashBoardTrackedTimeView;
    private DashboardTrackedEarningsView dashboardTrackedEarningsView;
    private DashboardWeeklyTrackingView weeklyTrackingThisWeekView;
    private DashboardWeeklyTrackingView weeklyTrackingLastWeekView;

    /**
     * Latest weekly totals, kept across callbacks because the two weekly loaders finish
     * separately; 0 stands both for "not loaded yet" and for "nothing earned".
     */
    private double lastWeekEarnings;
    private double thisWeekEarnings;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        dashBoardTrackedTimeView = (DashboardTrackedTimeView) view.findViewById(R.id.dashBoardTrackedTimeView);
        dashboardTrackedEarningsView = (DashboardTrackedEarningsView) view.findViewById(R.id.dashBoardTrackedEarningsView);

        weeklyTrackingThisWeekView = (DashboardWeeklyTrackingView) view.findViewById(R.id.weeklyTrackingThisWeek);
        weeklyTrackingLastWeekView = (DashboardWeeklyTrackingView) view.findViewById(R.id.weeklyTrackingLastWeek);

        weeklyTrackingThisWeekView.setTvRowWeekDescription(getString(R.string.dashboard_this_week));
        weeklyTrackingLastWeekView.setTvRowWeekDescription(getString(R.string.dashboard_last_week));

        // Only the this-week row is given a percentage in onLoadFinished, so the field is turned
        // off on the last-week row.
        weeklyTrackingLastWeekView.disableProfitPercentage();

        if (getActivity() != null) {
            getActivity().setTitle(R.string.title_dashboard);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here, before any loader result arrives, so the earnings view shows the symbol from
        // its first display.
        String currencySymbol = CurrencyManager.getInstance().getSymbol();
        dashboardTrackedEarningsView.setCurrencySymbol(currencySymbol);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists with the same id and hands its last
        // cursor back to onLoadFinished, so returning to this screen does not query again.
        getLoaderManager().initLoader(LOADER_DASHBOARD_TODAY_ID, null, this);
        getLoaderManager().initLoader(LOADER_DASHBOARD_THIS_WEEK, null, this);
        getLoaderManager().initLoader(LOADER_DASHBOARD_LAST_WEEK, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader;

        String startTime = null;
        String endTime = null;

        String selection;
        String[] selectionArgs;

        // Filter Tracked Appointments
        selection = "begin_time >= ? AND end_time <= ? AND end_time > 0";

        switch (id) {

            case LOADER_DASHBOARD_TODAY_ID:
                // To display all Tracked Appointments for TODAY
                startTime = String.valueOf(TimeFormattingUtil.getStartOfDay());
                endTime = String.valueOf(TimeFormattingUtil.getEndOfDay());
                break;

            case LOADER_DASHBOARD_THIS_WEEK:
                // To display all Tracked Appointments for THIS WEEK
                startTime = String.valueOf(TimeFormattingUtil.getMondayThisWeek());
                // This week runs from Monday to the end of today, not to Sunday, so it covers only
                // the days so far.
                endTime = String.valueOf(TimeFormattingUtil.getEndOfDay());
                break;

            case LOADER_DASHBOARD_LAST_WEEK:
                // To display all Tracked Appointments for LAST WEEK
                startTime = String.valueOf(TimeFormattingUtil.getMondayLastWeek());
                endTime = String.valueOf(TimeFormattingUtil.getSundayLastWeek());
                break;
        }

        // The order matches the placeholders: start binds begin_time >= and end binds end_time <=,
        // so an appointment counts only if it lies fully inside the window; one starting Sunday
        // last week and ending Monday this week is counted in neither week.
        selectionArgs = new String[]{startTime, endTime};

        cursorLoader = new CursorLoader(
                getActivity(),
                RegistrationProvider.URI_USER_APPOINTMENTS,
                null,
                selection,
                selectionArgs,
                null);

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The same Invoice summary is used for all three loaders; only the target views differ.
        // A loader hands the same, already read cursor again when the dashboard comes back from
        // the back stack, so reading starts before the first row.
        data.moveToPosition(-1);
        Invoice invoice = new Invoice(data);

        switch (loader.getId()) {

            case LOADER_DASHBOARD_TODAY_ID:
                dashBoardTrackedTimeView.displayTrackedTime(invoice.getDuration());
                // Today's views take the raw duration and total, while the weekly rows below are
                // given strings formatted here.
                dashboardTrackedEarningsView.displayEarningsToday(invoice.getTotal());
                break;

            case LOADER_DASHBOARD_THIS_WEEK:

                String trackedTimeThisWeek;
                String trackedEarningsThisWeek;

                trackedTimeThisWeek = TimeFormattingUtil.formatTimeMilliseconds(invoice.getDuration());
                trackedEarningsThisWeek = MoneyFormattingUtil.formatCurrency(invoice.getTotal());

                weeklyTrackingThisWeekView.setTvRowWeekTrackedTime(trackedTimeThisWeek);
                weeklyTrackingThisWeekView.setTvRowWeekTrackedEarnings(trackedEarningsThisWeek);
                weeklyTrackingThisWeekView.setTvRowWeekInterval(
                        TimeFormattingUtil.formatDayAndMonth(TimeFormattingUtil.getMondayThisWeek())
                                + " - " +
                                TimeFormattingUtil.formatDayAndMonth(TimeFormattingUtil.getEndOfDay()));

                // Stored for the profit check below, which may run in a later callback.
                thisWeekEarnings = invoice.getTotal();

                break;

            case LOADER_DASHBOARD_LAST_WEEK:

                String trackedTimeLastWeek;
                String trackedEarningsLastWeek;

                trackedTimeLastWeek = TimeFormattingUtil.formatTimeMilliseconds(invoice.getDuration());
                trackedEarningsLastWeek = MoneyFormattingUtil.formatCurrency(invoice.getTotal());

                weeklyTrackingLastWeekView.setTvRowWeekTrackedTime(trackedTimeLastWeek);
                weeklyTrackingLastWeekView.setTvRowWeekTrackedEarnings(trackedEarningsLastWeek);
                weeklyTrackingLastWeekView.setTvRowWeekInterval(
                        TimeFormattingUtil.formatDayAndMonth(TimeFormattingUtil.getMondayLastWeek())
                                + " - " +
                                TimeFormattingUtil.formatDayAndMonth(TimeFormattingUtil.getSundayLastWeek()));

                lastWeekEarnings = invoice.getTotal();

                break;
        }

        // The loaders can finish in any order. If this week finishes first, lastWeekEarnings is
        // still 0 and nothing is set; when last week then finishes, both are nonzero and the
        // percentage is computed. It is also recomputed with the same values whenever the today
        // loader finishes after both weeks.
        if (lastWeekEarnings != 0 && thisWeekEarnings != 0) {

            weeklyTrackingThisWeekView.setTvRowWeekProfitPercentage(
                    Invoice.calculateProfit(thisWeekEarnings, lastWeekEarnings));
        }
    }

    /**
     * Nothing is released here; the views keep the last values shown.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
