/*
 * Hosts the whole interface as a single WebView showing a bundled HTML page, and attaches six
 * JavaScript bridge objects to it under fixed global names. Link clicks are filtered so that only
 * bundled asset pages load in place, https links open in another app, and everything else is
 * ignored. The page's file picker is served by an external chooser activity, and the pending
 * callback is held in a field until onActivityResult delivers the pick. Back presses and, on API
 * 33 and later, the predictive back gesture both go to handleBack, which steps back through
 * WebView history before finishing.
 */
package com.dravozo.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public class MainActivity extends Activity {
    /**
     * Set only after the page is loaded and shown, and cleared in onDestroy; handleBack and
     * onDestroy check it for null for this reason.
     */
    public WebView mWebView;
    private static final int REQUEST_CODE_PICK_FILE = 1;
    // Pending WebView file-chooser callback
    public ValueCallback mFilePathCallback;
    public Object mBackCallback; // OnBackInvokedCallback (api33) — typed Object to keep the pre-33 path source-clean

    // Back navigation: go back in the WebView history if possible, otherwise finish.
    public void handleBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    // Activity result callback delivering the file chooser result to the pending ValueCallback
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left to the superclass.
        if (requestCode == REQUEST_CODE_PICK_FILE) {
            if (mFilePathCallback != null) {
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        results = new Uri[] { uri };
                    }
                }
                // A null array tells the WebView the pick was cancelled, which covers
                // RESULT_CANCELED, a null intent and an intent without data.
                mFilePathCallback.onReceiveValue(results);
                // Cleared after use so a later result cannot be delivered to the same callback a
                // second time.
                mFilePathCallback = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Routes the system back press to handleBack.
    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        try {
            // If attaching the insets throws, onCreate returns here with no content view and no
            // bridges, leaving an empty activity.
            ScreenInsets.attach(this, webView);
        } catch (Throwable ignored) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri uri = req.getUrl();
                String scheme = uri.getScheme(), path = uri.getPath();
                // Asset route allowed; https opens externally, everything else is dropped instead of rendering in-WebView
                if ("file".equals(scheme)) return path == null || !path.startsWith("/android_asset/");
                if ("https".equals(scheme)) {
                    // https URLs go to whatever app handles ACTION_VIEW. The WebView never
                    // navigates to them itself, because the method returns true below.
                    try { view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                    catch (ActivityNotFoundException ignored) { /* no handler — blank drop is safer */ }
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                try { Log.i("DravoZoJS", cm.message() + " (" + cm.lineNumber() + ")"); } catch (Throwable ignored) { /* log best-effort */ }
                // Returning false keeps WebView's default console handling as well as writing the
                // log line.
                return false;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Cancel any pending chooser, then store the new file path callback
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                // Open the file chooser
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
                } catch (ActivityNotFoundException e) {
                    mFilePathCallback = null;
                    // Clears the field and returns false to tell the WebView that no chooser was
                    // shown, so it does not wait on the callback.
                    return false;
                }
                return true;
            }
        });
        // Each bridge becomes a global in the page's JavaScript, for example window.DravoZo for
        // Bridge. These must be added before loadUrl, because interfaces only appear on the next
        // page load.
        webView.addJavascriptInterface(new Bridge(this), "DravoZo");
        webView.addJavascriptInterface(new ThemeBridge(this), "DravoZoTheme");
        webView.addJavascriptInterface(new BootBridge(this), "DravoZoBoot");
        webView.addJavascriptInterface(new PermsBridge(this), "DravoZoPerms");
        webView.addJavascriptInterface(new DesignPackBridge(this), "DravoZoDesign");
        webView.addJavascriptInterface(new ConfigBridge(this), "DravoZoConfig");
        WebView.setWebContentsDebuggingEnabled(false);
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
        mWebView = webView;
        Updater.check(this);

        // Android 13+ (api33): predictive-back callback so the system gesture feeds
        // the same handleBack path as onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OnBackInvokedCallback cb = new OnBackInvokedCallback() {
                @Override public void onBackInvoked() { handleBack(); }
            };
            mBackCallback = cb;
            // The callback is also kept in mBackCallback, while onBackPressed still handles back
            // on older releases.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
        }
    }

    @Override
    protected void onDestroy() {
        // After super.onDestroy, the WebView is stopped and destroyed, then the field is set to
        // null so a late handleBack just finishes.
        super.onDestroy();
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
    }
}
