/*
 * Gson data holder for one banner image entry: each public field is filled from the JSON key named
 * in its annotation, and absent int keys stay 0.
 */
package com.belvanex.xyzapp.webapi.banner2;

import com.google.gson.annotations.SerializedName;

public class BannerImage {

    @SerializedName("imageFile")
    public String imageFile;

    @SerializedName("endDatetime")
    public String endDatetime;

    @SerializedName("subbanner")
    public String subbanner;

    @SerializedName("imageLink")
    public String imageLink;

    @SerializedName("imageGroup")
    public int imageGroup;

    @SerializedName("bannerOrder")
    public int bannerOrder;

}
