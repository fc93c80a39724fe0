/*
 * Holds one news-feed entry: its type, user and group references, stripped message text, date,
 * like and comment counts, and an avatar url.
 */
package com.belvifen.cards.model;

public class NewsItem {

    public String type;

    public String userID;
    public String userName;
    public String userKey;
    public String actionKey;
    public String groupName;
    public String groupKey;
    public String message_stripped;
    public String date;
    public int numOfLikes;
    public int numOfComments;
    /**
     * Starts at 0 unless it is set to another value.
     */
    public int count=0;

    public String questionKey;
    public String avatarUrl;
}
