// Stands in for the Twitter client library's error for a refused or unreadable API answer.
package com.twitterapi.search;

public class TwitterApiException extends Exception {

    public TwitterApiException(String message) {
        super(message);
    }
}
