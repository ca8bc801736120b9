package com.obbero.sharedcode.rssreader.twitterstream;

import com.google.gson.annotations.SerializedName;
import com.obbero.sharedcode.rssreader.schema.TwitterEntity;
import com.obbero.sharedcode.rssreader.schema.TwitterUser;

/**
 * One tweet as the API returns it. Gson fills the annotated fields; imageUrl, author and link are
 * set afterwards from the user and the url entities. favorite_count is kept as text.
 */
public class Tweet {

    @SerializedName("created_at")
    private String dateCreated;

    @SerializedName("text")
    private String tweetContent;

    @SerializedName("favorite_count")
    public String favorite_count;

    @SerializedName("user")
    public TwitterUser twitterUser;

    @SerializedName("entities")
    public TwitterEntity twitterEntity;

    private String imageUrl;
    private String author;
    private String link;

    public String getDateCreated() {
        return dateCreated;
    }

    public String getTweetContent() {
        return tweetContent;
    }

    public TwitterUser getTwitterUser() {
        return twitterUser;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
