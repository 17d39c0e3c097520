/*
 * Persists one appointment as a row of the appointment table through ORMLite annotations, and
 * exposes the column names as constants so that raw Cursor queries can read the same columns by
 * name. It keeps begin and end timestamps, a rounded duration in milliseconds that is stored on
 * its own, an address from the contact and one from GPS, coordinates, rates, and a billable state
 * stored as an enum ordinal. An attached ContactProfile is held only in memory, and
 * setContactProfile copies its id, company name and address into the persisted fields. Several
 * getters derive values: the preferred address, the round-trip distance, the unscaled per-distance
 * charge and a formatted duration.
 */
package com.fennevo.app.model;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

@DatabaseTable(tableName = Appointment.TABLE_NAME)
public class Appointment {
  public static final String TABLE_NAME = "appointment";
  public static final String CALENDAR_EVENT_ID = "calendar_event_id";
  public static final String COMPANY_NAME = "company_name";
  public static final String CONTACT_ID = "contact_id";
  public static final String BEGIN_TIME = "begin_time";
  public static final String END_TIME = "end_time";
  public static final String ELAPSED_ROUNDED_TIME = "elapsed_rounded_time";
  public static final String ADDRESS_GPS = "address_gps";
  public static final String ADDRESS_CONTACT = "address_contact";
  public static final String LOCATION_LATITUDE = "location_latitude";
  public static final String LOCATION_LONGITUDE = "location_longitude";
  public static final String HOURLY_RATE = "hourly_rate";
  public static final String CALLOUT_CHARGE_PER_DISTANCE_UNIT = "charge_per_distance_unit";
  public static final String BILLABLE_STATUS = "billable_status";
  public static final String DESCRIPTION = "description";
  public static final String DISTANCE = "distance";

  /**
   * Stored in billableStatus by ordinal (UNBILLABLE 0, BILLABLE 1, BILLED 2), so reordering or
   * inserting constants changes the meaning of rows already saved.
   */
  public enum BillableEnum {
    UNBILLABLE,
    BILLABLE,
    BILLED
  }

  /**
   * ORMLite fills this on insert because generatedId is set, and the column uses the standard
   * BaseColumns._ID name.
   */
  @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
  private long _id;
  @DatabaseField(columnName = CALENDAR_EVENT_ID)
  private long calendarEventId;
  @DatabaseField(columnName = COMPANY_NAME)
  private String companyName;
  @DatabaseField(columnName = BEGIN_TIME)
  private long beginTime;
  @DatabaseField(columnName = END_TIME)
  private long endTime;
  /**
   * Kept as its own column rather than computed from beginTime and endTime; getDisplayDuration
   * formats this value, not the raw difference.
   */
  @DatabaseField(columnName = ELAPSED_ROUNDED_TIME)
  private long elapsedRoundedTime;
  @DatabaseField(columnName = ADDRESS_GPS)
  private String addressGps;
  @DatabaseField(columnName = ADDRESS_CONTACT)
  private String addressContact;
  @DatabaseField(columnName = CONTACT_ID)
  private String contactId;
  @DatabaseField(columnName = LOCATION_LATITUDE)
  private double latitude;
  @DatabaseField(columnName = LOCATION_LONGITUDE)
  private double longitude;
  @DatabaseField(columnName = HOURLY_RATE)
  private double hourlyRate;
  /**
   * Holds the charge multiplied by 100; the getter and setter do the scaling, so the raw column
   * value is 100 times what callers see.
   */
  @DatabaseField(columnName = CALLOUT_CHARGE_PER_DISTANCE_UNIT)
  private double chargePerDistanceUnit;
  @DatabaseField(columnName = DESCRIPTION)
  private String description;
  @DatabaseField(columnName = BILLABLE_STATUS)
  private int billableStatus;
  @DatabaseField(columnName = DISTANCE)
  private float distance; // radius distance: to - from -> result * 2

  private ContactProfile mContactProfile; // not saved to db

  public Appointment() {
  }

  /**
   * This constructor may be used when querying the Appointment table
   */
  public Appointment(Cursor c) {
    // Columns are looked up by name, so the cursor's projection must include each one; fields not
    // read here, such as the id, addresses and coordinates, keep their Java defaults.
    companyName = c.getString(c.getColumnIndex(COMPANY_NAME));
    description = c.getString(c.getColumnIndex(DESCRIPTION));
    beginTime = c.getLong(c.getColumnIndex(BEGIN_TIME));
    endTime = c.getLong(c.getColumnIndex(END_TIME));
    distance = c.getFloat(c.getColumnIndex(DISTANCE));
    hourlyRate = c.getDouble(c.getColumnIndex(HOURLY_RATE));
    chargePerDistanceUnit = c.getDouble(c.getColumnIndex(CALLOUT_CHARGE_PER_DISTANCE_UNIT));
    billableStatus = c.getInt(c.getColumnIndex(BILLABLE_STATUS));
    elapsedRoundedTime = c.getLong(c.getColumnIndex(ELAPSED_ROUNDED_TIME));

    // Resolves the in-memory profile through the application-wide controller only when a contact
    // id is known.
    if (mContactProfile == null && contactId != null) {
      mContactProfile = SamApplication.getInstance().getContactProfileController().getProfile(contactId);
    }
  }

  public long getId() {
    return _id;
  }

  public long getCalendarEventId() {
    return calendarEventId;
  }

  public void setCalendarEventId(long calendarEventId) {
    this.calendarEventId = calendarEventId;
  }

  public String getCompanyName() {
    return companyName;
  }

  /**
   * Treats both null and the empty string as no company name.
   */
  public boolean hasCompanyName() {
    return !TextUtils.isEmpty(companyName);
  }

