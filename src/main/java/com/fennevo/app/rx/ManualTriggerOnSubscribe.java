/*
 * Creates an Observable source that emits a null item each time trigger is called, delivered only
 * to the most recent subscriber and only while it is still subscribed.
 */
package com.fennevo.app.rx;

import rx.Observable;
import rx.Subscriber;

public class ManualTriggerOnSubscribe implements Observable.OnSubscribe<Void> {

    private Subscriber<? super Void> mSubscriber;

    @Override
    public void call(Subscriber<? super Void> subscriber) {
        // Only the latest subscriber is kept. Triggers that come before any subscription are
        // dropped.
        mSubscriber = subscriber;
    }

    public void trigger() {
        if (mSubscriber != null) {
            if (!mSubscriber.isUnsubscribed()) {
                mSubscriber.onNext(null);
            }
        }
    }
}
