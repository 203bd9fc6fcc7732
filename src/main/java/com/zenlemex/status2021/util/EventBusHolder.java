/*
 * Hands out the default EventBus, fetching it on the first call and caching it in a static field.
 */
package com.zenlemex.status2021.util;

import org.greenrobot.eventbus.EventBus;

public class EventBusHolder {
    private static EventBus eventBus;

    public static EventBus getEventBus() {
        if (eventBus == null) {
            eventBus = EventBus.getDefault();
        }

        return eventBus;
    }
}
