/*
 * Holds a status's id, layout type, new favourite flag and status type, all as strings fixed by
 * the constructor; the getters are the only way to read them.
 */
package com.zenlemex.status2021.util;

// A status's favourite flag changed
public class NotifyEvent {

    private String id, layoutType, favourite, statusType;

    public NotifyEvent(String id, String layoutType, String favourite, String statusType)
    {
        this.id = id;
        this.layoutType = layoutType;
        this.favourite = favourite;
        this.statusType = statusType;
    }

    public String getId() { return id; }

    public String getLayoutType() { return layoutType; }

    public String getFavourite() { return favourite; }

    public String getStatusType() { return statusType; }
}
