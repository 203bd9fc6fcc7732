package com.zenlemex.status2021.util;

public class StatusUpdateEvent {

    private String identifier, title, subtitle, link, imageUrl, category;

    public StatusUpdateEvent(String id, String header, String body, String subtitle, String link, String imageUrl, String category, int type)
    {

        this.identifier = id;
        this.title = header;
        this.subtitle = subtitle;
        this.link = link;
        this.imageUrl = imageUrl;
        this.category = category;
    }

    public String getCategory() {return category; }

    public String getIdentifier() {
        return identifier;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getTitle() { return title; }

    public String getLink() { return link; }


    public String getId() { return identifier; }

    public String getStatusType() { return subtitle; }

    public String getAction() { return title; }

    public String getViewCount() { return link; }

    public String getTotalViewer() { return link; }

    public String getLikeCount() { return imageUrl; }

    public String getTotalLikes() { return imageUrl; }

    public String getAlreadyLike() { return category; }
}
