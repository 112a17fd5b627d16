/*
 * Shows one user's stories in a swipeable pager and downloads a story's image or video on request.
 * onCreate takes a user id from the starting intent and fetches that user's story feed as JSON. On
 * the UI thread the response is either parsed into StoryEntity items or, if judged invalid,
 * replaced by LoginActivity. This activity is the pager adapter's DownloadListener:
 * onImageUrlReady and onVideoUrlReady store a URL, storage permission is checked, and the URL goes
 * to DownloadManager. Two receivers, registered in onCreate and removed in onDestroy, move to the
 * next story when playback completes and show a toast when a download succeeds.
 */
package com.ixlelix.storyDownload;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import cn.jzvd.JZVideoPlayerStandard;
import cn.jzvd.JZVideoPlayer;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ToxicBakery.viewpager.transforms.CubeOutTransformer;
import com.ixlelix.storyDownload.adapter.StoryPagerAdapter;
import com.ixlelix.storyDownload.common.DialogUtils;
import com.ixlelix.storyDownload.common.NetworkUtils;
import com.ixlelix.storyDownload.entity.StoryEntity;
import com.ixlelix.storyDownload.listener.DownloadListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryViewerActivity extends BaseActivity implements DownloadListener {
    private ViewPager viewPager;
    private View progressView;
    /**
     * Request codes that let onRequestPermissionsResult tell whether an image download or a video
     * download was waiting for the storage permission.
     */
    private final int VIDEO_PERMISSION_REQUEST = 1000;
    private final int IMAGE_PERMISSION_REQUEST = 1001;
    /**
     * Hold the URL from the latest download callback. The permission result arrives later in a
     * separate callback, and the download methods read these fields rather than a parameter.
     */
    private String videoUrl;
    private String imageUrl;
    /**
     * Filled only by parseStories. completionReceiver also reads its size to know when the last
     * page is reached.
     */
    private List<StoryEntity> stories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_viewer);

        viewPager = findViewById(R.id.activity_story_inner_vp);
        progressView = findViewById(R.id.progress);

        // The fetch result is posted back to the UI thread, which is busy with onCreate, so both
        // receivers below are registered before any parsed page can play.
        loadStories();

        // Playback completion arrives as a local in-app broadcast, while DownloadManager's
        // completion is a system broadcast, hence the two different registration calls.
        LocalBroadcastManager.getInstance(this).registerReceiver(completionReceiver, new IntentFilter("INTENT_ONCOMPLETION"));
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Without a connection only an error dialog appears. With one, the progress view is shown and
     * later hidden by the failure handler or by showStories.
     */
    private void loadStories() {
        if (NetworkUtils.isConnected(this)) {
            progressView.setVisibility(View.VISIBLE);

            // The user id extra is inserted into the feed path; an empty id sends no request.
            if (getIntent() != null && getIntent().getStringExtra("INTENT_STORY_USERID").length() > 0) {
                String url = "https://i.instagram.com/api/v1/feed/user/" + getIntent().getStringExtra("INTENT_STORY_USERID")
                        + "/reel_media/";

                NetworkUtils.fetchJson(StoryViewerActivity.this, url, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // OkHttp calls back on a background thread, so view changes and dialogs
                        // are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressView.setVisibility(View.GONE);
                                DialogUtils.showDialog(StoryViewerActivity.this, getResources().getString(R.string.message_error),
                                        e.getLocalizedMessage(), getResources().getString(R.string.message_ok),
                                        null, null, null, SweetAlertDialog.ERROR_TYPE);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read here, off the UI thread, because reading it does
                        // network I/O and the body can be consumed only once.
                        final String responseBody = response.body().string();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A response DialogUtils rejects leads to the login screen instead
                                // of the pager: LoginActivity is started and this activity
                                // finishes.
                                if (DialogUtils.isResponseValid(responseBody)) {
                                    parseStories(responseBody);
                                } else {
                                    Intent intent = new Intent(StoryViewerActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });
                    }
                });
            }
        } else {
            DialogUtils.showDialog(this, getResources().getString(R.string.message_error),
                    getResources().getString(R.string.message_no_internet), getResources().getString(R.string.message_ok),
                    null, null, null, SweetAlertDialog.ERROR_TYPE);
        }
    }

    /**
     * Builds StoryEntity items from the items array, taking the first entry of
     * image_versions2.candidates as the image URL and the first entry of video_versions as the
     * video URL. An item with neither URL is dropped. A JSON error stops parsing but keeps items
     * already added, and showStories runs either way, so a body that fails at once ends in the
     * no-story dialog.
     */
    private void parseStories(String body) {
        try {
            JSONObject jsonObject = new JSONObject(body);

            if (!jsonObject.isNull("items")) {
                JSONArray jsonArray = jsonObject.getJSONArray("items");

                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        StoryEntity story = new StoryEntity();
                        JSONObject storyObject = jsonArray.getJSONObject(i);
                        story.setStoryId(DialogUtils.getJsonString(storyObject, "id"));

                        if (!storyObject.isNull("image_versions2")) {
                            JSONObject imageVersions2 = storyObject.getJSONObject("image_versions2");

                            if (!imageVersions2.isNull("candidates")) {
                                JSONArray candidatesArray = imageVersions2.getJSONArray("candidates");

                                if (candidatesArray != null && candidatesArray.length() > 0) {
                                    JSONObject candiObject = candidatesArray.getJSONObject(0);
                                    story.setImageUrl(DialogUtils.getJsonString(candiObject, "url").trim());
                                }
                            }
                        }

                        if (!storyObject.isNull("video_versions")) {
                            JSONArray videosArray = storyObject.getJSONArray("video_versions");

                            if (videosArray != null && videosArray.length() > 0) {
                                JSONObject videoObject = videosArray.getJSONObject(0);
                                story.setVideoUrl(DialogUtils.getJsonString(videoObject, "url").trim());
                            }
                        }

                        story.setAdded(false);

                        if (story.getImageUrl() != null || story.getVideoUrl() != null) {
                            stories.add(story);
                        }

                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showStories();
    }

    /**
     * Sets up the pager only when at least one story was parsed. Otherwise it shows a dialog whose
     * OK button finishes the activity. The progress view is hidden in both cases.
     */
    private void showStories() {
        if (stories != null && stories.size() > 0) {
            final StoryPagerAdapter adapter = new StoryPagerAdapter(this, stories);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(0);
            // The first argument makes ViewPager draw pages in reverse order while the transformer
            // animates them.
            viewPager.setPageTransformer(true, new CubeOutTransformer());
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int pos) {
                    // Every player is stopped first, and the loop below then deals with each
                    // player by page.
                    JZVideoPlayerStandard.releaseAllVideos();

                    // Start the player on the selected page and pause the others.
                    for (int i = 0; i < adapter.videoPlayers.size(); i++) {
                        JZVideoPlayerStandard videoPlayer = adapter.videoPlayers.get(i);

                        if (videoPlayer != null) {
                            if (i == pos) {
                                if (videoPlayer != null && videoPlayer.dataSourceObjects != null
                                        && videoPlayer.getCurrentUrl() != null) {
                                    // Playback starts through the player's own start button. The
                                    // return ends the loop, so players after the selected page are
                                    // not visited in this pass.
                                    videoPlayer.startButton.performClick();
                                    return;
                                }
                            } else {
                                if (videoPlayer != null && videoPlayer.dataSourceObjects != null
                                        && videoPlayer.getCurrentUrl() != null) {
                                    videoPlayer.release();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            // Set after the adapter is attached. Download requests from the pages arrive in
            // onImageUrlReady and onVideoUrlReady.
            adapter.setListener(this);
        } else {
            DialogUtils.showDialog(this, getString(R.string.message_info), getString(R.string.no_story_message),
                    getString(R.string.message_ok), null, new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            finish();
                        }
                    }, null, SweetAlertDialog.WARNING_TYPE);

        }

        progressView.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applies the slide-up animation pair when this screen comes to the front; onPause sets
        // the slide-down pair for leaving.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releasing all players stops video playback while the screen is not visible.
        JZVideoPlayer.releaseAllVideos();

        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    /**
     * Both receivers registered in onCreate are removed here, so they no longer hold this activity
     * after it is destroyed.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(completionReceiver);
        super.onDestroy();
        unregisterReceiver(downloadCompleteReceiver);
    }

    @Override
    public void onBackPressed() {
        // The video player gets the back press first; when it consumes it, the activity stays
        // open.
        if (JZVideoPlayer.backPress()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onVideoUrlReady(String url) {
        // The URL is stored before the permission check, since downloadVideo may run only later
        // from onRequestPermissionsResult.
        videoUrl = url;

        // Storage permission has to be requested at runtime from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestVideoPermissionAndDownload();
        } else {
            downloadVideo();
        }

    }

    @Override
    public void onImageUrlReady(String url) {
        imageUrl = url;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestImagePermissionAndDownload();
        } else {
            downloadImage();
        }
    }

    /**
     * Does nothing for a string URLUtil does not accept as a URL. Otherwise the file name is
     * guessed from the URL and its extension, and DownloadManager saves the file under
     * Pictures/Instalytics with an image/jpeg type. The download uses Wi-Fi or mobile data but not
     * roaming, and its notification stays after completion.
     */
    private void downloadImage() {
        if (URLUtil.isValidUrl(imageUrl)) {
            // Creates the Instalytics folder under the public Pictures directory if it is missing;
            // mkdir creates only that last folder.
            File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Instalytics/");

            if (!imageFile.exists()) {
                imageFile.mkdir();
            }

            String extension = MimeTypeMap.getFileExtensionFromUrl(imageUrl);
            String filename = URLUtil.guessFileName(imageUrl, null, extension);

            //Create download manager and enque download
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri downloadUri = Uri.parse(imageUrl);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request
                    .NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setTitle(filename)
                    .setMimeType("image/jpeg")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES,
                            File.separator + "Instalytics" + File.separator + filename);

            // enqueue returns at once. The transfer runs in the system download service, and
            // downloadCompleteReceiver hears when it ends.
            manager.enqueue(request);
        }
    }

    /**
     * Downloads at once if write permission is already held. Otherwise it requests the permission
     * with IMAGE_PERMISSION_REQUEST. When shouldShowRequestPermissionRationale returns false, an
     * explanation dialog is shown first and its OK button sends the request. When it returns true,
     * the request is sent directly.
     */
    private void requestImagePermissionAndDownload() {
        // Check if permission is granted or not
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogUtils.showDialog(this, getString(R.string.message_info), getString(R.string.messages_video_download_permission),
                        getString(R.string.message_ok), null, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, IMAGE_PERMISSION_REQUEST);
                            }
                        }, null, SweetAlertDialog.NORMAL_TYPE);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, IMAGE_PERMISSION_REQUEST);
            }
        } else {
            downloadImage();
        }
    }

    /**
     * Same flow as requestImagePermissionAndDownload, but with VIDEO_PERMISSION_REQUEST so that a
     * grant leads to downloadVideo.
     */
    private void requestVideoPermissionAndDownload() {
        // Check if permission is granted or not
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogUtils.showDialog(this, getString(R.string.message_info), getString(R.string.messages_video_download_permission),
                        getString(R.string.message_ok), null, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, VIDEO_PERMISSION_REQUEST);
                            }
                        }, null, SweetAlertDialog.NORMAL_TYPE);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, VIDEO_PERMISSION_REQUEST);
            }
        } else {
            downloadVideo();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code picks which download runs. Each granted WRITE_EXTERNAL_STORAGE entry
        // starts it with the URL last stored by the matching callback. A denial, or an empty
        // result array from a cancelled request, starts nothing.
        if (requestCode == VIDEO_PERMISSION_REQUEST) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        downloadVideo();
                    }
                }
            }
        } else if (requestCode == IMAGE_PERMISSION_REQUEST) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        downloadImage();
                    }
                }
            }
        }
    }

    /**
     * Mirrors downloadImage, but saves under DCIM/Instalytics with a video/mp4 type.
     */
    private void downloadVideo() {
        if (URLUtil.isValidUrl(videoUrl)) {
            File videoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Instalytics/");

            if (!videoFile.exists()) {
                videoFile.mkdir();
            }

            String extension = MimeTypeMap.getFileExtensionFromUrl(videoUrl);
            String filename = URLUtil.guessFileName(videoUrl, null, extension);

            //Create download manager and enque download
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri downloadUri = Uri.parse(videoUrl);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request
                    .NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setTitle(filename)
                    .setMimeType("video/mp4")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM,
                            File.separator + "Instalytics" + File.separator + filename);

            manager.enqueue(request);
        }
    }

    // Moves to the next story when the current one has finished.
    private BroadcastReceiver completionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (viewPager != null) {
                // Example: with 3 stories on index 1, the pager animates to index 2. On index 2, 2
                // + 1 is not below 3, so the last story stays shown.
                if ((viewPager.getCurrentItem() + 1) < stories.size()) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
            }
        }
    };

    /**
     * Looks up the finished download by the id in the broadcast, using -1 when the extra is
     * missing, and shows a toast only when the download's status is successful. An unknown id
     * gives an empty cursor, so moveToFirst fails and no toast appears. The cursor is closed in
     * both cases.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Cursor cursor = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)));
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                Toast.makeText(context, StoryViewerActivity.this.getString(R.string.message_download_success), Toast.LENGTH_SHORT).show();
            }
            cursor.close();
        }
    };
}
