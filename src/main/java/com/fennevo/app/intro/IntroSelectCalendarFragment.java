/*
 * Lists calendars as single-choice rows that read "calendar (account)", with the app's default
 * calendar always first. Loading starts only when the page is visible and its view exists,
 * whichever of onViewCreated or setUserVisibleHint comes last. It first asks for the calendar
 * permissions, then fills the rows on the main thread and preselects the saved pair, or the
 * default when nothing is saved. When the host reports that the page left view, the account and
 * calendar of the checked row are saved.
 */
package com.fennevo.app.intro;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.calendar.CalendarConstants;
import com.fennevo.app.rx.PermissionSubscriber;
import com.fennevo.app.util.PreferenceEditor;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Page for choosing the calendar that appointments are mirrored into: the device calendars plus
 * the app's own default one, which CalendarHandler creates when it is missing. The choice is
 * saved each time the page leaves view.
 */
public class IntroSelectCalendarFragment extends IntroFragment {

    /**
     * mAccounts and mCalendars are parallel: index i of each describes row i of this list.
     */
    private ListView lvCalendars;
    private final List<String> mAccounts = new ArrayList<>();
    private final List<String> mCalendars = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_select_calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lvCalendars = (ListView) view.findViewById(R.id.lvCalendars);
        lvCalendars.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Handles a page that was already current before its view existed. In that case the
        // earlier setUserVisibleHint call skipped loading because getView() was null.
        if (getUserVisibleHint()) {
            loadCalendars();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs every time the pager shows the page, so the list is rebuilt on each visit and picks
        // up calendars added in the meantime.
        if (isVisibleToUser && getView() != null) {
            loadCalendars();
        }
    }

    private void loadCalendars() {
        // The permission request runs on a new thread, and its answer is delivered on the main
        // thread because showCalendars touches views.
        RxPermissions.getInstance(getContext())
                .request(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new PermissionSubscriber<Boolean>(getContext(),
                        R.string.intro_permission_calendar_title,
                        R.string.intro_permission_calendar_description) {
                    @Override
                    public void onNext(Boolean granted) {
                        super.onNext(granted);
                        // The view may have been destroyed while the permission dialog was open.
                        // lvCalendars would then belong to a dead layout, so nothing is drawn.
                        if (getView() != null) {
                            showCalendars(granted);
                        }
                    }
                });
    }

    private void showCalendars(boolean granted) {
        // Both lists are cleared first, so a reload does not append duplicate rows.
        mAccounts.clear();
        mCalendars.clear();
        // The default pair is added even without permission. When the permission is refused, it is
        // the only row.
        mAccounts.add(CalendarConstants.SAM_ACCOUNT_NAME);
        mCalendars.add(CalendarConstants.SAM_CALENDAR_NAME);

        if (granted) {
            // Columns are requested in the order account, display name, which is why they are read
            // as indexes 0 and 1 below.
            Cursor cursor = getContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String account = cursor.getString(0);
                    String calendar = cursor.getString(1);
                    // The app's own calendar, once created, is already the first row.
                    if (!(CalendarConstants.SAM_ACCOUNT_NAME.equals(account) && CalendarConstants.SAM_CALENDAR_NAME.equals(calendar))) {
                        mAccounts.add(account);
                        mCalendars.add(calendar);
                    }
                }
                cursor.close();
            }
        }

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < mCalendars.size(); i++) {
            // For example, calendar "Home" under account "A" becomes the row "Home (A)".
            rows.add(mCalendars.get(i) + " (" + mAccounts.get(i) + ")");
        }
        lvCalendars.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, rows));

        // Nothing saved means CalendarHandler uses the default calendar, so that row is preselected.
        PreferenceEditor editor = SamApplication.getInstance().getPreferenceEditor();
        String account = editor.loadSelectedAgendaAccount() != null ? editor.loadSelectedAgendaAccount() : CalendarConstants.SAM_ACCOUNT_NAME;
        String calendar = editor.loadSelectedCalendar() != null ? editor.loadSelectedCalendar() : CalendarConstants.SAM_CALENDAR_NAME;
        // Matching on both account and calendar tells apart calendars that share a name under
        // different accounts.
        for (int i = 0; i < mCalendars.size(); i++) {
            if (account.equals(mAccounts.get(i)) && calendar.equals(mCalendars.get(i))) {
                lvCalendars.setItemChecked(i, true);
            }
        }
    }

    /**
     * Before the view exists this returns INVALID_POSITION (-1), which both save methods reject.
     */
    private int getSelectedPosition() {
        return lvCalendars == null ? ListView.INVALID_POSITION : lvCalendars.getCheckedItemPosition();
    }

    /**
     * Without a chosen row the stored account is left unchanged.
     */
    public void saveSelectedAccount() {
        int position = getSelectedPosition();
        // The position is a row index, so it also indexes mAccounts, since the rows were built
        // from these lists in the same order.
        if (position >= 0 && position < mAccounts.size()) {
            SamApplication.getInstance().getPreferenceEditor().saveSelectedAgendaAccount(mAccounts.get(position));
        }
    }

    /**
     * Uses the same checked position as saveSelectedAccount, so the saved calendar and account
     * belong to one row.
     */
    public void saveSelectedCalendar() {
        int position = getSelectedPosition();
        if (position >= 0 && position < mCalendars.size()) {
            SamApplication.getInstance().getPreferenceEditor().saveSelectedCalendar(mCalendars.get(position));
        }
    }

    @Override
    public int getIntroTitle() {
        return R.string.intro_select_calendar_title;
    }

    @Override
    public int getContentDescription() {
        return R.string.intro_select_calendar_description;
    }

    @Override
    public void onIntroFragmentBecameInvisible() {
        super.onIntroFragmentBecameInvisible();
        // Both are saved from the same checked row, and neither is written when no row is checked.
        saveSelectedAccount();
        saveSelectedCalendar();
    }
}
