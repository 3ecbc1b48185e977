/*
 * Launches the app under Robolectric through the package's launcher intent and prints the address
 * its WebView loaded, asserting nothing.
 */
package com.obdario.control;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: Robolectric, the app's host here, opens the launcher activity; this prints the address it loaded. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity
        // for the package.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obdario.control");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
