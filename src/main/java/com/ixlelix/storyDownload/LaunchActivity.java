/*
 * Sends the user to the main screen when a session is stored and to sign-in otherwise, then closes
 * itself.
 */
package com.ixlelix.storyDownload;

import android.content.Intent;
import android.os.Bundle;

import com.ixlelix.storyDownload.common.NetworkUtils;

public class LaunchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (NetworkUtils.getSession(this) != null) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        // Finishing keeps this screen off the back stack.
        finish();
    }
}
