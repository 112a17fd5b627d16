/*
 * Holds one story's id, image URL, video URL and added flag; the pager treats a non-null video URL
 * as a video story and otherwise loads the image URL.
 */
package com.ixlelix.storyDownload.entity;

public class StoryEntity {
    private String storyId;
    private String imageUrl;
    private String videoUrl;
    private boolean added;

    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }
}
