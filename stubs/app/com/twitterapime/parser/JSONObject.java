// Stands in for Twitter API ME's JSONObject (an interface there): hands each call on to org.json's JSONObject.
package com.twitterapime.parser;

import org.json.JSONException;

public class JSONObject {

    private final org.json.JSONObject object;

    public JSONObject(String json) throws JSONException {
        this(new org.json.JSONObject(json));
    }

    JSONObject(org.json.JSONObject object) {
        this.object = object;
    }

    public boolean has(String name) {
        return object.has(name);
    }

    public Object get(String name) {
        return object.opt(name);
    }

    public JSONArray getJSONArray(String name) {
        return new JSONArray(object.optJSONArray(name));
    }
}
