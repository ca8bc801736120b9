/*
 * Gson-mapped element of the "urls" array holding one url string.
 */
package com.obbero.sharedcode.rssreader.schema;

import com.google.gson.annotations.SerializedName;

public class UrlObj {

    @SerializedName("url")
    public String url;
}
