// Stands in for Twitter API ME's TweetER: posts a tweet as the account over HTTP.
package com.twitterapime.rest;

import com.twitterapime.search.Tweet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class TweetER {

    private final UserAccountManager account;

    private TweetER(UserAccountManager account) {
        this.account = account;
    }

    public static TweetER getInstance(UserAccountManager account) {
        return new TweetER(account);
    }

    public void post(Tweet tweet) throws IOException {
        HttpURLConnection connection = account.open("statuses/update.json");
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(("status=" + URLEncoder.encode(tweet.getText(), "UTF-8")).getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Tweet refused: " + connection.getResponseCode());
            }
        } finally {
            connection.disconnect();
        }
    }
}
