package com.belvanex.xyzapp.webapi.collection;

import com.google.a.a.c;
import com.google.a.e;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionItem {

    @c(a = "collectionId")
    public String collectionId;

    @c(a = "memberId")
    public String memberId;

    @c(a = "modelId")
    private String modelId;

    public JSONObject toJson() throws JSONException {
        e gson = new e();
        String json = gson.a(this);
        return new JSONObject(json);
    }

    public void setModelId(String modelId){
        this.modelId = modelId;
    }

}
