/*
 * Broadcasts one suite event to every component in SuiteContract.BROADCAST_TARGETS and once more
 * to this app's own package. All copies carry the same random event id, timestamp and source
 * package. A receiver that gets more than one copy therefore sees a repeated id, which
 * SuiteEventReceiver drops when no other event arrived in between.
 */
package com.dravozo.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Emits suite events: one explicit, permission-guarded broadcast per known
 * receiver plus a broadcast scoped to this app's own package.
 */
public final class SuiteEvents {

  public static final int CONTRACT_VERSION = SuiteContract.CONTRACT_VERSION;

  private SuiteEvents() {}

  public static void emit(Context ctx, String action) {
    emit(ctx, action, "", "");
  }

  public static void emit(Context ctx, String action, String packId, String host) {
    if (ctx == null || action == null) return;
    final Context app = ctx.getApplicationContext();
    final String eventId = UUID.randomUUID().toString();
    final long ts = System.currentTimeMillis();
    final String source = app.getPackageName();

    // Each target is sent separately and its failure ignored, so one bad target does not stop the
    // rest; receivers must hold THEME_PERMISSION to get these copies.
    for (SuiteContract.Target t : SuiteContract.BROADCAST_TARGETS) {
      try {
        Intent explicit = new Intent(action);
        explicit.setComponent(new ComponentName(t.pkg, t.cls));
        // A null pack id or host is sent as an empty string, matching how the receiver reads
        // missing extras.
        explicit.putExtra(SuiteContract.Extra.PACK_ID, packId == null ? "" : packId);
        explicit.putExtra(SuiteContract.Extra.HOST, host == null ? "" : host);
        explicit.putExtra(SuiteContract.Extra.SOURCE, source);
        explicit.putExtra(SuiteContract.Extra.EVENT_ID, eventId);
        explicit.putExtra(SuiteContract.Extra.CONTRACT_VERSION, CONTRACT_VERSION);
        explicit.putExtra(SuiteContract.Extra.TS, ts);
        app.sendBroadcast(explicit, SuiteContract.THEME_PERMISSION);
      } catch (Throwable ignored) {}
    }

    try {
      Intent pkgWide = new Intent(action);
      // Limiting this copy to this app's own package keeps it inside the app; it requires no
      // permission.
      pkgWide.setPackage(app.getPackageName());
      pkgWide.putExtra(SuiteContract.Extra.PACK_ID, packId == null ? "" : packId);
      pkgWide.putExtra(SuiteContract.Extra.HOST, host == null ? "" : host);
      pkgWide.putExtra(SuiteContract.Extra.SOURCE, source);
      pkgWide.putExtra(SuiteContract.Extra.EVENT_ID, eventId);
      pkgWide.putExtra(SuiteContract.Extra.CONTRACT_VERSION, CONTRACT_VERSION);
      pkgWide.putExtra(SuiteContract.Extra.TS, ts);
      app.sendBroadcast(pkgWide);
    } catch (Throwable ignored) {}
  }
}
