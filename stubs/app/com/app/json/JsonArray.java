// Stands in for the tweet library's JSON array: hands each call on to org.json's JSONArray.
package com.app.json;

import org.json.JSONArray;

public class JsonArray {

    private final JSONArray array;

    JsonArray(JSONArray array) {
        this.array = array;
    }

    public int length() {
        return array.length();
    }

    public JsonObject getObject(int index) {
        return new JsonObject(array.optJSONObject(index));
    }
}
