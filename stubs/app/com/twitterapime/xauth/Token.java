// Stands in for Twitter API ME's OAuth Token: a signed-in user's token and secret.
package com.twitterapime.xauth;

public class Token {

    private final String token;
    private final String secret;
    private final String userId;
    private final String username;

    public Token(String token, String secret, String userId, String username) {
        this.token = token;
        this.secret = secret;
        this.userId = userId;
        this.username = username;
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

    public String getUsername() {
        return username;
    }
}
