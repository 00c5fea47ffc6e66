/*
 * Holds one reply to a model comment: ids tying it to comment, model and member, the author's
 * nickname and photo URL, time text, message and an int rating. ModelComment lists these under
 * "reply", and extending ApiResponse adds the inherited return fields.
 */
package com.belvanex.xyzapp.webapi.model;

import com.belvanex.xyzapp.webapi.response.ApiResponse;

public class CommentReply extends ApiResponse {
    @com.google.gson.annotations.SerializedName("commentId")
    public String commentId;
    @com.google.gson.annotations.SerializedName("modelId")
    public String modelId;
    @com.google.gson.annotations.SerializedName("memberId")
    public String memberId;
    @com.google.gson.annotations.SerializedName("nickname")
    public String nickname;
    @com.google.gson.annotations.SerializedName("photoUrl")
    public String photoUrl;
    @com.google.gson.annotations.SerializedName("createTime")
    public String createTime;
    @com.google.gson.annotations.SerializedName("message")
    public String message;
    @com.google.gson.annotations.SerializedName("rating")
    public int rating;
}
