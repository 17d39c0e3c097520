/*
 * Holds app-wide constants as public static finals so callers share one spelling: numeric input
 * limits, intent extra and preference key strings, database column names, range thresholds and a
 * loader id.
 */
package com.fennevo.app;

public class Constants {

    public static final String HELP_WEBPAGE_URL = "http://www.tracker.example/help/?device=app";

    /**
     * Each MAX_..._VALUE limit is paired with a decimals count just below it; both are plain ints,
     * so whatever the decimals count means is applied by the code that reads it.
     */
    public static final int MAX_CALL_OUT_CHARGE_VALUE = 999;

    public static final int MAX_CALL_OUT_DECIMALS_VALUE = 3;

    public static final int MAX_HOURLY_RATE_VALUE = 9999;

    public static final int MAX_HOURLY_RATE_VALUE_DECIMALS = 3;

    public static final String SHARED_PREF_FILE_NAME = "prefs_l_&_K_name";

    public static final String KEY_SERIALIZABLE_PICK_CONTACT = "_key_pick_serializable_contact";

    public static final String KEY_INTENT_CONTACT_ID = "_key_contact_id";

    public static final String KEY_INTENT_APPOINTMENT_DETAIL_ID = "_key_appointment_detail_id";

    public static final String KEY_INTENT_NOTIFICATION_LATITUDE = "_key_notification_latitude";

    public static final String KEY_INTENT_NOTIFICATION_LONGITUDE = "_key_notification_longitude";

    public static final String KEY_INTENT_NOTIFICATION_DISTANCE = "_key_notification_distance";

    public static final String KEY_INTENT_NOTIFICATION_ASSIGN = "_key_notification_assign";

    public static final String KEY_INTENT_NOTIFICATION_CANCEL = "_key_notification_cancel";

    public static final String KEY_INTENT_NOTIFICATION_ALWAYS_IGNORE = "_key_notification_always_ignore";

    public static final String KEY_STOP_SERVICE = "_key_stop_service";

    public static final String KEY_STOP_SERVICE_AND_SAVE_APPOINTMENT = "_key_stop_service_and_save_appointment";

    /**
     * Same string as KEY_INTENT_CONTACT_ID, so if both keys are used in one bundle or preferences
     * file they address the same entry.
     */
    public static final String KEY_CONTACT_ID = "_key_contact_id";

    public static final String KEY_CONTACT_DISPLAY_NAME = "_key_contact_display_name";

    public static final String KEY_INTENT_PARCELABLE_CONTACT_LIST = "_key_parcelable_contact_list";

    public static final String KEY_INTENT_NOTIFICATION_CONNECTION = "_key_intent_notification_connection";

    public static final int EVENT_ORIGINAL_ID = 55;

    /**
     * These three ranges have no unit stated here; IGNORE_LOCATION_RANGE is a float while the
     * other two are ints, so comparisons against it use float arithmetic.
     */
    public static final int AUTO_ASSIGN_CONTACT_RANGE = 300;

    public static final int CONTACT_SEARCH_RANGE = 1000;

    public static final float IGNORE_LOCATION_RANGE = 100;

    public static final String COLUMN_LATITUDE = "latitude";

    public static final String COLUMN_LONGITUDE = "longitude";

    /**
     * If these key strings name stored preference entries, changing their text makes values saved
     * under the old text unreachable.
     */
    public static final String KEY_TRACKING_START_TIME = "key_tracking_start_time";

    public static final String KEY_TRACKING_END_TIME = "key_tracking_end_time";

    public static final String KEY_IGNORE_NEXT_CONNECT = "key_ignore_next_connect";

    public static final String KEY_IS_TRACKING_SET = "key_tracking_is_set";

    public static final String KEY_ROUNDING_MODE = "key_rounding_option";

    public static final String KEY_ROUNDING_TO_MINUTES = "key_rounding_to_minutes";

    public static final String KEY_FIRST_TIME = "key_first_time";

    /**
     * Loader ids only have to be unique within one LoaderManager; this is the only loader id
     * defined here.
     */
    public static final int LOADER_CONTACT_SYNC = 1;
}
