package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * Small working replacement for the RxPermissions library, which no registry here serves: it
 * answers whether every permission asked for is granted, and asks for the missing ones through
 * ActivityCompat when its context is an activity.
 */
public class RxPermissions {

    private static final int REQUEST_CODE = 42;

    private final Context mContext;

    private RxPermissions(Context context) {
        mContext = context;
    }

    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.just(null).compose(ensure(permissions));
    }

    public Observable.Transformer<Object, Boolean> ensure(final String... permissions) {
        return new Observable.Transformer<Object, Boolean>() {
            @Override
            public Observable<Boolean> call(Observable<Object> trigger) {
                return trigger.map(new Func1<Object, Boolean>() {
                    @Override
                    public Boolean call(Object ignored) {
                        return requestMissing(permissions);
                    }
                });
            }
        };
    }

    private boolean requestMissing(String... permissions) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty() && mContext instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) mContext,
                    missing.toArray(new String[missing.size()]), REQUEST_CODE);
        }
        // This emits at once whether every permission was already granted, so a permission the
        // user grants in the dialog still gives false. The library instead waits for the user's
        // answer.
        return missing.isEmpty();
    }
}
