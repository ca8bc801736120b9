/*
 * Top-level Gson target: the response's "items" array becomes the video list.
 */
package youtube;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoArr {
    @SerializedName("items")
    public List<Video> videos;

    public List<Video> getVideos() {
        return videos;
    }

}
