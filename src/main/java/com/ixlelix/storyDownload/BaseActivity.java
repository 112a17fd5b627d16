/*
 * Base activity for the app's screens. Any subclass that calls super.onCreate first sets up Fabric
 * with the Crashlytics and Answers kits before its own setup.
 */
package com.ixlelix.storyDownload;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics(), new Answers());
    }
}
