// Stands in for the Twitter client library's query builder.
package com.twitterapi.search;

public class TweetQueryFactory {

    public static TweetQuery create(String text) {
        return new TweetQuery(text);
    }
}
