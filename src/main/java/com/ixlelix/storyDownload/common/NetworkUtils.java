/*
 * Sends all HTTP requests through one shared client, attaching the stored session as a Cookie
 * header and optionally redirecting them to another origin. The session itself lives in shared
 * preferences. Callbacks arrive on the client's background threads.
 */
package com.ixlelix.storyDownload.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class NetworkUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network gives null and so false.
        return networkInfo != null && networkInfo.isConnected();
    }

    // null when nobody is signed in
    public static String getSession(Context context) {
        return context.getSharedPreferences("PREFERENCES_SESSION", 0).getString("PREF_SESSION", null);
    }

    public static void setSession(Context context, String session) {
        // apply() writes to disk in the background, but getSession sees the new value at once.
        context.getSharedPreferences("PREFERENCES_SESSION", 0).edit().putString("PREF_SESSION", session).apply();
    }

    public static void fetchJson(Context context, String url, Callback callback) {
        send(context, new Request.Builder().url(apiUrl(url)), callback);
    }

    public static void postForm(Context context, String url, FormBody form, Callback callback) {
        send(context, new Request.Builder().url(apiUrl(url)).post(form), callback);
    }

    private static void send(Context context, Request.Builder request, Callback callback) {
        String session = getSession(context);
        if (session != null) {
            // Sent only when a session exists, so the first sign-in request goes without one.
            request.header("Cookie", session);
        }
        client.newCall(request.build()).enqueue(callback);
    }

    // The system property storyDownload.api, when set, replaces the API origin.
    private static HttpUrl apiUrl(String url) {
        HttpUrl httpUrl = HttpUrl.get(url);
        String origin = System.getProperty("storyDownload.api");
        if (origin == null) {
            return httpUrl;
        }
        HttpUrl originUrl = HttpUrl.get(origin);
        // Path and query are kept and only scheme, host and port change, e.g. an origin with host
        // h and port 8080 sends the login path to h:8080. An origin without a port takes its
        // scheme's default.
        return httpUrl.newBuilder().scheme(originUrl.scheme()).host(originUrl.host()).port(originUrl.port()).build();
    }
}
