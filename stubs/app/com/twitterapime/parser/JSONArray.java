// Stands in for Twitter API ME's JSONArray (an interface there): hands each call on to org.json's JSONArray.
package com.twitterapime.parser;

public class JSONArray {

    private final org.json.JSONArray array;

    JSONArray(org.json.JSONArray array) {
        this.array = array;
    }

    public int length() {
        return array.length();
    }

    public JSONObject getJSONObject(int index) {
        return new JSONObject(array.optJSONObject(index));
    }
}
