package com.adapters;

/**
 * A media item of a post, as handed to DownloadFileFromService, which downloads its URL.
 */
public class ImageModel {
    private final String url;

    public ImageModel(String url, String thumbnailUrl, String name, int fileType) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
