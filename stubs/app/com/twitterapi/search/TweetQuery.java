// Stands in for the Twitter client library's search query.
package com.twitterapi.search;

public class TweetQuery {

    final String text;

    TweetQuery(String text) {
        this.text = text;
    }
}
