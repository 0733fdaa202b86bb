// Stands in for Twitter API ME's SearchDevice: asks Twitter's search API over HTTP.
package com.twitterapime.search;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDevice {

    private static final String SEARCH_URL = "https://api.twitter.com/1.1/search/tweets.json?q=";

    private static final SearchDevice INSTANCE = new SearchDevice();

    public static SearchDevice getInstance() {
        return INSTANCE;
    }

    public Tweet[] searchTweets(Query query) throws IOException, LimitExceededException {
        // No Authorization header is sent, while Twitter's v1.1 search endpoint rejects requests
        // without OAuth authentication, so the live service answers this call with an error.
        HttpURLConnection connection = (HttpURLConnection) new URL(SEARCH_URL
                + URLEncoder.encode(query.text, "UTF-8")).openConnection();
        try {
            int code = connection.getResponseCode();
            JSONObject answer = new JSONObject(read(code < 400 ? connection.getInputStream()
                    : connection.getErrorStream()));
            if (code != HttpURLConnection.HTTP_OK) {
                throw new LimitExceededException(answer.getJSONArray("errors").getJSONObject(0).getString("message"));
            }
            JSONArray statuses = answer.getJSONArray("statuses");
            Tweet[] tweets = new Tweet[statuses.length()];
            for (int i = 0; i < tweets.length; i++) {
                JSONObject status = statuses.getJSONObject(i);
                JSONObject user = status.getJSONObject("user");
                tweets[i] = new Tweet(status.getString("text"), user.getString("screen_name"),
                        user.getString("profile_image_url"), status.getString("created_at"));
            }
            return tweets;
        } catch (JSONException e) {
            throw new LimitExceededException(e.getMessage());
        } finally {
            connection.disconnect();
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
