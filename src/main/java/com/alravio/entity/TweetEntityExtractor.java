/*
 * Converts the user_mentions, media, urls and hashtags arrays of a tweet's entity JSON into
 * TweetEntity objects, each built from a Hashtable of renamed fields. Each section walks its array
 * in order, and copyField moves each present JSON field into a fresh per-element Hashtable. A
 * non-empty table becomes a TweetEntity, and the section's Vector is stored in the caller's table.
 * A section whose array is absent or yields no entities leaves any earlier value under its key in
 * place; a non-empty one replaces it.
 */
package com.alravio.entity;

import com.twitterapime.parser.JSONArray;
import com.twitterapime.parser.JSONObject;
import com.twitterapime.search.TweetEntity;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Flattens a tweet's entity JSON into the caller's table. Each entity list becomes a Vector of
 * TweetEntity under a TWEETENTITY_* key.
 */
public final class TweetEntityExtractor {
    /**
     * Copies a field under its new name only when the JSON object has it, so a missing field
     * leaves no key rather than a placeholder.
     */
    private void copyField(Hashtable dHash, String dFieldName, JSONObject jsonObj, String jFieldName) {
        if (jsonObj.has(jFieldName)) {
            dHash.put(dFieldName, jsonObj.get(jFieldName));
        }
    }

    /**
     * Fills hash in place. The four sections are independent, so JSON holding only hashtags adds
     * just TWEETENTITY_HASHTAGS.
     */
    public void extractEntities(Hashtable hash, JSONObject jsonObj) {
        JSONArray userMentions;
        int cnt;
        int i;
        JSONObject jObj;
        Vector mentions;
        Hashtable tmpHash;
        Vector entities;
        JSONArray media;
        JSONArray urls;
        JSONArray hashtags;
        if (jsonObj.has("user_mentions")) {
            userMentions = jsonObj.getJSONArray("user_mentions");
            mentions = new Vector(userMentions.length());
            cnt = userMentions.length();
            for (i = 0; i < cnt; i++) {
                jObj = userMentions.getJSONObject(i);
                tmpHash = new Hashtable();
                copyField(tmpHash, "TWEETENTITY_USERACCOUNT_ID", jObj, "id");
                copyField(tmpHash, "TWEETENTITY_USERACCOUNT_USER_NAME", jObj, "screen_name");
                copyField(tmpHash, "TWEETENTITY_USERACCOUNT_NAME", jObj, "name");
                // An element with none of id, screen_name or name gives an empty table and is
                // dropped, so the Vector can be shorter than the JSON array.
                if (tmpHash.size() > 0) {
                    mentions.addElement(new TweetEntity(tmpHash));
                }
            }
            if (mentions.size() > 0) {
                hash.put("TWEETENTITY_MENTIONS", mentions);
            }
        }
        if (jsonObj.has("media")) {
            media = jsonObj.getJSONArray("media");
            // entities gets a new Vector in each section, so the media, URL and hashtag lists
            // stored in hash are separate objects.
            entities = new Vector(media.length());
            cnt = media.length();
            for (i = 0; i < cnt; i++) {
                jObj = media.getJSONObject(i);
                tmpHash = new Hashtable();
                copyField(tmpHash, "TWEETENTITY_MEDIA", jObj, "media_url");
                // Media and URL entities both use TWEETENTITY_DISPLAY_URL; each element has its
                // own Hashtable, so they never overwrite each other.
                copyField(tmpHash, "TWEETENTITY_DISPLAY_URL", jObj, "display_url");
                if (tmpHash.size() > 0) {
                    entities.addElement(new TweetEntity(tmpHash));
                }
            }
            if (entities.size() > 0) {
                hash.put("TWEETENTITY_MEDIAS", entities);
            }
        }
        if (jsonObj.has("urls")) {
            urls = jsonObj.getJSONArray("urls");
            entities = new Vector(urls.length());
            cnt = urls.length();
            for (i = 0; i < cnt; i++) {
                jObj = urls.getJSONObject(i);
                tmpHash = new Hashtable();
                copyField(tmpHash, "TWEETENTITY_URL", jObj, "url");
                copyField(tmpHash, "TWEETENTITY_DISPLAY_URL", jObj, "display_url");
                copyField(tmpHash, "TWEETENTITY_EXPANDED_URL", jObj, "expanded_url");
                if (tmpHash.size() > 0) {
                    entities.addElement(new TweetEntity(tmpHash));
                }
            }
            if (entities.size() > 0) {
                hash.put("TWEETENTITY_URLS", entities);
            }
        }
        if (jsonObj.has("hashtags")) {
            hashtags = jsonObj.getJSONArray("hashtags");
            entities = new Vector(hashtags.length());
            cnt = hashtags.length();
            for (i = 0; i < cnt; i++) {
                jObj = hashtags.getJSONObject(i);
                tmpHash = new Hashtable();
                copyField(tmpHash, "TWEETENTITY_HASHTAG", jObj, "text");
                if (tmpHash.size() > 0) {
                    entities.addElement(new TweetEntity(tmpHash));
                }
            }
            if (entities.size() > 0) {
                hash.put("TWEETENTITY_HASHTAGS", entities);
            }
        }
    }
}
