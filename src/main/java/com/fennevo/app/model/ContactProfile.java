/*
 * Holds one device contact's fields as plain strings plus a distance in meters. getAddress folds
 * the postal fields into one line, and hasAddress tests that same line, so both follow the same
 * trimming rules.
 */
package com.fennevo.app.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A device contact as the app sees it. Serializable so lists of profiles can travel in arguments.
 */
public class ContactProfile implements Serializable {

    private String id;
    private String name;
    private String companyName;
    private String companyTitle;
    private String phonenumber;
    private String email;
    private String note;
    private String street;
    private String city;
    private String country;
    private String postcode;
    private String groupId;
    /**
     * Stays 0 until setDistance is called, so a profile whose distance was never set reads as zero
     * meters away.
     */
    private float distance; // meters

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * The company name, else the person's name.
     */
    public String getCompanyDisplayName() {
        // TextUtils.isEmpty treats an empty string like null, so a blank company name also falls
        // back to name.
        return TextUtils.isEmpty(companyName) ? name : companyName;
    }

    public void setCompanyTitle(String companyTitle) {
        this.companyTitle = companyTitle;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    /**
     * The postal parts joined into one line a geocoder can read, e.g. "Main Street 1, 1234 AB,
     * Springfield, Netherlands"; null when there are none.
     */
    public String getAddress() {
        List<String> parts = new ArrayList<>();
        // Parts are taken in street, postcode, city, country order, and blank or whitespace-only
        // ones are dropped. Each line break in a part, with the spaces around it, becomes a comma
        // and space. E.g. street " Kerkstraat 5 " plus a line break plus " Unit 2", postcode null,
        // city "Utrecht" and country "" give "Kerkstraat 5, Unit 2, Utrecht".
        for (String part : new String[]{street, postcode, city, country}) {
            if (part != null && !part.trim().isEmpty()) {
                parts.add(part.trim().replaceAll("\\s*\n\\s*", ", "));
            }
        }
        // Returns null rather than an empty string when no part is left, which is exactly what
        // hasAddress tests.
        return parts.isEmpty() ? null : TextUtils.join(", ", parts);
    }

    /**
     * Builds the whole joined line on each call just to test it.
     */
    public boolean hasAddress() {
        return getAddress() != null;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
