/*
 * Only the "standard" thumbnail key is mapped; any other size is ignored.
 */
package youtube;

import com.google.gson.annotations.SerializedName;

public class Thumbnails {
    @SerializedName("standard")
    public Default def;

}
