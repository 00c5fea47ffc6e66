/*
 * Holds one tag name of a model, listed under Model's "xyzmodelTags" key.
 */
package com.belvanex.xyzapp.webapi.model;

public class ModelTag implements java.io.Serializable {
    @com.google.gson.annotations.SerializedName("tagName")
    public String tagName;
}
