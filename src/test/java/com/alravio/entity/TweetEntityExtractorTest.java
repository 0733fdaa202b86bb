/*
 * Checks that TweetEntityExtractor turns a tweet's entities JSON into one Vector per entity kind,
 * stored under TWEETENTITY_ keys in the given table with one Map per entity. It also checks that
 * the table is left alone when there is nothing to add.
 */
package com.alravio.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.twitterapime.parser.JSONObject;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import org.junit.Test;

public class TweetEntityExtractorTest {

    @Test
    public void extractsEachEntityKindIntoTheTable() throws Exception {
        Hashtable table = new Hashtable();
        // The second mention has only indices and no id or name, and the expected count of one
        // shows that such an entry is skipped.
        new TweetEntityExtractor().extractEntities(table, new JSONObject("{"
                + "\"user_mentions\":[{\"id\":7,\"screen_name\":\"ana\",\"name\":\"Ana\"},{\"indices\":[0,4]}],"
                + "\"urls\":[{\"url\":\"https://t.co/x\",\"display_url\":\"ex.com\",\"expanded_url\":\"https://ex.com\"}],"
                + "\"hashtags\":[{\"text\":\"NowPlaying\"},{\"text\":\"live\"}],"
                + "\"media\":[{\"media_url\":\"https://pic/1.jpg\",\"display_url\":\"pic/1\"}]}"));

        Vector mentions = (Vector) table.get("TWEETENTITY_MENTIONS");
        assertEquals(1, mentions.size());
        Map ana = (Map) mentions.get(0);
        // The literal 7 boxes to Integer, so this passes only if the id is stored as an Integer
        // and not as a Long.
        assertEquals(7, ana.get("TWEETENTITY_USERACCOUNT_ID"));
        assertEquals("ana", ana.get("TWEETENTITY_USERACCOUNT_USER_NAME"));
        assertEquals("https://ex.com",
                ((Map) ((Vector) table.get("TWEETENTITY_URLS")).get(0)).get("TWEETENTITY_EXPANDED_URL"));
        Vector tags = (Vector) table.get("TWEETENTITY_HASHTAGS");
        assertEquals("live", ((Map) tags.get(1)).get("TWEETENTITY_HASHTAG"));
        Map media = (Map) ((Vector) table.get("TWEETENTITY_MEDIAS")).get(0);
        assertEquals("pic/1", media.get("TWEETENTITY_DISPLAY_URL"));
        // Four keys, one for each kind present, and nothing else is written into the table.
        assertEquals(4, table.size());
    }

    @Test
    public void addsNothingWithoutEntities() throws Exception {
        Hashtable table = new Hashtable();
        table.put("text", "hello");
        // An empty hashtags array must not create an empty vector entry, and the existing text key
        // must survive.
        new TweetEntityExtractor().extractEntities(table, new JSONObject("{\"hashtags\":[]}"));
        assertEquals(1, table.size());
        assertTrue(table.containsKey("text"));
    }
}
