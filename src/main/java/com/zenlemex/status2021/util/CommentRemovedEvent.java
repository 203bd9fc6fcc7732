package com.zenlemex.status2021.util;

// A comment was deleted; statusType "all_comment" marks a deletion made on the AllComment screen
public class CommentRemovedEvent {

    private String commentId, postId, statusType, totalComment;

    public CommentRemovedEvent(String commentId, String postId, String statusType, String totalComment)
    {
        this.commentId = commentId;
        this.postId = postId;
        this.statusType = statusType;
        this.totalComment = totalComment;
    }

    public String getCommentId() { return commentId; }

    public String getPostId() { return postId; }

    public String getStatusType() { return statusType; }

    public String getTotalComment() { return totalComment; }
}
