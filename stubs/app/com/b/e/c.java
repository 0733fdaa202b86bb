// Stands in for the Twitter posting library's poster: posts a tweet as the account over HTTP.
package com.b.e;

import com.twitterapi.search.Tweet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class c {

    private final e account;

    private c(e account) {
        this.account = account;
    }

    public static c a(e account) {
        return new c(account);
    }

    public void a(Tweet tweet) throws IOException {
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
