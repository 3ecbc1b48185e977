/*
 * Robolectric tests of the activity's shell. The launcher must start it with JavaScript on and the
 * app address loaded. Pull-to-refresh must reload and keep spinning until the page finishes. Only
 * a failed main document may bring up the offline screen, whose retry button hides it and reloads.
 * Each test drives the WebViewClient the activity installed, fetched from the WebView's shadow,
 * rather than loading anything over the network.
 */
package com.obdario.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // SwipeRefreshLayout calls its listener when the spinner's animation ends, as frames are drawn.
        ShadowView.setUseRealDrawTraversals(true);
        // Resolving the launch intent through the package manager checks that the manifest
        // declares MainActivity as the launcher; the first test then asserts its category and
        // component.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obdario.control");
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    @After
    public void tearDown() {
        // The flag is static, so it is turned off again to keep it from leaking into other test
        // classes.
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void launcherLoadsWebAppWithJavaScript() {
        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        assertEquals(MainActivity.APP_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.isShown());
        assertFalse(activity.findViewById(R.id.offlineLayout).isShown());
    }

    @Test
    public void pullDownReloadsUntilPageFinishes() {
        SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipeRefresh);
        long time = SystemClock.uptimeMillis();
        // A drag from y=10 to y=600 in 20-pixel steps is long enough for the layout to start a
        // refresh; all events share one timestamp.
        swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 600, 0));
        // Lets a second of animation frames run so that the spinner ends its animation and calls
        // webView::reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(swipeRefresh.isRefreshing());
        // The page never finishes on its own here, so the test invokes onPageFinished itself.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, MainActivity.APP_URL);
        assertFalse(swipeRefresh.isRefreshing());
    }

    @Test
    public void failedMainPageShowsOfflineScreenAndRetryReloads() {
        failLoad(true);

        LinearLayout offline = activity.findViewById(R.id.offlineLayout);
        assertTrue(offline.isShown());
        // Relies on the offline layout holding the title as its first child and the message as its
        // second.
        assertEquals(activity.getString(R.string.offline_title), ((TextView) offline.getChildAt(0)).getText());
        assertEquals(activity.getString(R.string.offline_message), ((TextView) offline.getChildAt(1)).getText());
        Button retry = activity.findViewById(R.id.btnRetry);
        assertEquals(activity.getString(R.string.retry), retry.getText());

        retry.performClick();
        assertFalse(offline.isShown());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void failedSubResourceLeavesPageShown() {
        failLoad(false);

        assertFalse(activity.findViewById(R.id.offlineLayout).isShown());
    }

    private void failLoad(boolean mainFrame) {
        // A dynamic proxy implements WebResourceRequest, answering isForMainFrame with the given
        // flag and null for any other method; the error is passed as null because the client reads
        // only the request.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedError(webView, request, null);
    }
}
