/*
 * Checks a remote versions file on a background thread and, when it lists a newer version than
 * APP_VERSION, shows a dialog on the UI thread that opens the APK download link. check() runs
 * fetchLatest(), which calls extractVersion() on the response body; compareVersions() decides
 * whether that version is newer, and showUpdateDialog() then builds the prompt. Network errors end
 * the check silently.
 */
package com.dravozo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Minimal updater: checks the published versions file and offers to download a newer APK. */
public final class Updater {
    public static final String VERSIONS_URL = "https://www.updates.example/assets/versions.json";
    public static final String DOWNLOAD_URL = "https://www.updates.example/downloads/dravozo.apk";
    public static final String APP_VERSION = "0.9.499";

    private Updater() {}

    public static void check(final Activity activity) {
        // Network I/O runs off the UI thread, because Android rejects it on the main thread; the
        // dialog is then posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override public void run() {
                final String latest;
                try {
                    latest = fetchLatest();
                } catch (Throwable ignored) {
                    return;
                }
                // A result equal to or older than APP_VERSION ends the check without any UI.
                if (latest == null || compareVersions(latest, APP_VERSION) <= 0) return;
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        showUpdateDialog(activity, latest);
                    }
                });
            }
        }, "dravozo-updater").start();
    }

    private static String fetchLatest() throws Exception {
        // The timestamp query parameter makes each request URL distinct, so a cached copy of the
        // file is not reused.
        // The system property dravozo.versions.url points the check at another server; the
        // published file is the default.
        URL url = new URL(System.getProperty("dravozo.versions.url", VERSIONS_URL)
                + "?v=" + System.currentTimeMillis());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setRequestProperty("User-Agent", "DravoZo/" + APP_VERSION);
        conn.setRequestProperty("Accept", "application/json");
        try {
            // Any status other than 200, including redirects, yields null, so no update is
            // offered.
            if (conn.getResponseCode() != 200) return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder body = new StringBuilder(1024);
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
            return extractVersion(body.toString());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Example: {"dravozo":{"apkVersion":"1.2.3","version":"1.2"}} returns "1.2.3"; if apkVersion
     * were "", the loop would fall back and return "1.2".
     */
    private static String extractVersion(String json) {
        int dravozo = json.indexOf("\"dravozo\"");
        if (dravozo < 0) return null;
        // The entry's fields end at the first '}' after its opening '{'.
        int open = json.indexOf('{', dravozo);
        int end = open < 0 ? -1 : json.indexOf('}', open);
        if (end < 0) end = json.length();
        boolean preferApk = true;
        int idx = json.indexOf("\"apkVersion\"", dravozo);
        if (idx >= 0 && idx < end) {
            idx += 13;
        } else {
            preferApk = false;
            idx = json.indexOf("\"version\"", dravozo);
            if (idx < 0 || idx >= end) return null;
            idx += 9;
        }
        // Takes the first quoted string after the key that ends before the entry's closing brace,
        // and accepts it only when it is 1 to 64 characters long.
        while (true) {
            int q1 = json.indexOf('"', idx);
            if (q1 >= 0 && q1 < end) {
                int q2 = json.indexOf('"', q1 + 1);
                if (q2 >= 0 && q2 < end) {
                    String v = json.substring(q1 + 1, q2);
                    if (!v.isEmpty() && v.length() <= 64) return v;
                }
            }
            // No usable "apkVersion" value: fall back to "version" once.
            if (!preferApk) return null;
            preferApk = false;
            idx = json.indexOf("\"version\"", dravozo);
            if (idx < 0 || idx >= end) return null;
            idx += 9;
        }
    }

    /**
     * Returns a negative, zero or positive value. Missing segments count as "0", so "1.0" equals
     * "1". All-digit segments compare as numbers, so "0.9.500" beats "0.9.499" and "0.10" beats
     * "0.9"; other segments compare as strings.
     */
    private static int compareVersions(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            String av = i < a.length ? a[i] : "0";
            String bv = i < b.length ? b[i] : "0";
            int cmp;
            if (av.matches("\\d+") && bv.matches("\\d+")) {
                long ai = Long.parseLong(av);
                long bi = Long.parseLong(bv);
                cmp = ai < bi ? -1 : (ai > bi ? 1 : 0);
            } else {
                cmp = av.compareTo(bv);
            }
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    private static void showUpdateDialog(final Activity activity, final String version) {
        // Showing a dialog on a finishing activity can throw, so the prompt is dropped instead.
        if (activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Update available — v" + version);
        builder.setMessage("A new DravoZo build (v" + version + ") is available.\nYou are on v" + APP_VERSION + ".");
        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL));
                    // The browser or download handler runs in its own task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(i);
                } catch (Throwable ignored) {}
            }
        });
        builder.setNegativeButton("Later", null);
        try { builder.show(); } catch (Throwable ignored) {}
    }
}
