package com.fennevo.app.util;

import com.fennevo.app.model.ContactProfile;

import de.greenrobot.event.EventBus;

/**
 * Registration on the default EventBus that may be repeated safely, and the app's bus events.
 */
public class EventBusUtils {

    public static void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }

    /**
     * A contact picked in the nearby-contacts dialog.
     */
    public static class OnContactProfileSelectedEvent {
        public final ContactProfile profile;

        public OnContactProfileSelectedEvent(ContactProfile profile) {
            this.profile = profile;
        }
    }
}
