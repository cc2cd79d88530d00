package com.dravozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class PermsTest {
  private Page page;

  @Before
  public void open() throws Exception {
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
        new Display.Mode(1080, 1920, 60f), new Display.Mode(1080, 1920, 120f));
    page = new Page();
  }

  @After
  public void close() {
    page.close();
  }

  private Intent started() {
    return shadowOf(page.activity.getApplication()).getNextStartedActivity();
  }

  @Test
  public void accessibilityServiceRunsGlobalActionsAndLocks() {
    assertEquals("permA11y: false", page.click("permA11y", "permOut"));
    assertEquals("action: false", page.set("actionCode", "1").click("permAction", "permOut"));
    DravoZoA11y service = Robolectric.setupService(DravoZoA11y.class);
    service.onServiceConnected();
    assertEquals("permA11y: true", page.click("permA11y", "permOut"));
    assertEquals("permReady: true", page.click("permReady", "permOut"));
    assertEquals("action: true", page.click("permAction", "permOut"));
    // Without an active device admin, lock goes through the service's lock-screen action.
    assertEquals("permLock: true", page.click("permLock", "permOut"));
    assertEquals(java.util.Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK,
        AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
        shadowOf(service).getGlobalActionsPerformed());
    service.onDestroy();
    assertEquals("permReady: false", page.click("permReady", "permOut"));
    page.click("permOpenA11y", "permOut");
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().getAction());
  }

  @Test
  public void deviceAdminLocksWhenActive() {
    assertEquals("permAdmin: false", page.click("permAdmin", "permOut"));
    assertEquals("permLock: false", page.click("permLock", "permOut"));
    assertEquals("permReqAdmin: admin-list", page.click("permReqAdmin", "permOut"));
    assertEquals("com.android.settings.Settings$DeviceAdminSettingsActivity",
        started().getComponent().getClassName());
    DevicePolicyManager dpm = page.activity.getSystemService(DevicePolicyManager.class);
    shadowOf(dpm).setActiveAdmin(new ComponentName(page.activity, DravoZoAdmin.class));
    assertEquals("permAdmin: true", page.click("permAdmin", "permOut"));
    assertEquals("permLock: true", page.click("permLock", "permOut"));
    assertTrue(page.activity.getSystemService(KeyguardManager.class).isDeviceLocked());
    page.click("permSecurity", "permOut");
    assertEquals(Settings.ACTION_SECURITY_SETTINGS, started().getAction());
  }

  @Test
  public void batteryRefreshInsetLauncherAndVibrate() {
    assertEquals("permBattery: false", page.click("permBattery", "permOut"));
    page.click("permReqBattery", "permOut");
    Intent request = started();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
    assertEquals("package:com.dravozo.app", request.getDataString());
    shadowOf(page.activity.getSystemService(PowerManager.class))
        .setIgnoringBatteryOptimizations("com.dravozo.app", true);
    assertEquals("permBattery: true", page.click("permBattery", "permOut"));

    // The highest mode of the display is set on MainActivity's own window.
    page.click("permRefresh", "permOut");
    assertEquals(120f, page.activity.getWindow().getAttributes().preferredRefreshRate, 0f);
    assertFalse(page.click("permInset", "permOut").endsWith(": 0"));

    assertEquals("permLauncher: true", page.click("permLauncher", "permOut"));
    assertEquals("com.unbolt.home.debug", started().getComponent().getPackageName());
    assertEquals("vibrate: true", page.set("vibrateMs", "100").click("permVibrate", "permOut"));
    assertEquals(30, shadowOf((android.os.Vibrator) page.activity.getSystemService(
        Context.VIBRATOR_SERVICE)).getMilliseconds());
  }

  @Test
  public void iconVariantSwitchesTheEnabledAlias() {
    PackageManager pm = page.activity.getPackageManager();
    assertEquals("[com.dravozo.app.IconDefault]", launcherEntries());
    assertEquals("permIcon: default", page.click("permIcon", "permOut"));
    page.eval("document.getElementById('iconVariant').value = 'gold'");
    assertEquals("permSetIcon: true gold", page.click("permSetIcon", "permOut"));
    for (String alias : new String[] {"IconDefault", "IconGreen", "IconGold", "IconMono"}) {
      assertEquals(alias, alias.equals("IconGold")
          ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
          : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          pm.getComponentEnabledSetting(new ComponentName(page.activity, "com.dravozo.app." + alias)));
    }
    assertEquals("[com.dravozo.app.IconGold]", launcherEntries());
    // An unknown variant falls back to the default alias.
    page.eval("document.getElementById('iconVariant').value = 'blue'");
    assertEquals("permSetIcon: true default", page.click("permSetIcon", "permOut"));
    assertEquals("[com.dravozo.app.IconDefault]", launcherEntries());
  }

  // The app's launcher entries: each alias that answers MAIN/LAUNCHER, and nothing else.
  private String launcherEntries() {
    java.util.List<String> names = new java.util.ArrayList<>();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage("com.dravozo.app");
    for (android.content.pm.ResolveInfo r
        : page.activity.getPackageManager().queryIntentActivities(main, 0)) {
      names.add(r.activityInfo.name);
    }
    return names.toString();
  }
}
