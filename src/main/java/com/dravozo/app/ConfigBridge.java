/*
 * Forwards settings commands from the WebView page to a content provider in another package, by
 * calling ContentResolver.call on a fixed URI with a method name and one string argument. Each
 * write method turns the reply Bundle into a boolean by reading its ok flag. Any exception or
 * missing reply counts as failure, so the page only ever sees true, false or a status string.
 */
package com.dravozo.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * ConfigBridge — forwards settings JSON from the WebView UI to the dravozo-xposed
 * ContentProvider through ContentResolver.call.
 */
public class ConfigBridge {
    public static final String AUTHORITY = "com.dravozo.xposed.prefs";
    public static final Uri URI = Uri.parse(
        "content://" + AUTHORITY + "/config");

    private final Context context;

    public ConfigBridge(Context context) {
        // Keeps the application context so the bridge does not hold on to the Activity that
        // created it.
        this.context = context.getApplicationContext();
    }

    /** Persist the full settings JSON. Returns true on success. */
    @JavascriptInterface
    public boolean push(String json) {
        try {
            if (json == null) return false;
            // Reject an empty string, non-JSON and an empty object before touching
            // the resolver.
            if (json.isEmpty()) return false;
            // Parses only to validate: "{}" has length 0 and is refused, while a JSON array or
            // malformed text throws and ends as false. The original string is sent, not the parsed
            // object.
            if (new JSONObject(json).length() == 0) return false;
            Bundle out = call("put", json);
            return out != null && out.getBoolean("ok", false);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Delete a single settings key via the provider ("delete" method). Returns true on success. */
    @JavascriptInterface
    public boolean remove(String key) {
        try {
            if (key == null || key.isEmpty()) return false;
            Bundle out = call("delete", key);
            return out != null && out.getBoolean("ok", false);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Drop the remote settings. Returns true on success. */
    @JavascriptInterface
    public boolean clear() {
        try {
            Bundle out = call("clear", null);
            return out != null && out.getBoolean("ok", false);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Diagnostic: "remote: reason" if the provider replies ok, else "unavailable: reason". */
    @JavascriptInterface
    public String status() {
        try {
            Bundle out = call("status", null);
            if (out == null) return "unavailable: no reply";
            // Combines the ok flag with the provider's reason. For example, ok true with reason x
            // gives "remote: x", and a missing reason leaves "remote: ".
            return (out.getBoolean("ok", false) ? "remote" : "unavailable")
                + ": " + out.getString("reason", "");
        } catch (Throwable t) {
            return "unavailable: " + t;
        }
    }

    private Bundle call(String method, String arg) {
        // Extras are always null, so the provider receives everything through method and arg.
        // clear and status send a null arg.
        return context.getContentResolver().call(URI, method, arg, null);
    }
}
