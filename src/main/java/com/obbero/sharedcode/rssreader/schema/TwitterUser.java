/*
 * Gson fills the three private fields from a Twitter user JSON object by their serialized names;
 * read-only getters expose them, and absent keys stay null.
 */
package com.obbero.sharedcode.rssreader.schema;

import com.google.gson.annotations.SerializedName;

public class TwitterUser {

    @SerializedName("screen_name")
    private String screen_name;
    @SerializedName("name")
    private String userName;
    @SerializedName("profile_image_url")
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public String getUserName() {
        return userName;
    }
}
