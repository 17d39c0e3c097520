package com.fennevo.app.host;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host stand-in (tests only) for the device's contacts and calendar providers: an in-memory SQLite
 * provider that stores whatever rows are inserted under a URI path and answers query / update /
 * delete with the given projection, selection, arguments and sort order. Register it with
 * {@link #register()}; insert test data through the ContentResolver with the platform's URIs and
 * column names (e.g. Contacts.CONTENT_URI with DISPLAY_NAME, Data.CONTENT_URI with CONTACT_ID,
 * MIMETYPE and the kind's columns, Groups.CONTENT_URI with TITLE).
 * <ul>
 * <li>Table = the path without a trailing number, '/' as '_' (calendars, events, groups,
 * profile_data, ...); a trailing number is the row's _id; query parameters are ignored.</li>
 * <li>Columns are made on demand: from the inserted values (typed by value) and, at query time,
 * for any column a projection or selection names that does not exist yet (stays null).</li>
 * <li>data/phones, data/emails, data/postals: the data table with that kind's MIMETYPE (set on
 * insert, filtered on read). Data rows read DISPLAY_NAME from their contact (CONTACT_ID).</li>
 * <li>contacts: HAS_PHONE_NUMBER is 1 when the contact has a phone data row.</li>
 * <li>groups_summary: the groups table with SUMMARY_COUNT = contacts having a group membership
 * data row whose GROUP_ROW_ID (data1) is the group's _id.</li>
 * <li>.../filter/&lt;text&gt; (e.g. Contacts.CONTENT_FILTER_URI): rows whose DISPLAY_NAME
 * contains the text (LIKE %text%).</li>
 * </ul>
 * Computed columns (has_phone_number, summ_count, display_name on data) are not stored. As on a
 * phone, reading contacts without READ_CONTACTS throws a SecurityException.
 */
public class HostContentProvider extends ContentProvider {

    private static final Pattern MISSING = Pattern.compile("no such (table|column): ([\\w.]+)");
    private static final String KEY = "_id INTEGER PRIMARY KEY AUTOINCREMENT";
    private static final String DATA = KEY + ", contact_id INTEGER, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT";

    private SQLiteDatabase mDb;

    /** Registers a fresh provider for ContactsContract.AUTHORITY and one for CalendarContract.AUTHORITY. */
    public static void register() {
        Robolectric.setupContentProvider(HostContentProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(HostContentProvider.class, CalendarContract.AUTHORITY);
    }

    private static class Target {
        String table;
        String from;
        String computed;
        String mimetype;
        List<String> fromArgs = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        List<String> args = new ArrayList<>();

        void where(String condition, String arg) {
            conditions.add(condition);
            args.add(arg);
        }
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (" + KEY + ", display_name TEXT, lookup TEXT)");
        mDb.execSQL("CREATE TABLE data (" + DATA + ")");
        mDb.execSQL("CREATE TABLE profile_data (" + DATA + ")");
        mDb.execSQL("CREATE TABLE groups (" + KEY + ", title TEXT)");
        return true;
    }

    private Target target(Uri uri) {
        Target t = new Target();
        List<String> path = new ArrayList<>(uri.getPathSegments());
        int filter = path.indexOf("filter");
        if (filter >= 0) {
            t.where("display_name LIKE ?", "%" + (filter + 1 < path.size() ? path.get(filter + 1) : "") + "%");
            path = path.subList(0, filter);
        } else if (!path.isEmpty() && TextUtils.isDigitsOnly(path.get(path.size() - 1))) {
            t.where("_id = ?", path.remove(path.size() - 1));
        }
        String key = TextUtils.join("/", path);
        if (key.equals("data/phones")) t.mimetype = CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        if (key.equals("data/emails")) t.mimetype = CommonDataKinds.Email.CONTENT_ITEM_TYPE;
        if (key.equals("data/postals")) t.mimetype = CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
        if (t.mimetype != null) {
            t.where("mimetype = ?", t.mimetype);
            key = "data";
        }
        t.table = key.isEmpty() ? "root" : key.replace('/', '_');
        t.from = "\"" + t.table + "\"";
        if (key.equals("data")) {
            t.from = "(SELECT d.*, c.display_name AS display_name FROM data d LEFT JOIN contacts c ON c._id = d.contact_id)";
            t.computed = "display_name";
        } else if (key.equals("contacts")) {
            t.from = "(SELECT c.*, EXISTS (SELECT 1 FROM data d WHERE d.contact_id = c._id AND d.mimetype = ?) AS has_phone_number FROM contacts c)";
            t.fromArgs.add(CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            t.computed = "has_phone_number";
        } else if (key.equals("groups_summary")) {
            t.table = "groups";
            t.from = "(SELECT g.*, (SELECT COUNT(DISTINCT d.contact_id) FROM data d WHERE d.mimetype = ? AND d.data1 = g._id) AS summ_count FROM groups g)";
            t.fromArgs.add(CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
            t.computed = "summ_count";
        }
        mDb.execSQL("CREATE TABLE IF NOT EXISTS \"" + t.table + "\" (" + KEY + ")");
        return t;
    }

    private static String where(Target t, String selection) {
        List<String> conditions = new ArrayList<>(t.conditions);
        if (!TextUtils.isEmpty(selection)) conditions.add("(" + selection + ")");
        return conditions.isEmpty() ? null : TextUtils.join(" AND ", conditions);
    }

    private static String[] args(List<String> first, String[] rest) {
        List<String> all = new ArrayList<>(first);
        if (rest != null) all.addAll(Arrays.asList(rest));
        return all.toArray(new String[0]);
    }

    /** Adds the columns the values name that the table lacks, typed by the value. */
    private void addColumns(Target t, ContentValues values) {
        if (t.computed != null) values.remove(t.computed);
        Set<String> columns = new HashSet<>();
        Cursor info = mDb.rawQuery("PRAGMA table_info(\"" + t.table + "\")", null);
        while (info.moveToNext()) columns.add(info.getString(1).toLowerCase(Locale.ROOT));
        info.close();
        for (String key : values.keySet()) {
            if (columns.contains(key.toLowerCase(Locale.ROOT))) continue;
            Object value = values.get(key);
            String type = value instanceof Double || value instanceof Float ? "REAL"
                    : value instanceof Number || value instanceof Boolean ? "INTEGER"
                    : value instanceof byte[] ? "BLOB" : "TEXT";
            mDb.execSQL("ALTER TABLE \"" + t.table + "\" ADD COLUMN \"" + key + "\" " + type);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (ContactsContract.AUTHORITY.equals(uri.getAuthority()) && getContext().checkCallingOrSelfPermission(
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading contacts requires READ_CONTACTS");
        }
        Target t = target(uri);
        String where = where(t, selection);
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + t.from
                + (where == null ? "" : " WHERE " + where)
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        String[] args = args(t.fromArgs, args(t.args, selectionArgs));
        for (int attempt = 0; ; attempt++) {
            try {
                Cursor cursor = mDb.rawQuery(sql, args);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            } catch (SQLiteException e) {
                // A table or column the test never inserted: make it (empty / null) and run again.
                Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
                if (attempt > 50 || !m.find()) throw e;
                String name = m.group(2).substring(m.group(2).lastIndexOf('.') + 1);
                mDb.execSQL(m.group(1).equals("table")
                        ? "CREATE TABLE IF NOT EXISTS \"" + name + "\" (" + KEY + ")"
                        : "ALTER TABLE \"" + t.table + "\" ADD COLUMN \"" + name + "\" NUMERIC");
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        if (t.mimetype != null && !row.containsKey("mimetype")) row.put("mimetype", t.mimetype);
        addColumns(t, row);
        long id = mDb.insertOrThrow("\"" + t.table + "\"", "_id", row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        ContentValues row = new ContentValues(values);
        addColumns(t, row);
        int count = row.size() == 0 ? 0 : mDb.update("\"" + t.table + "\"", row, where(t, selection), args(t.args, selectionArgs));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = mDb.delete("\"" + t.table + "\"", where(t, selection), args(t.args, selectionArgs));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
