package com.dravozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
  private static final String[] ROLES = {"seed", "primary", "secondary", "tertiary", "neutral",
      "neutralVariant", "background", "surface", "onSurface"};

  private static SharedPreferences receipts() {
    return RuntimeEnvironment.getApplication().getSharedPreferences(SuiteContract.RECEIPTS_PREFS, 0);
  }

  private static Cursor theme() {
    return RuntimeEnvironment.getApplication().getContentResolver()
        .query(ThemeBridge.CONTENT_URI, null, null, null, null);
  }

  @Test
  public void paletteIsSharedThroughProviderAndEvents() throws Exception {
    Page page = new Page();
    for (String role : ROLES) page.set("th_" + role, "#3366cc");
    page.set("th_primary", "ff112233").set("th_iconShape", "squircle");
    assertEquals("setPalette: THEME_CHANGED", page.click("themeSet", "themeOut"));
    assertEquals("#112233", page.eval("document.documentElement.style.props['--primary']"));
    assertEquals(SuiteContract.Action.THEME_CHANGED, receipts().getString("last_event_action", ""));
    Cursor c = theme();
    assertTrue(c.moveToFirst());
    assertEquals(1, c.getInt(c.getColumnIndex("version")));
    assertEquals(0xff112233, c.getInt(c.getColumnIndex("primary")));
    assertEquals("squircle", c.getString(c.getColumnIndex("icon_shape")));

    assertEquals("clear: THEME_RESET", page.click("themeClear", "themeOut"));
    assertEquals(SuiteContract.Action.THEME_RESET, receipts().getString("last_event_action", ""));
    assertEquals(0, theme().getCount());
    page.close();
  }

  @Test
  public void paletteRefusesBadHexAndEmptyFields() throws Exception {
    Page page = new Page();
    assertEquals("missing: th_seed", page.click("themeSet", "themeOut"));
    for (String role : ROLES) page.set("th_" + role, " #3366CC ");
    page.set("th_surface", "#36c");
    assertTrue(page.click("themeSet", "themeOut").startsWith("setPalette: refused"));
    page.set("th_surface", "#3366zz");
    assertTrue(page.click("themeSet", "themeOut").startsWith("setPalette: refused"));
    assertFalse(receipts().contains("last_event_action"));
    assertEquals(0, theme().getCount());
    page.close();
  }

  @Test
  public void providerAnswersTheFamilyOnly() {
    Robolectric.setupContentProvider(ThemeProvider.class, "com.dravozo.app.theme");
    ThemeBridge bridge = new ThemeBridge(RuntimeEnvironment.getApplication());
    assertTrue(bridge.setPalette("#000000", "#111111", "#222222", "#333333", "#444444",
        "#555555", "#666666", "#777777", "#888888", ""));
    PackageInfo self = new PackageInfo();
    self.packageName = "com.dravozo.app";
    self.signatures = new Signature[] {new Signature("0a0b")};
    PackageInfo stranger = new PackageInfo();
    stranger.packageName = "org.stranger";
    stranger.signatures = new Signature[] {new Signature("0c0d")};
    PackageInfo sibling = new PackageInfo();
    sibling.packageName = "com.dravozo.sibling";
    sibling.signatures = new Signature[] {new Signature("0a0b")};
    for (PackageInfo p : new PackageInfo[] {self, stranger, sibling}) {
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setPackagesForUid(Process.myUid() + 1, "org.stranger");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setPackagesForUid(Process.myUid() + 2, "com.dravozo.sibling");
    ShadowBinder.setCallingUid(Process.myUid() + 1);
    assertEquals(0, theme().getCount());
    ShadowBinder.setCallingUid(Process.myUid() + 2);
    assertEquals(1, theme().getCount());
    ShadowBinder.setCallingUid(Process.myUid());
    assertEquals(0, RuntimeEnvironment.getApplication().getContentResolver().query(
        ThemeBridge.CONTENT_URI.buildUpon().appendPath("x").build(), null, null, null, null).getCount());
  }

  @Test
  public void receiverRecordsEachEventOnce() {
    SuiteEventReceiver receiver = new SuiteEventReceiver();
    Intent applied = new Intent(SuiteContract.Action.PACK_APPLIED)
        .putExtra(SuiteContract.Extra.EVENT_ID, "e1")
        .putExtra(SuiteContract.Extra.PACK_ID, "pack-a")
        .putExtra(SuiteContract.Extra.TS, 5L);
    receiver.onReceive(RuntimeEnvironment.getApplication(), applied);
    // The same id again is a copy of the same event and changes nothing.
    receiver.onReceive(RuntimeEnvironment.getApplication(),
        new Intent(applied).putExtra(SuiteContract.Extra.PACK_ID, "pack-b"));
    assertEquals("pack-a", receipts().getString("last_pack_applied_id", ""));
    receiver.onReceive(RuntimeEnvironment.getApplication(),
        new Intent(SuiteContract.Action.PACK_INSTALLED)
            .putExtra(SuiteContract.Extra.EVENT_ID, "e2")
            .putExtra(SuiteContract.Extra.PACK_ID, "pack-c"));
    assertEquals("pack-c", receipts().getString("last_pack_installed_id", ""));
    assertEquals("pack-a", receipts().getString("last_pack_applied_id", ""));
    assertEquals("e2", receipts().getString("last_event_id", ""));
  }
}
