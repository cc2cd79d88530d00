/*
 * Gives the WebView page a set of native checks and actions it can call from JavaScript: whether
 * the app's accessibility service and device admin are active, battery-optimization status, status
 * bar height, refresh rate, haptics, device lock and the launcher icon variant. Settings screens
 * are opened by building an Intent and passing it to launch(), which posts a LaunchTask to the
 * main thread, so a failed start is only logged there and never reaches the caller. The icon
 * choice is kept in the "app_icon" preferences and re-applied by the constructor each time a
 * bridge is created. Every public method catches its own errors, so a JS call gets a default
 * result instead of an exception.
 */
package com.dravozo.app;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.JavascriptInterface;

import java.util.List;

/**
 * Native bridge exposed to the WebView for permission checks and system
 * actions. Activities are started with FLAG_ACTIVITY_NEW_TASK from the
 * application context. Every call is wrapped tightly: the bridge must never
 * throw on the JS thread and crash the app.
 */
public class PermsBridge {

  // One activity-alias per variant ("Icon" + capitalised name), see iconAlias().
  private static final String[] ICON_VARIANTS = new String[] {
    "default", "green", "gold", "mono"
  };

  /**
   * The application context, used by every call below for system services, preferences and
   * launches; the context handed in (MainActivity) is kept as host for the window calls.
   */
  private final Context ctx;        // application context
  private final Context host;       // the Activity, for requestHighRefresh and statusBarInset

  /**
   * Applying the icon here also writes the normalized variant back, so an unrecognized saved value
   * becomes "default" after the first start.
   */
  public PermsBridge(Context c) {
    ctx = c.getApplicationContext();
    host = c;
    // Re-apply the saved icon on every process start.
    try { applyIcon(ctx, appIcon()); } catch (Throwable t) {}
  }

  /**
   * The Intent is changed in place to add FLAG_ACTIVITY_NEW_TASK, which a start from a
   * non-Activity context requires. The start itself runs later on the main looper, so this method
   * returns before the activity launches and any exception appears only in LaunchTask's log.
   */
  private void launch(Intent i) {
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    new Handler(Looper.getMainLooper()).post(new LaunchTask(ctx, i));
  }

