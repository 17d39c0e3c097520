package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

import timber.log.Timber;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which no registry here serves: it reports
 * nothing to a service and writes each logged exception to the log instead.
 */
public class Crashlytics extends Kit {

    private final CrashlyticsCore mCore;

    private Crashlytics(CrashlyticsCore core) {
        mCore = core;
    }

    public static void logException(Throwable throwable) {
        Timber.e(throwable, "Crashlytics.logException");
    }

    public static class Builder {
        private CrashlyticsCore mCore;

        public Builder core(CrashlyticsCore core) {
            mCore = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(mCore);
        }
    }
}
