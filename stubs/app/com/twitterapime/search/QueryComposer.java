// Stands in for Twitter API ME's QueryComposer: makes a search query of a text.
package com.twitterapime.search;

public class QueryComposer {

    public static Query query(String text) {
        return new Query(text);
    }
}
