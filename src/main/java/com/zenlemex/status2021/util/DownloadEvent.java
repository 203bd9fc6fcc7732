/*
 * Holds a post id, its status type and its new download total as strings, set once in the
 * constructor and read through getters only.
 */
package com.zenlemex.status2021.util;

// A status's download count changed
public class DownloadEvent {

    private String postId, statusType, totalDownload;

    public DownloadEvent(String postId, String statusType, String totalDownload)
    {
        this.postId = postId;
        this.statusType = statusType;
        this.totalDownload = totalDownload;
    }

    public String getPostId() { return postId; }

    public String getStatusType() { return statusType; }

    public String getTotalDownload() { return totalDownload; }
}
