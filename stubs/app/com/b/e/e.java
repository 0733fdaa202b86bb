// Stands in for the Twitter posting library's account: checks the credential with Twitter over HTTP.
package com.b.e;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class e {

    private static final String API = "https://api.twitter.com/1.1/";

    private final a_2 credential;

    private e(a_2 credential) {
        this.credential = credential;
    }

    public static e a(a_2 credential) {
        return new e(credential);
    }

    /** True when Twitter accepts the credential. */
    public boolean b() throws IOException {
        HttpURLConnection connection = open("account/verify_credentials.json");
        try {
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            connection.disconnect();
        }
    }

    HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setRequestProperty("Authorization", credential.header());
        return connection;
    }
}
