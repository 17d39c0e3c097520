package com.crashlytics.android.core;

/**
 * Stand-in for the Crashlytics core settings, which no registry here serves: it only keeps the
 * disabled flag it is built with.
 */
public class CrashlyticsCore {

    private final boolean mDisabled;

    private CrashlyticsCore(boolean disabled) {
        mDisabled = disabled;
    }

    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(boolean disabled) {
            mDisabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
