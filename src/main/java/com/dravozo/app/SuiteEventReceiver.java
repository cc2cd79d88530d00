/*
 * Accepts suite event broadcasts and stores the most recent one in the suite_receipts preferences,
 * along with separate last-installed and last-applied pack records. Extras are read through str(),
 * which turns absent or literal "null" values into empty strings. An event whose id equals the
 * stored last id is dropped before anything is written.
 */
package com.dravozo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Records receipts of suite events in shared preferences, ignoring repeated
 * event ids. Malformed input degrades to a log line.
 */
public class SuiteEventReceiver extends BroadcastReceiver {

  private static final String TAG = "SuiteEventReceiver";

  @Override
  public void onReceive(Context ctx, Intent i) {
    try {
      final String action = i == null ? "" : String.valueOf(i.getAction());
      // String.valueOf turns a missing action into the text "null", so that text is rejected along
      // with empty actions.
      if (i == null || action == null || action.isEmpty() || "null".equals(action)) return;

      final String id = str(i, SuiteContract.Extra.EVENT_ID);
      final int contractVersion = i.getIntExtra(SuiteContract.Extra.CONTRACT_VERSION, 0);
      final String source = str(i, SuiteContract.Extra.SOURCE);
      final String packId = str(i, SuiteContract.Extra.PACK_ID);
      final String host = str(i, SuiteContract.Extra.HOST);
      // A missing timestamp falls back to the time the event is received.
      final long ts = i.hasExtra(SuiteContract.Extra.TS)
          ? i.getLongExtra(SuiteContract.Extra.TS, System.currentTimeMillis())
          : System.currentTimeMillis();

      // An unknown version is only logged; the event is still recorded.
      if (!SuiteContract.isKnownContractVersion(contractVersion)) {
        Log.w(TAG, "unknown contractVersion=" + contractVersion
            + " action=" + action + " source=" + source);
      }
      Log.i(TAG, "got " + action + (packId.isEmpty() ? "" : " pack=" + packId));

      if (ctx == null) return;
      SharedPreferences sp = ctx.getSharedPreferences(SuiteContract.RECEIPTS_PREFS, Context.MODE_PRIVATE);
      // Only the single last id is remembered, so the sequence A, B, A records the second A again;
      // events with an empty id are never treated as duplicates.
      if (!id.isEmpty() && id.equals(sp.getString("last_event_id", null))) {
        Log.i(TAG, "duplicate event ignored: " + id);
        return;
      }

      SharedPreferences.Editor e = sp.edit();
      // An empty id leaves the previously stored id in place.
      if (!id.isEmpty()) e.putString("last_event_id", id);
      e.putString("last_event_action", action);
      e.putString("last_event_source", source);
      e.putLong("last_event_at", ts);
      e.putInt("last_event_contract_version", contractVersion);

      if (SuiteContract.Action.PACK_INSTALLED.equals(action)) {
        if (!packId.isEmpty()) {
          e.putString("last_pack_installed_id", packId);
          e.putString("last_pack_installed_host", host);
          e.putLong("last_pack_installed_at", ts);
        }
      } else if (SuiteContract.Action.PACK_APPLIED.equals(action)
          || SuiteContract.Action.PACK_REMOVED.equals(action)) {
        if (!packId.isEmpty()) {
          e.putString("last_pack_applied_id", packId);
          e.putString("last_pack_applied_host", host);
          e.putLong("last_pack_applied_at", ts);
        }
      }

      // All keys for this event go out in one asynchronous apply.
      e.apply();
    } catch (Throwable t) {
      try { Log.w(TAG, "event failed", t); } catch (Throwable ignored) {}
    }
  }

  private static String str(Intent i, String key) {
    String v = i.getStringExtra(key);
    return v == null || "null".equals(v) ? "" : v;
  }
}
