/*
 * One item of the response: the video id and its nested snippet and statistics.
 */
package youtube;

import com.google.gson.annotations.SerializedName;

public class Video {

    @SerializedName("id")
    public String id;

    @SerializedName("snippet")
    public Snippet snippet;

    @SerializedName("statistics")
    public Statistics statistics;
}
