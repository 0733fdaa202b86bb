// Stands in for the tweet library's JSON object: hands each call on to org.json's JSONObject.
package com.app.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject {

    private final JSONObject object;

    public JsonObject(String json) throws JSONException {
        this(new JSONObject(json));
    }

    JsonObject(JSONObject object) {
        this.object = object;
    }

    public boolean has(String name) {
        return object.has(name);
    }

    public Object get(String name) {
        return object.opt(name);
    }

    public JsonArray getArray(String name) {
        return new JsonArray(object.optJSONArray(name));
    }
}
