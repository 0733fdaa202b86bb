// Stands in for Twitter API ME's TweetEntity: the table of one entity's fields.
package com.twitterapime.search;

import java.util.Hashtable;

public class TweetEntity extends Hashtable {

    public TweetEntity(Hashtable attributes) {
        super(attributes);
    }
}
