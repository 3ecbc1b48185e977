/*
 * Hosts the web app in a full-screen WebView and connects its ticket printing to a Bluetooth
 * thermal printer. onCreate wires up the WebView, pull-to-refresh and the offline screen, then
 * loads the site. The page calls printTicket from JavaScript, and that method decodes the image
 * and hands it to ThermalPrinterManager on the UI thread. The manager reports the result through
 * onSuccess or onError, which show it as toasts.
 */
package com.obdario.control;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainActivity extends Activity implements ThermalPrinterManager.Callback {

    /**
     * Package-visible so that tests can compare the loaded address with it.
     */
    static final String APP_URL = "https://obdario.com/";

    private ThermalPrinterManager printerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView webView = findViewById(R.id.webView);
        View offlineLayout = findViewById(R.id.offlineLayout);
        SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeRefresh);
        printerManager = new ThermalPrinterManager(this);

        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes every @JavascriptInterface method of this activity to the page as
        // window.Android, so the page can call printTicket.
        webView.addJavascriptInterface(this, "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed top-level document swaps in the offline screen; a failed image or
                // script leaves the page as it is.
                if (request.isForMainFrame()) {
                    offlineLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        swipeRefresh.setOnRefreshListener(webView::reload);
        findViewById(R.id.btnRetry).setOnClickListener(view -> {
            // Hides the offline screen before reloading; if the reload fails again,
            // onReceivedError shows it once more.
            offlineLayout.setVisibility(View.GONE);
            webView.reload();
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1);
        }
        webView.loadUrl(APP_URL);
    }

    /** Called by the page as Android.printTicket(dataUrl) with a PNG data URL. */
    @JavascriptInterface
    public void printTicket(String dataUrl) {
        // Decodes only what follows the first comma, e.g. the payload of
        // data:image/png;base64,...; with no comma, indexOf gives -1 and the whole string is
        // decoded.
        byte[] png = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // JavaScript bridge calls arrive off the main thread, so the print, which may show a
        // chooser and toasts, is posted to the UI thread.
        runOnUiThread(() -> printerManager.print(bitmap, this));
    }

    @Override
    public void onSuccess(String printerName) {
        Toast.makeText(this, "Ticket enviado a " + printerName + ".", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
