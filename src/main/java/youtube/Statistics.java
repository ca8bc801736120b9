/*
 * Gson keeps both counts as strings, and the code that reads them parses them.
 */
package youtube;

import com.google.gson.annotations.SerializedName;

public class Statistics {

    @SerializedName("viewCount")
    public String viewCount;

    @SerializedName("likeCount")
    public String likeCount;

}
