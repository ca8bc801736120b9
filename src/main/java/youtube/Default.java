/*
 * Gson target that holds the URL of one thumbnail image.
 */
package youtube;

import com.google.gson.annotations.SerializedName;

public class Default {
    @SerializedName("url")
    public String url;

}