  // Phone-management accessibility: is our service enabled?
  @JavascriptInterface
  public boolean accessibilityOn() {
    try {
      AccessibilityManager am = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
      if (am == null) return false;
      // FEEDBACK_ALL_MASK asks for enabled services of every feedback type; a match is any enabled
      // service whose package equals this app's package name, so the service class itself is not
      // checked.
      List<AccessibilityServiceInfo> on = am.getEnabledAccessibilityServiceList(
          AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
      for (AccessibilityServiceInfo s : on) {
        if (s.getResolveInfo() != null && s.getResolveInfo().serviceInfo != null) {
          String pkg = s.getResolveInfo().serviceInfo.packageName;
          if (ctx.getPackageName().equals(pkg)) return true;
        }
      }
      // The manager can lag right after enabling; fall back to live instance.
      return DravoZoA11y.hasInstance();
    } catch (Throwable t) { return DravoZoA11y.hasInstance(); }
  }

  @JavascriptInterface
  public void openAccessibility() {
    launch(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
  }

  // Request the highest refresh rate the current display supports.
  @JavascriptInterface
  public void requestHighRefresh() {
    try {
      Activity a = (Activity) host;
      // Keeps the highest rate among the display's modes, e.g. modes at 60, 90 and 120 Hz give
      // 120, which is then set as the window's preferred rate.
      float best = 0f;
      for (Display.Mode m : a.getWindowManager().getDefaultDisplay().getSupportedModes()) {
        if (m.getRefreshRate() > best) best = m.getRefreshRate();
      }
      if (best > 0) {
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        lp.preferredRefreshRate = best;
        a.getWindow().setAttributes(lp);
      }
    } catch (Throwable t) {}
  }

  // Real status bar height in CSS px.
  @JavascriptInterface
  public float statusBarInset() {
    try {
      float density = ctx.getResources().getDisplayMetrics().density;
      int px = 0;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && host instanceof Activity) {
        WindowInsets wi = ((Activity) host).getWindow().getDecorView().getRootWindowInsets();
        if (wi != null) px = wi.getInsets(WindowInsets.Type.systemBars()).top;
      }
      // The system dimension resource is used when window insets are unavailable or report zero.
      if (px <= 0) {
        int res = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (res > 0) px = ctx.getResources().getDimensionPixelSize(res);
      }
      // Device pixels are divided by density to get CSS px, e.g. 72 px at density 3.0 returns 24;
      // a zero density divides by 1 instead.
      return px / (density > 0 ? density : 1f);
    } catch (Throwable t) { return 0f; }
  }

  // Whether the app is exempt from battery optimizations.
  @JavascriptInterface
  public boolean batteryUnrestricted() {
    try {
      PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      if (pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) return true;
    } catch (Throwable t) {}
    return false;
  }

  // Ask for the exemption directly; fall back to the general settings list.
  @JavascriptInterface
  public void requestBattery() {
    try {
      // The direct request carries this app's package as a package: URI so the system dialog
      // targets it; the catch opens the general list only if building or posting this Intent
      // throws.
      Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      i.setData(Uri.parse("package:" + ctx.getPackageName()));
      launch(i);
    } catch (Throwable t) {
      launch(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }
  }

  @JavascriptInterface
  public boolean openLauncherSettings() {
    // Open the launcher's settings screen, whichever build is installed.
    String[] targets = new String[] {
      "com.unbolt.home.debug",
      "com.unbolt.home",
    };
    // Targets are tried in order, debug build first; launch() hands the start to the main thread,
    // so true here means the Intent was posted, not that the activity opened.
    for (String pkg : targets) {
      try {
        Intent i = new Intent();
        i.setComponent(new ComponentName(pkg, "com.unbolt.home.ui.preferences.PreferenceActivity"));
        launch(i);
        return true;
      } catch (Throwable ignore) {}
    }
    return false;
  }

  // Runs a global action through the accessibility service. Returns whether
  // the action was performed.
  @JavascriptInterface
  public boolean action(int code) {
    // Passes the code to DravoZoA11y.perform unchanged; the result is whatever that method
    // reports.
    return DravoZoA11y.perform(code);
  }

  // Is our device-admin active?
  @JavascriptInterface
  public boolean deviceAdminOn() {
    try {
      DevicePolicyManager dpm =
          (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
      if (dpm == null) return false;
      // The admin component is DravoZoAdmin in this package, the same component lockNow checks
      // before locking.
      return dpm.isAdminActive(
          new ComponentName(ctx, DravoZoAdmin.class));
    } catch (Throwable t) { return false; }
  }

  // Opens the system device-admin list so the user can activate ours.
  @JavascriptInterface
  public String requestDeviceAdmin() {
    Intent i = new Intent();
    i.setComponent(new ComponentName("com.android.settings",
      "com.android.settings.Settings$DeviceAdminSettingsActivity"));
    launch(i);
    // Returns "admin-list" without waiting for the launch, naming the screen that was opened
    // rather than whether activation succeeded.
    return "admin-list";
  }

  // Open system security settings.
  @JavascriptInterface
  public void openSecurity() {
    try { launch(new Intent(Settings.ACTION_SECURITY_SETTINGS)); } catch (Throwable t) {}
  }

  // Lock the device: through device admin when it is active, otherwise via
  // the accessibility service's lock-screen global action.
  @JavascriptInterface
  public boolean lockNow() {
    try {
      DevicePolicyManager dpm =
          (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
      // Device admin is checked first because DevicePolicyManager.lockNow needs an active admin;
      // otherwise the accessibility global action decides the return value.
      if (dpm != null && dpm.isAdminActive(new ComponentName(ctx, DravoZoAdmin.class))) {
        dpm.lockNow();
        return true;
      }
      return DravoZoA11y.perform(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
    } catch (Throwable t) {
      return false;
    }
  }

  @JavascriptInterface
  public String appIcon() {
    // Reads the saved variant, or "default" when none is saved; a value written by applyIcon is
    // always one of ICON_VARIANTS.
    return ctx.getSharedPreferences("app_icon", Context.MODE_PRIVATE).getString("app_icon_variant", "default");
  }

  private static ComponentName iconAlias(Context c, String variant) {
    // Builds the alias class name as package + ".Icon" + variant with its first letter
    // upper-cased, e.g. "gold" gives <package>.IconGold; an empty variant would make substring
    // throw, but callers here only pass ICON_VARIANTS entries.
    String name = c.getPackageName() + ".Icon"
        + variant.substring(0, 1).toUpperCase() + variant.substring(1);
    return new ComponentName(c.getPackageName(), name);
  }

  // Switches the app's launcher icon by enabling the matching manifest
  // activity-alias and disabling the others. Unknown variants fall back to
  // "default". The choice is saved so it can be re-applied on start.
  private static void applyIcon(Context c, String variant) {
    String target = "default";
    // Normalizes the request, e.g. "blue" matches nothing and stays "default".
    for (String v : ICON_VARIANTS) if (v.equals(variant)) { target = v; break; }
    for (String v : ICON_VARIANTS) {
      try {
        // Every alias is set explicitly, the target enabled and the rest disabled, so exactly one
        // launcher entry remains. DONT_KILL_APP keeps the running process alive, and an alias that
        // fails is skipped without stopping the others.
        c.getPackageManager().setComponentEnabledSetting(iconAlias(c, v),
            v.equals(target)
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
      } catch (Throwable ignore) {}
    }
    // The normalized target is saved, not the raw argument, so appIcon() reports what was actually
    // applied.
    c.getSharedPreferences("app_icon", Context.MODE_PRIVATE).edit().putString("app_icon_variant", target).apply();
  }

  @JavascriptInterface
  public boolean setAppIcon(String variant) {
    // A null variant becomes "default"; because applyIcon catches failures per alias, false comes
    // only from an error outside those catches, such as the preference write.
    try { applyIcon(ctx, variant == null ? "default" : variant); return true; }
    catch (Throwable t) { return false; }
  }

  @JavascriptInterface
  public boolean ready() {
    // Reports only whether DravoZoA11y has a live instance, unlike accessibilityOn, which first
    // asks the AccessibilityManager.
    return DravoZoA11y.hasInstance();
  }

  // Short haptic tap, clamped to 1..30 ms at the default amplitude.
  // No-op on devices without a vibrator.
  @JavascriptInterface
  public boolean vibrate(int ms) {
    try {
      Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
      if (v == null || !v.hasVibrator()) return false;
      // Clamps the requested length, e.g. 100 becomes 30 and 0 or -5 becomes 1.
      long dur = Math.max(1, Math.min(30, ms));
      v.vibrate(VibrationEffect.createOneShot(dur, VibrationEffect.DEFAULT_AMPLITUDE));
      return true;
    } catch (Throwable t) { return false; }
  }

  /**
   * Carries one Intent to the main thread and starts it with the stored context; failures are
   * logged under DravoZoPerms instead of being thrown.
   */
  private static final class LaunchTask implements Runnable {

    private final Context context;
    private final Intent intent;

    LaunchTask(Context context, Intent intent) {
      this.context = context;
      this.intent = intent;
    }

    @Override
    public void run() {
      try {
        context.startActivity(intent);
      } catch (Throwable t) {
        Log.w("DravoZoPerms", "launch failed: " + t);
      }
    }
  }
}
