// Stands in for Twitter API ME's Credential: the app's consumer key and secret with a user's access
// token, signed into an OAuth header (PLAINTEXT signature).
package com.twitterapime.rest;

import com.twitterapime.xauth.Token;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Credential {

    private final String consumerKey;
    private final String consumerSecret;
    private final Token token;

    public Credential(String consumerKey, String consumerSecret, Token token) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.token = token;
    }

    String header() throws UnsupportedEncodingException {
        String signature = enc(consumerSecret) + "&" + enc(token.getSecret());
        return "OAuth oauth_consumer_key=\"" + enc(consumerKey) + "\", oauth_token=\"" + enc(token.getToken())
                + "\", oauth_signature_method=\"PLAINTEXT\", oauth_signature=\"" + enc(signature) + "\"";
    }

    private static String enc(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
