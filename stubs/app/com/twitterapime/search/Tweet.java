// Stands in for Twitter API ME's Tweet: its text and, for a found tweet, its author and date.
package com.twitterapime.search;

public class Tweet {

    private final String text;
    private String userName;
    private String profileImageUrl;
    private String createdAt;

    public Tweet(String text) {
        this.text = text;
    }

    Tweet(String text, String userName, String profileImageUrl, String createdAt) {
        this(text);
        this.userName = userName;
        this.profileImageUrl = profileImageUrl;
        this.createdAt = createdAt;
    }

    public String getText() {
        return text;
    }

    public String getUserName() {
        return userName;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