  /**
   * Tests only the in-memory profile, so a stored contactId without a loaded profile still reports
   * false.
   */
  public boolean hasContactAssigned() {
    return mContactProfile != null;
  }

  public ContactProfile getContactProfile() {
    return mContactProfile;
  }

  /**
   * Keeps the persisted contact fields in step with the profile; passing null clears all three,
   * after which getAddress falls back to the GPS address.
   */
  public void setContactProfile(ContactProfile contactProfile) {
    mContactProfile = contactProfile;

    if (mContactProfile != null) {
      setContactId(mContactProfile.getId());
      setCompanyName(mContactProfile.getCompanyDisplayName());
      setAddressContact(mContactProfile.getAddress());
    } else {
      setContactId(null);
      setCompanyName(null);
      setAddressContact(null);
    }
  }

  public void setCompanyName(String companyName) {
    this.companyName = companyName;
  }

  public long getBeginTime() {
    return beginTime;
  }

  public void setBeginTime(long beginTime) {
    this.beginTime = beginTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  /**
   * @return time in milliseconds
   */
  public long getElapsedRoundedTime() {
    return elapsedRoundedTime;
  }

  /**
   * @param elapsedRoundedTime time in milliseconds
   */
  public void setElapsedRoundedTime(long elapsedRoundedTime) {
    this.elapsedRoundedTime = elapsedRoundedTime;
  }

  public String getContactId() {
    return contactId;
  }

  public void setContactId(String contactId) {
    this.contactId = contactId;
  }

  /**
   * This is the raw difference of the stored timestamps, not the rounded value, and it is negative
   * while endTime is below beginTime.
   */
  public long getElapsedRealTime() {
    return (endTime - beginTime);
  }

  /**
   * Prefers the contact's address over the GPS one; empty strings count as absent, and null is
   * returned when neither has text.
   */
  public String getAddress() {
    if (!TextUtils.isEmpty(addressContact)) {
      return addressContact;
    }

    if (!TextUtils.isEmpty(addressGps)) {
      return addressGps;
    }
    return null;
  }

  public String getAddressGps() {
    return addressGps;
  }

  public String getAddressContact() {
    return addressContact;
  }

  public void setAddressGps(String addressGps) {
    this.addressGps = addressGps;
  }

  public void setAddressGps(Address address) {
    // A null Address leaves the previous addressGps unchanged.
    if (address != null) {
      StringBuilder sb = new StringBuilder();
      // Android returns -1 when the Address has no lines, so the loop then runs zero times and an
      // empty string is stored.
      int max = address.getMaxAddressLineIndex();

      // max is the index of the last line, so it is included
      for (int i = 0; i <= max; i++) {
        String addressStr = address.getAddressLine(i);
        // Every line is followed by a space, so the lines "A" and "B" give "A B " with a trailing
        // space.
        sb.append(addressStr).append(" ");
      }

      this.addressGps = sb.toString();
    }
  }

  public void setAddressContact(String addressContact) {
    this.addressContact = addressContact;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public float getDistance() {
    return distance;
  }

  /**
   * Distance to and back multiplied by 2
   * @return Double the distance. distance * 2
   */
  public float getInvoiceDistance() {
    // For example, a stored distance of 12.5 yields 25.0.
    return (distance * 2);
  }

  public void setDistance(float distance) {
    this.distance = distance;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getBillableStatus() {
    return billableStatus;
  }

  public void setBillableStatus(int status) {
    this.billableStatus = status;
  }

  public void setBillableStatus(BillableEnum status) {
    // Stores the ordinal, so BILLED becomes 2.
    billableStatus = status.ordinal();
  }

  public String getBillableStatusDisplayString(Context context) {
    return context.getString(getBillableStatusDisplayResId());
  }

  /**
   * Compares against ordinals because the field is an int; any value outside 0 to 2 returns 0
   * instead of a string resource id.
   */
  public int getBillableStatusDisplayResId() {
    if (billableStatus == BillableEnum.UNBILLABLE.ordinal()) {
      return R.string.billable_status_unbillable;
    } else if (billableStatus == BillableEnum.BILLABLE.ordinal()) {
      return R.string.billable_status_billable;
    } else if (billableStatus == BillableEnum.BILLED.ordinal()) {
      return R.string.billable_status_billed;
    }

    return 0;
  }

  public double getHourlyRate() {
    return hourlyRate;
  }

  public void setHourlyRate(double hourlyRate) {
    this.hourlyRate = hourlyRate;
  }

  public double getChargePerDistanceUnit() {
    // Undoes the setter's scaling: a stored 45.0 returns 0.45.
    return chargePerDistanceUnit / 100.0;
  }

  public void setChargePerDistanceUnit(double chargePerDistanceUnit) {
    // Scales by 100 before storing, so 0.45 is kept as 45.0.
    this.chargePerDistanceUnit = chargePerDistanceUnit * 100.0;
  }

  public String getDisplayDuration() {
    // Splits the rounded milliseconds into whole hours plus the remaining minutes and seconds;
    // 5,025,000 ms gives "1h 23m:45s". Hours are not capped at 24.
    long hours = TimeUnit.MILLISECONDS.toHours(getElapsedRoundedTime());
    long minutes = TimeUnit.MILLISECONDS.toMinutes(getElapsedRoundedTime()) % 60;
    long seconds = TimeUnit.MILLISECONDS.toSeconds(getElapsedRoundedTime()) % 60;
    return String.format(Locale.getDefault(), "%dh %dm:%ds", hours, minutes, seconds);
  }

  public LatLng getLatLng() {
    return new LatLng(getLatitude(), getLongitude());
  }

  public boolean hasLocation() {
    // Treats 0.0 as unset, so a point on the equator or the prime meridian also counts as having
    // no location.
    return getLatitude() != 0.0 && getLongitude() != 0.0;
  }
}
