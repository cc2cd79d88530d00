package com.dravozo.app;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * DesignPackBridge — reads the one active .ubpack design pack this app owns from
 * app-private internal storage and hands its JSON to the WebView UI.
 *
 * Parsing is size-bounded and rejects absolute or traversing entry names.
 */
public class DesignPackBridge {
    private static final String TAG = "DravoZoDesign";
    // Anti zip-bomb / oversize guard: bound total decompressed bytes.
    private static final long MAX_PACK_BYTES = 16 * 1024 * 1024;

    private final Context ctx;

    public DesignPackBridge(Context c) { this.ctx = c.getApplicationContext(); }

    private File dir() {
        // Every file accessor goes through here, so the directory is created on first use. A
        // failed mkdirs is not reported and only shows up later as missing files.
        File d = new File(ctx.getFilesDir(), "design");  // internal, app-private
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }
    private File packFile() { return new File(dir(), "active.ubpack"); }

    // ── Dev-mode flag file ───
    private File flagFile() { return new File(dir(), "devmode.on"); }

    /** True when dev mode is enabled. */
    @JavascriptInterface
    public boolean devMode() {
        // Dev mode is simply whether the flag file exists; its contents are never read.
        return flagFile().isFile();
    }

    /** Toggle dev mode; returns the resulting state. */
    @JavascriptInterface
    public boolean setDevMode(boolean on) {
        try {
            // Creating an empty file turns dev mode on. The result of delete is ignored because
            // the state is re-read from disk right after.
            if (on) { new FileOutputStream(flagFile()).close(); }
            else { flagFile().delete(); }
            return devMode();
        } catch (Exception e) {
            Log.w(TAG, "devMode write failed", e);
            // Even after a failed write, the actual on-disk state is returned, so the page never
            // shows a state that was not saved.
            return devMode();
        }
    }

    /** Delete the active .ubpack. Returns true if a pack was cleared (or none existed). */
    @JavascriptInterface
    public boolean clearPack() {
        String retiredId = "";
        try {
            // The id is read from the parsed pack before deletion, and activePack parses the zip
            // twice here. With no pack, or an unreadable one, the id is "" and the event carries a
            // blank id.
            JSONObject m = new JSONObject(activePack().isEmpty() ? "{}" : activePack());
            retiredId = m.optString("id", "");
        } catch (Throwable ignored) { /* no active pack — emit blank rather than crash */ }
        // delete returns false for a missing file, but !isFile is then true, so clearing when
        // nothing exists still reports true. False means the file is still there.
        boolean cleared = packFile().delete() || !packFile().isFile();
        // Best-effort PACK_REMOVED notification; a failed emit never fails the clear.
        try {
            if (ctx != null) SuiteEvents.emit(ctx,
                SuiteContract.Action.PACK_REMOVED, retiredId, "dravozo-app");
        } catch (Throwable ignored) { /* best-effort */ }
        return cleared;
    }

    /**
     * Return the active .ubpack as a JSON string the WebView can apply, or "" if
     * none is present. Synthesizes the {schema,id,name,version,mode,tokens,objects}
     * shape from the zip's manifest/tokens/objects.
     */
    @JavascriptInterface
    public String activePack() {
        File f = packFile();
        if (!f.isFile()) return "";
        // Checks the compressed file size before the zip is opened.
        if (f.length() > MAX_PACK_BYTES) { Log.w(TAG, "pack too large: " + f.length()); return ""; }
        JSONObject manifest = null, tokens = null;
        JSONObject objects = new JSONObject();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(f))) {
            ZipEntry e;
            long total = 0;
            while ((e = zin.getNextEntry()) != null) {
                String name = e.getName();
                // Zip-slip guard: only relative names, no traversal.
                if (name == null || name.startsWith("/") || name.contains("..")) {
                    Log.w(TAG, "unsafe entry: " + name); return "";
                }
                // Entries whose size is not known in advance report -1 and add nothing, so this
                // running sum covers only declared sizes. readAll enforces the bound on bytes
                // actually read.
                total += e.getSize() > 0 ? e.getSize() : 0;
                if (total > MAX_PACK_BYTES) return "";    // bound decompressed bytes
                if ("manifest.json".equals(name)) {
                    manifest = new JSONObject(readAll(zin));
                } else if ("tokens.json".equals(name)) {
                    tokens = new JSONObject(readAll(zin));
                } else if (name.startsWith("objects/") && name.endsWith(".json")) {
                    JSONObject o = new JSONObject(readAll(zin));
                    String oid = o.optString("object", "");
                    // An object file without an "object" name is skipped. A later file with the
                    // same name replaces the earlier one in the map.
                    if (oid.isEmpty()) continue;
                    objects.put(oid, o.optJSONObject("props") == null
                        ? new JSONObject() : o.optJSONObject("props"));
                }
                // Unrecognized entries are skipped without being read; closeEntry and the next
                // getNextEntry move past their data.
                zin.closeEntry();
            }
        } catch (Exception ex) {
            Log.w(TAG, "pack read failed", ex);
            return "";
        }
        // Only the exact schema ubpack/1 is accepted, and a zip without manifest.json also gives
        // "". For example, a manifest with that schema, id a and no mode, plus objects/b.json
        // naming object b, gives mode dark and objects {"b":{...props}}.
        if (manifest == null || !"ubpack/1".equals(manifest.optString("schema"))) return "";
        try {
            JSONObject out = new JSONObject();
            out.put("schema", manifest.optString("schema"));
            out.put("id", manifest.optString("id"));
            out.put("name", manifest.optString("name"));
            out.put("version", manifest.optString("version"));
            // Missing string fields become "" through optString; only mode has its own default.
            out.put("mode", manifest.optString("mode", "dark"));
            out.put("tokens", tokens == null ? new JSONObject() : tokens);
            out.put("objects", objects);
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Read a zip entry's UTF-8 text, bounded. */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n; long read = 0;
        // Stops at the end of the entry, when read returns -1. The throw is caught by activePack,
        // which then returns "".
        while ((n = in.read(buf)) > 0) {
            read += n;
            if (read > MAX_PACK_BYTES) throw new IllegalStateException("entry too large");
            bos.write(buf, 0, n);
        }
        return bos.toString("UTF-8");
    }
}
