// Stands in for Twitter API ME's LimitExceededException: here the error for a refused or unreadable search answer.
package com.twitterapime.search;

public class LimitExceededException extends Exception {

    public LimitExceededException(String message) {
        super(message);
    }
}
