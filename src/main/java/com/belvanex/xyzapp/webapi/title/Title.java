/*
 * Holds one title string from the "title" key, exposed by a getter.
 */
package com.belvanex.xyzapp.webapi.title;

import com.google.gson.annotations.SerializedName;

public class Title {
    @SerializedName("title")
    public String title;

    public String getTitle() {
        return title;
    }
}
