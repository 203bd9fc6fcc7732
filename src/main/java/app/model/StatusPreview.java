/*
 * Holds the id, status type, title, layout and two thumbnail values of one status preview; being
 * Serializable lets it travel in bundles.
 */
package app.model;

import java.io.Serializable;

public class StatusPreview implements Serializable {
    private String id;
    private String statusType;
    private String thumbnailB;
    private String thumbnailS;
    private String layout;
    private String title;

    /**
     * There are no setters, so the stored values stay exactly as passed here.
     */
    public StatusPreview(String isAdmob, String id, String statusType, String isPremium, String title,
                         String layout, String thumbnailB, String thumbnailS) {
        this.id = id;
        this.statusType = statusType;
        this.title = title;
        this.layout = layout;
        this.thumbnailB = thumbnailB;
        this.thumbnailS = thumbnailS;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailB() {
        return thumbnailB;
    }

    public String getLayout() {
        return layout;
    }

    public String getStatusType() {
        return statusType;
    }

    public String getThumbnailS() {
        return thumbnailS;
    }

    public String getId() {
        return id;
    }
}
