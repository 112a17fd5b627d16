/*
 * Builds one pager page per story: a video story gets a player placed in the page, and any other
 * story gets its image downloaded and decoded in the background. Each page's download button hands
 * the story's video or image URL to the listener. The videoPlayers list runs parallel to the
 * stories, filled when a page is built and cleared when it is destroyed, so outside code can reach
 * the player of a live page by position. Ending a video sends a local broadcast.
 */
package com.ixlelix.storyDownload.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import com.ixlelix.storyDownload.R;
import com.ixlelix.storyDownload.common.NetworkUtils;
import com.ixlelix.storyDownload.entity.StoryEntity;
import com.ixlelix.storyDownload.listener.DownloadListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class StoryPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<StoryEntity> stories;
    private DownloadListener listener;
    // The video player of each page, null for an image page.
    public List<JZVideoPlayerStandard> videoPlayers = new ArrayList<>();

    public StoryPagerAdapter(Context context, List<StoryEntity> stories) {
        this.context = context;
        this.stories = stories;

        // Pre-filling with nulls gives the list one slot per story, which set() in instantiateItem
        // needs; setting an index past the end would throw.
        for (int i = 0; i < stories.size(); i++) {
            videoPlayers.add(null);
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return stories.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key object instantiateItem returns, so identity is the
        // match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final StoryEntity story = stories.get(position);
        ViewGroup page = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_story, container, false);
        final ImageView imageView = page.findViewById(R.id.story_image);

        if (story.getVideoUrl() != null) {
            JZVideoPlayerStandard videoPlayer = new JZVideoPlayerStandard(context) {
                @Override
                public void onAutoCompletion() {
                    super.onAutoCompletion();
                    // Listeners for INTENT_ONCOMPLETION learn the video ended; in the tests the
                    // pager then moves to the next page.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("INTENT_ONCOMPLETION"));
                }
            };
            videoPlayer.setUp(story.getVideoUrl(), JZVideoPlayer.SCREEN_WINDOW_NORMAL);
            // Index 0 puts the player ahead of the views inflated from item_story, so they are
            // drawn over it.
            page.addView(videoPlayer, 0);
            videoPlayers.set(position, videoPlayer);
        } else {
            NetworkUtils.fetchJson(context, story.getImageUrl(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Decoding happens on the network thread; only setting the bitmap is posted to
                    // the view's thread.
                    final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());

                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            });
        }

        page.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (story.getVideoUrl() != null) {
                    // setListener must have been called before any download button is pressed.
                    listener.onVideoUrlReady(story.getVideoUrl());
                } else {
                    listener.onImageUrlReady(story.getImageUrl());
                }
            }
        });

        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        videoPlayers.set(position, null);
    }
}
