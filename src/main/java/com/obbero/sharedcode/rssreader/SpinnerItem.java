package com.obbero.sharedcode.rssreader;

/**
 * One toolbar spinner row: its label and the drawable shown beside it.
 */
public class SpinnerItem {

    private String text;
    private int imageId;

    public SpinnerItem(String text, int imageId) {
        this.text = text;
        this.imageId = imageId;
    }

    public String getText() {
        return text;
    }

    public int getImageId() {
        return imageId;
    }
}
