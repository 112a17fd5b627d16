/*
 * Not a check but a way to look at the app. It starts a StoryService and, beginning at the splash,
 * follows every activity each screen starts until one starts none. It then prints the visible
 * texts of that last screen, with a hint in brackets where a field is empty.
 */
package com.ixlelix.storyDownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import storyservice.StoryService;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StoryService service = new StoryService();
        System.setProperty("storyDownload.api", service.origin());
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each built activity is asked for its next started intent, so the loop ends on the first
        // screen that starts nothing.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println(activity.getClass().getSimpleName() + ":");
        print(activity.findViewById(android.R.id.content));
        service.stop();
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView textView = (TextView) view;
            System.out.println("  " + (textView.length() > 0 ? textView.getText() : "[" + textView.getHint() + "]"));
        }
        // Recurses into every child of a view group, shown or not; only the TextView check looks
        // at visibility.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
