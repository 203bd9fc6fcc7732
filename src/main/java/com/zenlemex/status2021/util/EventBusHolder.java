package com.zenlemex.status2021.util;

import org.greenrobot.eventbus.c_2;

public class EventBusHolder {
    private static c_2 eventBus;

    public static c_2 getEventBus() {
        if (eventBus == null) {
            eventBus = c_2.c();
        }

        return eventBus;
    }
}
