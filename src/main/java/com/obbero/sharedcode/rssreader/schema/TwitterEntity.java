/*
 * Gson maps the JSON "urls" array to urlArr; missing leaves null.
 */
package com.obbero.sharedcode.rssreader.schema;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TwitterEntity {

    @SerializedName("urls")
    public ArrayList<UrlObj> urlArr;
}
