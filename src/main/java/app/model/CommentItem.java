/*
 * Holds one comment: its id, the writer's id, name and image, the post id and status type it
 * belongs to, its text and its date. The constructor sets them and nothing changes them
 * afterwards.
 */
package app.model;

public class CommentItem {

    /**
     * Ids and the date are plain strings too, exactly as the API sent them.
     */
    private String commentId, userId, userName, userImage, postId, statusType, commentText, commentDate;

    public CommentItem(String commentId, String userId, String userName, String userImage, String postId,
                       String statusType, String commentText, String commentDate) {
        this.commentId = commentId;
        this.userId = userId;
        this.userName = userName;
        this.userImage = userImage;
        this.postId = postId;
        this.statusType = statusType;
        this.commentText = commentText;
        this.commentDate = commentDate;
    }

    public String getCommentId() { return commentId; }

    public String getUserId() { return userId; }

    public String getUserName() { return userName; }

    public String getUserImage() { return userImage; }

    public String getPostId() { return postId; }

    public String getStatusType() { return statusType; }

    public String getCommentText() { return commentText; }

    public String getCommentDate() { return commentDate; }
}
