package com.dravozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DesignConfigTest {
  private Page page;

  @Before
  public void open() throws Exception {
    page = new Page();
  }

  @After
  public void close() {
    page.close();
  }

  private File pack(byte[] zip) throws Exception {
    File dir = new File(page.activity.getFilesDir(), "design");
    dir.mkdirs();
    File f = new File(dir, "active.ubpack");
    Files.write(f.toPath(), zip);
    return f;
  }

  @Test
  public void designPackIsReadAndCleared() throws Exception {
    assertEquals("designDevOn: true", page.click("designDevOn", "designOut"));
    assertEquals("designDev: true", page.click("designDev", "designOut"));
    assertEquals("designDevOff: false", page.click("designDevOff", "designOut"));
    assertEquals("designPack: no active pack", page.click("designPack", "designOut"));
    File f = pack(BootTest.zip(
        "manifest.json", "{\"schema\":\"ubpack/1\",\"id\":\"night\",\"name\":\"Night\",\"version\":\"2\"}",
        "tokens.json", "{\"accent\":\"#ff8800\"}",
        "objects/clock.json", "{\"object\":\"clock\",\"props\":{\"size\":12}}",
        "objects/nameless.json", "{\"props\":{\"size\":1}}"));
    assertEquals("designPack: night", page.click("designPack", "designOut"));
    assertEquals("manifest: {\"schema\":\"ubpack/1\",\"id\":\"night\",\"name\":\"Night\","
        + "\"version\":\"2\",\"mode\":\"dark\"}", page.text("designManifest"));
    assertEquals("tokens: {\"accent\":\"#ff8800\"}", page.text("designTokens"));
    assertEquals("objects: {\"clock\":{\"size\":12}}", page.text("designObjects"));

    assertEquals("designClear: PACK_REMOVED", page.click("designClear", "designOut"));
    assertFalse(f.exists());
    assertEquals("", page.text("designManifest"));
    assertEquals("night", RuntimeEnvironment.getApplication()
        .getSharedPreferences(SuiteContract.RECEIPTS_PREFS, 0).getString("last_pack_applied_id", ""));
  }

  @Test
  public void packsOfAnotherSchemaOrWithUnsafeNamesAreIgnored() throws Exception {
    pack(BootTest.zip("manifest.json", "{\"schema\":\"ubpack/2\",\"id\":\"x\"}"));
    assertEquals("designPack: no active pack", page.click("designPack", "designOut"));
    pack(BootTest.zip("manifest.json", "{\"schema\":\"ubpack/1\",\"id\":\"x\"}", "../evil.json", "{}"));
    assertEquals("designPack: no active pack", page.click("designPack", "designOut"));
  }

  @Test
  public void moduleConfigChangesTheProviderStore() throws Exception {
    assertEquals("missing: cfgKey", page.click("cfgPut", "cfgOut"));
    page.set("cfgKey", "dock").set("cfgValue", "on");
    assertEquals("put: true / remote: 1 keys {\"dock\":\"on\"}", page.click("cfgPut", "cfgOut"));
    page.set("cfgKey", "grid").set("cfgValue", "5");
    assertEquals("put: true / remote: 2 keys {\"dock\":\"on\",\"grid\":\"5\"}", page.click("cfgPut", "cfgOut"));
    page.set("cfgKey", "dock");
    assertEquals("delete: true / remote: 1 keys {\"grid\":\"5\"}", page.click("cfgDelete", "cfgOut"));
    assertEquals("delete: false / remote: 1 keys {\"grid\":\"5\"}", page.click("cfgDelete", "cfgOut"));
    assertEquals("cfgClear: true / remote: 0 keys {}", page.click("cfgClear", "cfgOut"));
    assertEquals("cfgStatus: remote: 0 keys {}", page.click("cfgStatus", "cfgOut"));
    // Empty or non-object settings never reach the provider.
    ConfigBridge bridge = new ConfigBridge(page.activity);
    assertFalse(bridge.push("{}"));
    assertFalse(bridge.push("[1]"));
    assertTrue(bridge.status().endsWith("0 keys {}"));
  }
}
