/*
 * Holds one comment's display values in public, mutable fields set by a single constructor that
 * stores each argument as given, without checks.
 */
package com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments.commentAdapter;

import com.belvanex.xyzapp.webapi.model.CommentReply;

import java.util.List;

/**
 * One comment row as CommentAdapter shows it. time is already formatted for display; replies may
 * be null.
 */
public class CommentItem {
    public String nickname;
    public String message;
    public String time;
    public String photoUrl;
    public int rating;
    public String commentId;
    public String memberId;
    /**
     * The constructor keeps the caller's list itself rather than a copy, so later changes to that
     * list show here too.
     */
    public List<CommentReply> replies;

    public CommentItem(String nickname, String message, String time, String photoUrl, int rating,
                       String commentId, String memberId, List<CommentReply> replies) {
        this.nickname = nickname;
        this.message = message;
        this.time = time;
        this.photoUrl = photoUrl;
        this.rating = rating;
        this.commentId = commentId;
        this.memberId = memberId;
        this.replies = replies;
    }
}
