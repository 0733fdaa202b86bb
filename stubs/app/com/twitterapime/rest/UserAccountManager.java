// Stands in for Twitter API ME's UserAccountManager: checks the credential with Twitter over HTTP.
package com.twitterapime.rest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class UserAccountManager {

    private static final String API = "https://api.twitter.com/1.1/";

    private final Credential credential;

    private UserAccountManager(Credential credential) {
        this.credential = credential;
    }

    public static UserAccountManager getInstance(Credential credential) {
        return new UserAccountManager(credential);
    }

    /** True when Twitter accepts the credential. */
    public boolean verifyCredential() throws IOException {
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
