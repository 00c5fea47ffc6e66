/*
 * Holds one member's identity and profile fields as Gson fills them from JSON; the image key is
 * "profileImageURL", unlike the field's case.
 */
package com.belvanex.xyzapp.webapi.member;

public class Member {
    @com.google.gson.annotations.SerializedName("memberId")
    public String memberId;
    @com.google.gson.annotations.SerializedName("nickname")
    public String nickname;
    @com.google.gson.annotations.SerializedName("email")
    public String email;
    @com.google.gson.annotations.SerializedName("profileImageURL")
    public String profileImageUrl;
}
