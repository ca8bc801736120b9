/*
 * Holds a navigation drawer entry's title, icon resource id and whether its checkbox shows, all
 * set by the constructor.
 */
package com.obbero.sharedcode.rssreader.fragments;

public class NavDrawerItem {
    
    public String title;
    public int icon;
    public boolean isCheckboxVisible;
     
    public NavDrawerItem(String title, int icon, boolean isCheckboxVisible){
        this.title = title;
        this.icon = icon;
        this.isCheckboxVisible = isCheckboxVisible;
    }
}
