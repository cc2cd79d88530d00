/*
 * Lets the page store a generated color palette: every color is first checked as hex, then all are
 * written as ARGB ints to the dravozo_theme preferences with an incremented version counter. After
 * each change, observers of CONTENT_URI are notified and a THEME_CHANGED suite event is emitted;
 * clear() also emits THEME_RESET.
 */
package com.dravozo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;

/**
 * Saves the generated theme palette to preferences and notifies listeners
 * through the theme content URI and suite broadcasts.
 */
public class ThemeBridge {

  public static final String PREFS = "dravozo_theme";
  public static final String AUTHORITY = "com.dravozo.app.theme";
  public static final String PATH = "theme";
  public static final Uri CONTENT_URI =
      Uri.parse("content://" + AUTHORITY + "/" + PATH);
  public static final String ACTION_THEME_CHANGED = SuiteContract.Action.THEME_CHANGED;

  private final Context context;

  public ThemeBridge(Context context) {
    this.context = context.getApplicationContext();
  }

  @JavascriptInterface
  public boolean setPalette(
      String seed,
      String primary,
      String secondary,
      String tertiary,
      String neutral,
      String neutralVariant,
      String background,
      String surface,
      String onSurface,
      String iconShape) {
    String[] roles =
        new String[] {
          seed, primary, secondary, tertiary, neutral,
          neutralVariant, background, surface, onSurface,
        };
    // All roles are checked before any write, so one bad color returns false and leaves the stored
    // palette untouched.
    for (String role : roles) if (!isArgb(role)) return false;

    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // The counter becomes 1 on the first save and again after clear(), which resets it to 0.
    int version = prefs.getInt("version", 0) + 1;
    prefs.edit()
        .putInt("version", version)
        .putInt("seed", argb(seed))
        .putInt("primary", argb(primary))
        .putInt("secondary", argb(secondary))
        .putInt("tertiary", argb(tertiary))
        .putInt("neutral", argb(neutral))
        .putInt("neutral_variant", argb(neutralVariant))
        .putInt("background", argb(background))
        .putInt("surface", argb(surface))
        .putInt("on_surface", argb(onSurface))
        .putString("source", "dravozo")
        .putLong("updated_at", System.currentTimeMillis())
        .apply();

    // The optional icon shape is stored beside the palette.
    if (iconShape != null && !iconShape.isEmpty()) {
      // The shape is not validated, and a null or empty value keeps the previously stored shape.
      prefs.edit().putString("icon_shape", iconShape).apply();
    }
    notifyLauncher();
    return true;
  }

  @JavascriptInterface
  public void clear() {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Clearing removes every key, the icon shape included, before writing version 0.
    prefs.edit().clear().putInt("version", 0).apply();
    notifyLauncher();
    try { SuiteEvents.emit(context, SuiteContract.Action.THEME_RESET); } catch (Throwable ignored) {}
  }

  private void notifyLauncher() {
    try { context.getContentResolver().notifyChange(CONTENT_URI, null); }
    catch (Throwable ignored) {}

    try { SuiteEvents.emit(context, SuiteContract.Action.THEME_CHANGED); }
    catch (Throwable ignored) {}
  }

  static boolean isArgb(String value) {
    if (value == null) return false;
    String hex = value.trim();
    if (hex.startsWith("#")) hex = hex.substring(1);
    // Accepts RRGGBB or AARRGGBB with an optional leading # and surrounding spaces, e.g. "
    // #3366cc" passes and "#36c" does not.
    if (hex.length() != 6 && hex.length() != 8) return false;
    for (int i = 0; i < hex.length(); i++) {
      char c = hex.charAt(i);
      if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F'))
        return false;
    }
    return true;
  }

  // Parses RRGGBB (opaque) or AARRGGBB; invalid input yields opaque black.
  private static int argb(String value) {
    if (value == null) return 0xFF000000;
    String hex = value.trim();
    if (hex.startsWith("#")) hex = hex.substring(1);
    try {
      // Parsed as a long because 8 digits can exceed int range; "3366CC" gets 0xFF alpha and
      // becomes 0xFF3366CC, while "803366CC" keeps its own alpha and casts to a negative int.
      long c = Long.parseLong(hex, 16);
      if (hex.length() <= 6) c |= 0xFF000000L;
      return (int) c;
    } catch (Throwable t) {
      return 0xFF000000;
    }
  }
}
