/*
 * Boots MainActivity under Robolectric and reports where it leads: the update dialog's text, or
 * the started WebViewActivity with the URL it loads and its title. The loop advances the main
 * looper in 100 ms steps and sleeps briefly so the background HTTP call can finish. It has no
 * limit, so it waits until an activity is started or an alert dialog appears.
 */
package com.solvenex.dandelion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The start: Robolectric stands in for Android, which starts MainActivity from the manifest.
 * Not a test; run it by name, see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = null;
        while (next == null && ShadowAlertDialog.getLatestAlertDialog() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            next = shadowOf(main).getNextStartedActivity();
        }
        if (next == null) {
            Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("update dialog:\n" + ((TextView) dialog.findViewById(R.id.tv_content)).getText());
            return;
        }
        System.out.println("started: " + next.getComponent().getClassName());
        // The started intent is handed to the new activity so it runs with whatever extras
        // MainActivity put in it.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        System.out.println("loads: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("title bar: '" + ((TextView) web.findViewById(R.id.tv_title)).getText() + "'");
    }
}
