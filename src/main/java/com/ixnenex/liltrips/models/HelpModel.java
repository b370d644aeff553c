package com.ixnenex.liltrips.models;

/**
 * One page of the help pager: an image and its message.
 */
public class HelpModel {
    private int id;
    private int imageResId;
    private String title;
    private String messageSource;

    public HelpModel(int id, int imageResId, String title, String messageSource) {
        this.id = id;
        this.imageResId = imageResId;
        this.title = title;
        this.messageSource = messageSource;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getMessageSource() {
        return messageSource;
    }
}
