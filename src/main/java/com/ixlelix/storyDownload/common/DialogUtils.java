/*
 * Shared helpers for activities: a configurable alert dialog, signing out, hiding the keyboard and
 * reading API JSON replies.
 */
package com.ixlelix.storyDownload.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ixlelix.storyDownload.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogUtils {

    public static void showDialog(Activity activity, String title, String message, String confirmText, String cancelText,
                                  SweetAlertDialog.OnSweetClickListener onConfirm,
                                  SweetAlertDialog.OnSweetClickListener onCancel, int type) {
        // The cancel button shows only when cancelText is non-null, so passing null gives a
        // one-button dialog.
        new SweetAlertDialog(activity, type)
                .setTitleText(title)
                .setContentText(message)
                .setConfirmText(confirmText)
                .setCancelText(cancelText)
                .showCancelButton(cancelText != null)
                .setConfirmClickListener(onConfirm)
                .setCancelClickListener(onCancel)
                .show();
    }

    public static void logout(Activity activity) {
        // Storing null removes the session key, so getSession then returns null and the next
        // launch routes to sign-in.
        NetworkUtils.setSession(activity, null);
        activity.startActivity(new Intent(activity, LoginActivity.class));
        activity.finish();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so the call is skipped.
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The value as a string; "" where the key is missing or null. */
    public static String getJsonString(JSONObject jsonObject, String key) {
        return jsonObject.isNull(key) ? "" : jsonObject.optString(key);
    }

    public static boolean isResponseValid(String body) {
        try {
            // A missing status reads as "", so only a JSON body with status "ok" passes; a body
            // that is not JSON, such as "<html>", gives false.
            return new JSONObject(body).optString("status").equals("ok");
        } catch (JSONException e) {
            return false;
        }
    }
}
