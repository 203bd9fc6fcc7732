/*
 * Holds one status's id, action, type, view count, like count and liked flag, all as strings. The
 * constructor sets them once, there are no setters, and the getters only read them back.
 */
package com.zenlemex.status2021.util;

public class StatusUpdateEvent {

    /**
     * The counts and the liked flag are kept as text, so callers compare or parse them as strings.
     */
    private String id, action, statusType, viewCount, likeCount, liked;

    public StatusUpdateEvent(String id, String action, String layout, String statusType, String viewCount, String likeCount, String liked, int position)
    {

        this.id = id;
        this.action = action;
        this.statusType = statusType;
        this.viewCount = viewCount;
        this.likeCount = likeCount;
        this.liked = liked;
    }

    public String getLiked() {return liked; }

    public String getId() {
        return id;
    }

    public String getStatusType()
    {
        return statusType;
    }

    public String getLikeCount()
    {
        return likeCount;
    }

    public String getAction() { return action; }

    public String getViewCount() { return viewCount; }
}
