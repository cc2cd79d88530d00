/*
 * Serves the saved theme as a single cursor row to apps that run as this app or share its signing
 * certificates, and refuses all writes. query() checks the path and then the caller through
 * callerIsFamily(), and only then reads the private preferences file "dravozo_theme". Every exit
 * returns a cursor with the full COLUMNS schema, so callers always see the same columns, with zero
 * or one row.
 */
package com.dravozo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

import java.util.Arrays;

/**
 * ContentProvider that exposes DravoZo's current theme to other apps.
 *
 * - `query()` returns data ONLY when the caller is this app or shares its signing
 *   certificates. Any other caller gets an empty cursor with the correct schema --
 *   enough to confirm the provider exists but no actual theme values.
 * - Writes are not supported: insert/update/delete throw UnsupportedOperationException.
 *
 * Accepted paths: empty or "/theme".
 */
public class ThemeProvider extends ContentProvider {

    /**
     * Column order must match the value order in query()'s addRow call, since MatrixCursor places
     * values by position; add or move a column in both places.
     */
    public static final String[] COLUMNS = new String[] {
        "version","seed","primary","secondary","tertiary",
        "neutral","neutral_variant","background","surface","on_surface",
        "icon_shape","font_family","source","updated_at"
    };

    /**
     * Nothing is cached at creation, because preferences are read again on every query and the
     * next query sees later changes.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Context ctx = getContext();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (ctx == null) return cursor;

        // A null URI, or a URI whose getPath() is null or empty, is treated like "/theme";
        // "/theme/x" or "/other" gets an empty cursor.
        String path = uri == null ? "" : uri.getPath();
        if (path != null && !path.isEmpty() && !path.equals("/theme")) return cursor;

        if (!callerIsFamily()) return cursor;  // callers outside the family get an empty cursor

        // A stored "version" of 0 or below, or no stored value, means no theme has been saved, so
        // no row is added.
        SharedPreferences p = ctx.getSharedPreferences(ThemeBridge.PREFS, Context.MODE_PRIVATE);
        int version = p.getInt("version", 0);
        if (version <= 0) return cursor;
        // Values follow COLUMNS order; missing colour keys read as 0, and font_family may be null.
        cursor.addRow(new Object[] {
            p.getInt("version", 1),
            p.getInt("seed", 0),
            p.getInt("primary", 0),
            p.getInt("secondary", 0),
            p.getInt("tertiary", 0),
            p.getInt("neutral", 0),
            p.getInt("neutral_variant", 0),
            p.getInt("background", 0),
            p.getInt("surface", 0),
            p.getInt("on_surface", 0),
            p.getString("icon_shape", "sammy"),
            p.getString("font_family", null),
            p.getString("source", "dravozo"),
            p.getLong("updated_at", 0L),
        });
        return cursor;
    }

    /**
     * The same item MIME type is returned for every URI, including paths that query() rejects.
     */
    @Override public String getType(Uri uri) { return "vnd.android.cursor.item/vnd.dravozo.theme"; }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("DravoZo theme provider is read-only");
    }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("DravoZo theme provider is read-only");
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("DravoZo theme provider is read-only");
    }

    /**
     * Allow same-app callers, plus any caller whose signing certificates match our own.
     * This lets apps signed like DravoZo read theme data while keeping everyone else locked out.
     * Null safe -- any error → deny.
     */
    private boolean callerIsFamily() {
        Context ctx = getContext();
        if (ctx == null) return false;
        // Binder.getCallingUid() gives the UID of the process making the IPC call, or this
        // process's own UID when the call is not coming through IPC.
        int callingUid = Binder.getCallingUid();
        if (callingUid == android.os.Process.myUid()) return true;

        try {
            PackageManager pm = ctx.getPackageManager();
            // Several packages can share one UID, so a match on any of them is enough.
            String[] pkgs = pm.getPackagesForUid(callingUid);
            if (pkgs == null || pkgs.length == 0) return false;
            PackageInfo self = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            for (String pkg : pkgs) {
                PackageInfo other = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                // Arrays.equals needs the same certificates in the same order; a package with no
                // signature array never matches.
                if (self.signatures != null && other.signatures != null &&
                    Arrays.equals(self.signatures, other.signatures)) {
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }
}
