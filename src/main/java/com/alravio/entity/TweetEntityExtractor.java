package com.alravio.entity;

import com.app.json.JsonArray;
import com.app.json.JsonObject;
import com.app.entity.EntityAttributes;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Flattens a tweet's entity JSON into the caller's table. Each entity list becomes a Vector of
 * EntityAttributes under a TWEETENTITY_* key.
 */
public final class TweetEntityExtractor {
    /**
     * A missing source field leaves the target key unset rather than mapping it to null, so
     * readers must test for presence.
     */
    private void copyField(Hashtable dHash, String dFieldName, JsonObject jsonObj, String jFieldName) {
        if (jsonObj.has(jFieldName)) {
            dHash.put(dFieldName, jsonObj.get(jFieldName));
        }
    }

    /**
     * Only adds keys to hash and never removes any. A list that is missing, empty or holds only
     * unrecognised objects adds no key, so an absent key means no entities of that kind.
     */
    public void extractEntities(Hashtable hash, JsonObject jsonObj) {
        JsonArray userMentions;
        int cnt;
        int i;
        JsonObject jObj;
        Vector mentions;
        Hashtable tmpHash;
        Vector entities;
        JsonArray media;
        JsonArray urls;
        JsonArray hashtags;
        if (jsonObj.has("user_mentions")) {
            userMentions = jsonObj.getArray("user_mentions");
            mentions = new Vector(userMentions.length());
            cnt = userMentions.length();
            for (i = 0; i < cnt; i++) {
                jObj = userMentions.getObject(i);
                tmpHash = new Hashtable();
                copyField(tmpHash, "TWEETENTITY_USERACCOUNT_ID", jObj, "id");
                copyField(tmpHash, "TWEETENTITY_USERACCOUNT_USER_NAME", jObj, "screen_name");
                copyField(tmpHash, "TWEETENTITY_USERACCOUNT_NAME", jObj, "name");
                // An object carrying none of the expected fields is dropped, so the vector can be
                // shorter than the JSON array.
                if (tmpHash.size() > 0) {
                    mentions.addElement(new EntityAttributes(tmpHash));
                }
            }
            if (mentions.size() > 0) {
                hash.put("TWEETENTITY_MENTIONS", mentions);
            }
        }
        if (jsonObj.has("media")) {
            media = jsonObj.getArray("media");
            entities = new Vector(media.length());
            cnt = media.length();
            for (i = 0; i < cnt; i++) {
                jObj = media.getObject(i);
                tmpHash = new Hashtable();
                copyField(tmpHash, "TWEETENTITY_MEDIA", jObj, "media_url");
                copyField(tmpHash, "TWEETENTITY_DISPLAY_URL", jObj, "display_url");
                if (tmpHash.size() > 0) {
                    entities.addElement(new EntityAttributes(tmpHash));
                }
            }
            if (entities.size() > 0) {
                hash.put("TWEETENTITY_MEDIAS", entities);
            }
        }
        if (jsonObj.has("urls")) {
            urls = jsonObj.getArray("urls");
            entities = new Vector(urls.length());
            cnt = urls.length();
            for (i = 0; i < cnt; i++) {
                jObj = urls.getObject(i);
                tmpHash = new Hashtable();
                copyField(tmpHash, "TWEETENTITY_URL", jObj, "url");
                // Same key as the media display URL; they never clash because each entity gets its
                // own table.
                copyField(tmpHash, "TWEETENTITY_DISPLAY_URL", jObj, "display_url");
                copyField(tmpHash, "TWEETENTITY_EXPANDED_URL", jObj, "expanded_url");
                if (tmpHash.size() > 0) {
                    entities.addElement(new EntityAttributes(tmpHash));
                }
            }
            if (entities.size() > 0) {
                hash.put("TWEETENTITY_URLS", entities);
            }
        }
        if (jsonObj.has("hashtags")) {
            hashtags = jsonObj.getArray("hashtags");
            entities = new Vector(hashtags.length());
            cnt = hashtags.length();
            for (i = 0; i < cnt; i++) {
                jObj = hashtags.getObject(i);
                tmpHash = new Hashtable();
                copyField(tmpHash, "TWEETENTITY_HASHTAG", jObj, "text");
                if (tmpHash.size() > 0) {
                    entities.addElement(new EntityAttributes(tmpHash));
                }
            }
            if (entities.size() > 0) {
                hash.put("TWEETENTITY_HASHTAGS", entities);
            }
        }
    }
}
