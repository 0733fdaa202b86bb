// Stands in for the Twitter client library's OAuth access token: a signed-in user's token and secret.
package com.twitterapi.oauth;

public class AccessToken {

    private final String token;
    private final String secret;
    private final String userId;
    private final String userName;

    public AccessToken(String token, String secret, String userId, String userName) {
        this.token = token;
        this.secret = secret;
        this.userId = userId;
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
