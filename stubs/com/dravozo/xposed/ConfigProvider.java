/*
 * Stand-in for the settings provider of the separate com.dravozo.xposed module app, which is not
 * part of this project. It answers ContentResolver.call on com.dravozo.xposed.prefs the way
 * ConfigBridge expects: "put" merges a JSON object's keys into the store, "delete" removes one key,
 * "clear" empties the store and "status" reports the number of keys. Every reply carries ok and
 * reason. A run under Robolectric registers it with Robolectric.buildContentProvider.
 */
package com.dravozo.xposed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.Iterator;

public class ConfigProvider extends ContentProvider {

  private JSONObject store = new JSONObject();

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public synchronized Bundle call(String method, String arg, Bundle extras) {
    Bundle out = new Bundle();
    try {
      if ("put".equals(method)) {
        JSONObject in = new JSONObject(arg);
        for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
          String k = keys.next();
          store.put(k, in.get(k));
        }
        return reply(out, true, "stored " + in.length());
      }
      if ("delete".equals(method)) {
        return reply(out, store.remove(arg) != null, arg);
      }
      if ("clear".equals(method)) {
        store = new JSONObject();
        return reply(out, true, "cleared");
      }
      if ("status".equals(method)) {
        return reply(out, true, store.length() + " keys " + store);
      }
      return reply(out, false, "unknown method " + method);
    } catch (Exception e) {
      return reply(out, false, String.valueOf(e.getMessage()));
    }
  }

  private static Bundle reply(Bundle out, boolean ok, String reason) {
    out.putBoolean("ok", ok);
    out.putString("reason", reason);
    return out;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
