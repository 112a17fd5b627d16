/*
 * Forwards straight to LaunchActivity and finishes itself, so the splash screen never stays on the
 * back stack.
 */
package com.ixlelix.storyDownload;

import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LaunchActivity.class));
        finish();
    }


}
