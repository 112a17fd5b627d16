/*
 * Robolectric tests that drive the app's screens against a local StoryService started for each
 * test. Its origin goes into the storyDownload.api property, so every request the app makes
 * reaches that service. Helpers build activities, follow the intents they start, run the main
 * looper and poll for results that arrive from network threads. Each test sets up its own
 * accounts, stories and session; tests that need a signed-in screen either sign in through the
 * form or store a session value directly.
 */
package com.ixlelix.storyDownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jzvd.JZVideoPlayer;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.ixlelix.storyDownload.adapter.StoryPagerAdapter;
import com.ixlelix.storyDownload.common.DialogUtils;
import com.ixlelix.storyDownload.common.NetworkUtils;
import com.ixlelix.storyDownload.fragment.NearbyFragment;
import com.ixlelix.storyDownload.fragment.RemoveAdsFragment;
import com.ixlelix.storyDownload.fragment.StoryFragment;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import storyservice.StoryService;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Button ids inside the dialog library's layout, pressed through click().
     */
    static final int YES = cn.pedant.SweetAlert.R.id.confirm_button;
    static final int NO = cn.pedant.SweetAlert.R.id.cancel_button;
    StoryService service;

    @Before
    public void startService() throws Exception {
        service = new StoryService();
        // The property must be set before any request, because apiUrl reads it on every call.
        System.setProperty("storyDownload.api", service.origin());
        // Tasks meant for AsyncTask run inline on the calling thread, so their results are there
        // without waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopService() {
        service.stop();
        // Clearing it keeps later tests in the same process from reaching a stopped service.
        System.clearProperty("storyDownload.api");
    }

    static void idle() {
        // Runs all work queued on the main thread, such as runOnUiThread calls from network
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 200 times with 20 ms sleeps, about 4 seconds, idling each round so
        // callbacks can land; the final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }

    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes and consumes the next intent the activity started, so a second call sees the one
        // after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the same intent passes its extras on, such as the viewer's user id.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static SweetAlertDialog dialog() {
        // Idling first lets a dialog shown from a posted task appear before the latest one is
        // read.
        idle();
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        idle();
    }

    LoginActivity signIn(String password) {
        // Adds the account on every call, whatever password is typed, so "secret" is the only one
        // accepted.
        service.addAccount("ann", "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("ann");
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The request is only started here; callers wait for its outcome.
        login.findViewById(R.id.login).performClick();
        return login;
    }

    static MainActivity main() {
        // A stored value makes the app act as signed in without the service issuing it; the
        // service itself does not accept it, as the viewer test shows.
        NetworkUtils.setSession(RuntimeEnvironment.getApplication(), "sessionid=1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Signs in; user 7 has an image, a video and an image story, and one with no url. */
    ViewPager viewStories(String userId) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 2 by 2 PNG so the page decodes an actual bitmap.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String imageUrl = service.addMedia("a.png", png.toByteArray());
        service.addStory("7", "1", imageUrl, null);
        service.addStory("7", "2", null, service.addMedia("b.mp4", new byte[]{1, 2, 3}));
        service.addStory("7", "3", imageUrl, null);
        // A story with neither URL gets no page, so the pager ends up with three.
        service.addStory("7", "4", null, null);
        final LoginActivity login = signIn("secret");
        // The viewer's requests need the session the service issued at sign-in.
        waitFor(() -> login.isFinishing());
        final ViewPager pager = viewer(userId).findViewById(R.id.activity_story_inner_vp);
        // Either the stories load and the adapter is set, or a dialog appears, as for a user
        // without stories.
        waitFor(() -> pager.getAdapter() != null || dialog() != null);
        return pager;
    }

    static StoryViewerActivity viewer(String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoryViewerActivity.class);
        intent.putExtra("INTENT_STORY_USERID", userId);
        return Robolectric.buildActivity(StoryViewerActivity.class, intent).setup().get();
    }

    @Test
    public void startOpensLoginThenMainOnceSignedIn() {
        // With no session, the splash leads to the launch screen, which routes to sign-in and
        // finishes.
        LaunchActivity launch = follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), LaunchActivity.class);
        follow(launch, LoginActivity.class);
        assertTrue(launch.isFinishing());

        // Writing a session before the next start flips the route to the main screen, which opens
        // on the stories tab.
        NetworkUtils.setSession(launch, "sessionid=1");
        launch = follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), LaunchActivity.class);
        MainActivity main = follow(launch, MainActivity.class);
        idle();
        assertTrue(main.getFragmentManager().findFragmentByTag("fragment") instanceof StoryFragment);
    }

    @Test
    public void signInWithTheRightPasswordStoresTheSessionAndOpensMain() throws Exception {
        final LoginActivity login = signIn("secret");
        waitFor(() -> login.isFinishing());
        assertTrue(NetworkUtils.getSession(login).startsWith("sessionid="));
        follow(login, MainActivity.class);
    }

    @Test
    public void signInWithAWrongPasswordOrAnEmptyFieldShowsAnErrorAndStays() throws Exception {
        LoginActivity login = signIn("");
        // No request is made for an empty field, so the dialog is there at once.
        assertEquals(login.getString(R.string.message_empty_fields), dialog().getContentText());
        login = signIn("wrong");
        // A wrong password waits for the service's reply and shows its message.
        waitFor(() -> dialog().getContentText().startsWith("The user name or password"));
        assertNull(NetworkUtils.getSession(login));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void eachTabShowsItsFragmentAndTitle() {
        MainActivity main = main();
        assertEquals("Stories", text(main, R.id.toolbar_title));
        // Tabs and fragments pair by index: tab_friends opens RemoveAdsFragment, tab_nearby
        // NearbyFragment and tab_favorites StoryFragment.
        int[] tabs = {R.id.tab_friends, R.id.tab_nearby, R.id.tab_favorites};
        Class<?>[] fragments = {RemoveAdsFragment.class, NearbyFragment.class, StoryFragment.class};
        String[] titles = {"Remove ads", "Nearby", "Stories"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            idle();
            assertEquals(fragments[i], main.getFragmentManager().findFragmentByTag("fragment").getClass());
            assertEquals(titles[i], text(main, R.id.toolbar_title));
        }
    }

    @Test
    public void exitAndBackAskFirstThenLogOutOnYesOnly() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.exit);
        // Answering no keeps the session as it was.
        click(NO);
        assertEquals("sessionid=1", NetworkUtils.getSession(main));

        main.onBackPressed();
        // Back asks the same logout question as the exit item.
        assertEquals(main.getString(R.string.message_logout), dialog().getContentText());
        click(YES);
        assertNull(NetworkUtils.getSession(main));
        follow(main, LoginActivity.class);
    }

    @Test
    public void premiumIsOffWithNoStoreAndLastsThirtyDaysFromAPurchase() {
        MainActivity main = main();
        main.findViewById(R.id.tab_friends).performClick();
        idle();
        main.findViewById(R.id.buy).performClick();
        // Buying with no store to talk to leaves premium off.
        assertEquals(main.getString(R.string.premium_off), text(main, R.id.premium_status));
        // The default passed is true, so this passes only when false was actually stored.
        assertEquals(false, main.getSharedPreferences("PREFERENCES_PREMIUM", 0).getBoolean("PREF_IS_PREMIUM", true));

        // A purchase 31 days old must leave the flag false and one made now must set it true; the
        // default passed is the opposite of the expected value, so each check proves what was
        // stored.
        long[] ages = {31L * 24 * 3600 * 1000, 0};
        for (long age : ages) {
            String purchase = "{\"purchaseToken\":\"t\",\"purchaseTime\":" + (System.currentTimeMillis() - age) + "}";
            main.onProductPurchased("story_download_without_ad", new TransactionDetails(new PurchaseInfo(purchase, "")));
            assertEquals(age == 0, main.getSharedPreferences("PREFERENCES_PREMIUM", 0).getBoolean("PREF_IS_PREMIUM", age != 0));
        }
    }

    @Test
    public void storyButtonOpensTheViewerWithTheUserIdAndNothingWhenEmpty() {
        MainActivity main = main();
        main.findViewById(R.id.show_stories).performClick();
        // A blank id shows the error and starts nothing.
        assertEquals(main.getString(R.string.message_empty_user_id), dialog().getContentText());
        assertNull(shadowOf(main).getNextStartedActivity());

        ((EditText) main.findViewById(R.id.user_id)).setText("42");
        main.findViewById(R.id.show_stories).performClick();
        assertEquals("42", follow(main, StoryViewerActivity.class).getIntent().getStringExtra("INTENT_STORY_USERID"));
    }

    @Test
    public void storiesShowOnePageEachWithTheImageOrTheVideoPlayer() throws Exception {
        ViewPager pager = viewStories("7");
        StoryPagerAdapter adapter = (StoryPagerAdapter) pager.getAdapter();
        assertEquals(3, adapter.getCount());
        final ImageView image = pager.getChildAt(0).findViewById(R.id.story_image);
        // The image arrives from a network thread, so the test polls until it is set.
        waitFor(() -> image.getDrawable() != null);
        assertNull(adapter.videoPlayers.get(0));
        // The video page's player is set up with the media URL under the service origin.
        assertEquals(service.origin() + "/media/b.mp4", adapter.videoPlayers.get(1).getCurrentUrl());
    }

    @Test
    public void selectingAVideoPageStartsItAndItsEndMovesToTheNextPage() throws Exception {
        ViewPager pager = viewStories("7");
        JZVideoPlayer player = ((StoryPagerAdapter) pager.getAdapter()).videoPlayers.get(1);
        JZVideoPlayer.WIFI_TIP_DIALOG_SHOWED = true; // as if playing over mobile data was allowed
        // Selecting the video page is what starts playback, so its state must leave normal.
        pager.setCurrentItem(1);
        idle();
        assertNotEquals(JZVideoPlayer.CURRENT_STATE_NORMAL, player.currentState);

        // Ending the video by hand sends the completion broadcast, which moves the pager to page
        // 2.
        player.onAutoCompletion();
        idle();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void viewerHandlesNoStoriesNoSessionNoNetworkAndFailedRequests() throws Exception {
        // User 8 has no stories, so the viewer shows the no-story dialog, and yes closes the
        // viewer.
        Activity viewer = (Activity) viewStories("8").getContext();
        assertEquals(viewer.getString(R.string.no_story_message), dialog().getContentText());
        click(YES);
        assertTrue(viewer.isFinishing());

        // Replacing the real session with one the service never issued sends the viewer back to
        // sign-in.
        NetworkUtils.setSession(viewer, "sessionid=1");
        final StoryViewerActivity notSignedIn = viewer("7");
        waitFor(() -> notSignedIn.isFinishing());
        follow(notSignedIn, LoginActivity.class);

        ConnectivityManager manager = (ConnectivityManager) viewer.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // Without an active network the viewer reports no internet; the old network info is kept
        // to restore afterwards.
        shadowOf(manager).setActiveNetworkInfo(null);
        final String noInternet = viewer("7").getString(R.string.message_no_internet);
        assertEquals(noInternet, dialog().getContentText());

        shadowOf(manager).setActiveNetworkInfo(connected);
        // With the service stopped the request fails, and the wait ends once a different dialog
        // replaces the no-internet one.
        service.stop();
        viewer("7");
        waitFor(() -> !dialog().getContentText().equals(noInternet));
        assertEquals("Error", dialog().getTitleText());
    }

    @Test
    public void downloadAsksForThePermissionThenEnqueuesImageAndVideo() throws Exception {
        ViewPager pager = viewStories("7");
        StoryViewerActivity viewer = (StoryViewerActivity) pager.getContext();
        // The first download asks for confirmation, then for storage permission, and enqueues
        // nothing before the grant.
        pager.getChildAt(0).findViewById(R.id.download).performClick();
        click(YES);
        ShadowActivity.PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(0, downloads.getRequestCount());

        shadowOf(viewer.getApplication()).grantPermissions(request.requestedPermissions);
        // Granted through the shadow and reported to the activity, as the system would after the
        // prompt.
        viewer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, the image asked for earlier and this video are both enqueued, image
        // first; the patterns allow repeated slashes in the path.
        pager.getChildAt(1).findViewById(R.id.download).performClick();
        assertTrue(shadowOf(downloads.getRequest(0)).getDestination().getPath().matches(".*/Pictures/+Instalytics/a.png"));
        assertTrue(shadowOf(downloads.getRequest(1)).getDestination().getPath().matches(".*/DCIM/+Instalytics/b.mp4"));

        // Marking download 1 successful and broadcasting its completion makes the viewer show the
        // success toast.
        shadowOf(downloads.getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        viewer.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        idle();
        assertEquals(viewer.getString(R.string.message_download_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jsonHelpersTreatNullMissingAndNonJsonAsEmptyOrInvalid() throws Exception {
        JSONObject json = new JSONObject("{\"a\":null}");
        // A null value and a missing key both give "", so the joined result is "".
        assertEquals("", DialogUtils.getJsonString(json, "a") + DialogUtils.getJsonString(json, "b"));
        assertEquals(false, DialogUtils.isResponseValid("<html>"));
    }
}
