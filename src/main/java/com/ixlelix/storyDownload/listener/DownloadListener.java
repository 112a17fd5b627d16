/*
 * Receives the URL of a story whose download button was pressed, one method per media kind.
 */
package com.ixlelix.storyDownload.listener;

public interface DownloadListener {
    void onVideoUrlReady(String url);

    void onImageUrlReady(String url);
}
