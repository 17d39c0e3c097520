package io.fabric.sdk.android;

import android.content.Context;

import timber.log.Timber;

/**
 * Stand-in for the Fabric SDK, which no registry here serves: with() starts no service and only
 * logs which kits it was handed.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Timber.i("Fabric kit %s started (stand-in, reports to the log only)",
                    kit.getClass().getSimpleName());
        }
    }
}
