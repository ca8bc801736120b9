/*
 * Gson fills these fields from the snippet JSON object: the publish time string, the title, the
 * channel title and the thumbnail set.
 */
package youtube;

import com.google.gson.annotations.SerializedName;

public class Snippet {
    @SerializedName("publishedAt")
    public String publishedAt;

    @SerializedName("title")
    public String title;

    @SerializedName("channelTitle")
    public String channelTitle;

    @SerializedName("thumbnails")
    public Thumbnails thumbnails;

}
