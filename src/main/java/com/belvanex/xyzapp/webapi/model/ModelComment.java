/*
 * Represents one comment on a model, with its replies nested under "reply", and can turn itself
 * into an org.json JSONObject.
 */
package com.belvanex.xyzapp.webapi.model;

import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelComment extends ApiResponse {
    @com.google.gson.annotations.SerializedName("commentId")
    public String commentId;
    @com.google.gson.annotations.SerializedName("modelId")
    public String modelId;
    @com.google.gson.annotations.SerializedName("memberId")
    public String memberId;
    @com.google.gson.annotations.SerializedName("nickname")
    public String nickname;
    /**
     * An int here, so an absent key reads as 0.
     */
    @com.google.gson.annotations.SerializedName("parentId")
    public int parentId;
    @com.google.gson.annotations.SerializedName("photoUrl")
    public String photoUrl;
    @com.google.gson.annotations.SerializedName("createTime")
    public String createTime;
    @com.google.gson.annotations.SerializedName("message")
    public String message;
    @com.google.gson.annotations.SerializedName("rating")
    public int rating;
    @com.google.gson.annotations.SerializedName("reply")
    public List<CommentReply> replies;

    /**
     * Serializes through a Gson string and reparses it, so keys follow SerializedName and the
     * nested replies come along with any serialized ApiResponse fields; Gson omits null fields by
     * default, so unset strings don't appear.
     */
    public JSONObject toJson() throws JSONException {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        return new JSONObject(gson.toJson(this));
    }
}
