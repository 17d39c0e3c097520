package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps Android SDK's UiSettings: keeps whether scroll gestures are on.
 */
public final class UiSettings {

    private boolean mScrollGesturesEnabled = true;

    public void setScrollGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return mScrollGesturesEnabled;
    }
}
