/*
 * Holds one status record as plain strings plus its comment list, with counts and flags kept as
 * text rather than numbers. Both constructors end in the long one: the list-row constructor fills
 * every detail-only field with an empty string and the comments with an empty list, so those read
 * as "" rather than null on a list item. After construction, the only values that can change are
 * the view and like counts, the liked and favourite flags and the file name. Java serialization of
 * an instance also needs each stored CommentItem to be serializable.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One status as the lists and the detail screen show it.
 */
public class StatusItem implements Serializable {

    /**
     * Only fileName has an initializer here; the "" applies to it alone. Every other field gets
     * its value from the long constructor, which both constructors reach, so fileName stays ""
     * until setFileName is called.
     */
    private String id, categoryId, statusType, title, videoUrl, layout, imageUrl, thumbnailS,
            viewCount, likeCount, downloadCount, liked, categoryName, backgroundColor, fontName,
            ownerId, userName, userImage, alreadyFollow, verified, commentCount, watermarkImage,
            watermarkOnOff, favourite, isReviewed, externalLink, fileName = "";
    /**
     * This empty list is always replaced by the constructor's comments argument. getComments
     * returns that same list object, so a caller's list and this item share changes.
     */
    private List<CommentItem> comments = new ArrayList<>();

    // A row of a list; adFlag is not stored.
    public StatusItem(String adFlag, String id, String statusType, String title, String layout, String imageUrl,
                      String thumbnailS, String viewCount, String likeCount, String liked, String categoryName,
                      String backgroundColor, String fontName, String favourite, String isReviewed, String externalLink) {
        // Trace of the delegation: categoryId, videoUrl and downloadCount get "", then the eight
        // fields from ownerId through watermarkOnOff get "", and comments gets a new empty list.
        // The remaining arguments pass through in order, so a list row answers "" for owner, user
        // and watermark details.
        this(adFlag, id, "", statusType, title, "", layout, imageUrl, thumbnailS, viewCount, likeCount, "", liked,
                categoryName, backgroundColor, fontName, "", "", "", "", "", "", "", "", favourite, isReviewed,
                externalLink, new ArrayList<>());
    }

    // A whole status as single_status answers it
    public StatusItem(String adFlag, String id, String categoryId, String statusType, String title, String videoUrl,
                      String layout, String imageUrl, String thumbnailS, String viewCount, String likeCount,
                      String downloadCount, String liked, String categoryName, String backgroundColor, String fontName,
                      String ownerId, String userName, String userImage, String alreadyFollow, String verified,
                      String commentCount, String watermarkImage, String watermarkOnOff, String favourite,
                      String isReviewed, String externalLink, List<CommentItem> comments) {
        // adFlag is dropped here too. Every argument is stored as given, with no null or format
        // check, so a null argument stays null.
        this.id = id;
        this.categoryId = categoryId;
        this.statusType = statusType;
        this.title = title;
        this.videoUrl = videoUrl;
        this.layout = layout;
        this.imageUrl = imageUrl;
        this.thumbnailS = thumbnailS;
        this.viewCount = viewCount;
        this.likeCount = likeCount;
        this.downloadCount = downloadCount;
        this.liked = liked;
        this.categoryName = categoryName;
        this.backgroundColor = backgroundColor;
        this.fontName = fontName;
        this.ownerId = ownerId;
        this.userName = userName;
        this.userImage = userImage;
        this.alreadyFollow = alreadyFollow;
        this.verified = verified;
        this.commentCount = commentCount;
        this.watermarkImage = watermarkImage;
        this.watermarkOnOff = watermarkOnOff;
        this.favourite = favourite;
        this.isReviewed = isReviewed;
        this.externalLink = externalLink;
        this.comments = comments;
    }

    public String getId() { return id; }

    public String getCategoryId() { return categoryId; }

    public String getStatusType() { return statusType; }

    public String getTitle() { return title; }

    public String getVideoUrl() { return videoUrl; }

    public String getLayout() { return layout; }

    public String getImageUrl() { return imageUrl; }

    public String getViewCount() { return viewCount; }

    /**
     * These setters let a screen update the shown count and flags in place after a like or
     * favourite, without building a new item.
     */
    public void setViewCount(String viewCount) { this.viewCount = viewCount; }

    public String getLikeCount() { return likeCount; }

    public void setLikeCount(String likeCount) { this.likeCount = likeCount; }

    public String getDownloadCount() { return downloadCount; }

    public String getLiked() { return liked; }

    public void setLiked(String liked) { this.liked = liked; }

    public String getCategoryName() { return categoryName; }

    public String getBackgroundColor() { return backgroundColor; }

    public String getFontName() { return fontName; }

    public String getOwnerId() { return ownerId; }

    public String getUserName() { return userName; }

    public String getUserImage() { return userImage; }

    public String getAlreadyFollow() { return alreadyFollow; }

    public String getVerified() { return verified; }

    public String getCommentCount() { return commentCount; }

    public String getWatermarkImage() { return watermarkImage; }

    public String getWatermarkOnOff() { return watermarkOnOff; }

    public String getFavourite() { return favourite; }

    public void setFavourite(String favourite) { this.favourite = favourite; }

    public String getIsReviewed() { return isReviewed; }

    public String getExternalLink() { return externalLink; }

    public List<CommentItem> getComments() { return comments; }

    // The name of a downloaded copy of the status (DownloadDatabase)
    public String getFileName() { return fileName; }

    public void setFileName(String fileName) { this.fileName = fileName; }
}
