/*
 * Provides a base RxJava subscriber whose onError reports failures to Crashlytics. Subclasses
 * override the callbacks they need.
 */
package com.fennevo.app.rx;

import com.crashlytics.android.Crashlytics;

import rx.Subscriber;

public class DefaultSubscriber<T> extends Subscriber<T> {

    private final StackTraceElement[] trace;

    public DefaultSubscriber() {
        // The stack is captured when the subscriber is constructed. The report then points to the
        // code that subscribed, not to the thread where the error surfaced.
        trace = new Throwable().getStackTrace();
    }

    @Override
    public void onCompleted() {
        // Nothing by default
    }

    @Override
    public void onError(Throwable e) {
        TracedException tracedException = new TracedException(e, trace);
        Crashlytics.logException(tracedException);
    }

    @Override
    public void onNext(T t) {
        // Nothing by default
    }

    private static class TracedException extends RuntimeException {

        public TracedException(Throwable throwable, StackTraceElement[] trace) {
            super("RxJava subscriber", throwable);
            // The captured trace replaces this wrapper's own trace, and the original error is kept
            // as its cause.
            setStackTrace(trace);
        }
    }
}
