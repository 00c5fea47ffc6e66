/*
 * Member collection entry that Gson fills from replies and that turns itself into an org.json
 * JSONObject for use as a request body.
 */
package com.belvanex.xyzapp.webapi.collection;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionItem {

    @SerializedName("collectionId")
    public String collectionId;

    @SerializedName("memberId")
    public String memberId;

    @SerializedName("modelId")
    private String modelId;

    /**
     * Gson writes every field, private modelId included, under its serialized name and leaves out
     * null fields by default; the string is then reparsed into a JSONObject.
     */
    public JSONObject toJson() throws JSONException {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        return new JSONObject(json);
    }

    public void setModelId(String modelId){
        this.modelId = modelId;
    }

}
