// Stands in for Twitter API ME's Query: the text of a search.
package com.twitterapime.search;

public class Query {

    final String text;

    Query(String text) {
        this.text = text;
    }
}
