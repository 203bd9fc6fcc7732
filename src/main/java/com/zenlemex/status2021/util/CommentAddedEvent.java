/*
 * Immutable carrier for one added comment: the constructor stores every value as given, and only
 * getters read them back, so whoever posts the event fixes its contents once. All values, the
 * count and the date included, are kept as strings, so a reader must parse totalComment before
 * doing arithmetic with it.
 */
package com.zenlemex.status2021.util;

// A comment was added to a status; totalComment is the status's new comment count
public class CommentAddedEvent {

    /**
     * Each field holds its constructor argument unchanged; a null argument is stored as null.
     */
    private String commentId, userId, userName, userImage, postId, statusType, commentText, commentDate, totalComment;

    public CommentAddedEvent(String commentId, String userId, String userName, String userImage, String postId,
                             String statusType, String commentText, String commentDate, String totalComment)
    {
        this.commentId = commentId;
        this.userId = userId;
        this.userName = userName;
        this.userImage = userImage;
        this.postId = postId;
        this.statusType = statusType;
        this.commentText = commentText;
        this.commentDate = commentDate;
        this.totalComment = totalComment;
    }

    public String getCommentId() { return commentId; }

    public String getUserId() { return userId; }

    public String getUserName() { return userName; }

    public String getUserImage() { return userImage; }

    public String getPostId() { return postId; }

    public String getStatusType() { return statusType; }

    public String getCommentText() { return commentText; }

    public String getCommentDate() { return commentDate; }

    public String getTotalComment() { return totalComment; }
}
