/*
 * Consumes permission results from an RxJava stream. For each false result it shows an alert with
 * a fixed title and message, and it logs errors through Timber.
 */
package com.fennevo.app.rx;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import rx.Subscriber;

import timber.log.Timber;

public class PermissionSubscriber<T extends Boolean> extends Subscriber<T> {

    private Context mContext;
    private CharSequence mTitle;
    private CharSequence mMessage;

    public PermissionSubscriber(Context context, CharSequence title, CharSequence message) {
        this.mContext = context;
        this.mTitle = title;
        this.mMessage = message;
    }

    public PermissionSubscriber(Context context, int titleResId, int messageResId) {
        // Resource ids are resolved at once with this context, before any result arrives.
        this(context, context.getText(titleResId), context.getText(messageResId));
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable throwable) {
        Timber.e(throwable, throwable.getMessage());
    }

    @Override
    public void onNext(T hasPermission) {
        // A true result shows nothing. Each false result opens a new dialog whose OK button only
        // closes it.
        if (!hasPermission) {
            new AlertDialog.Builder(mContext)
                    .setTitle(mTitle)
                    .setMessage(mMessage)
                    .setPositiveButton(mContext.getString(android.R.string.ok), null)
                    .show();
        }
    }
}
