package com.dravozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dravozo.stubs.VersionsServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
  private Page page;

  @Before
  public void open() throws Exception {
    page = new Page();
  }

  @After
  public void close() {
    page.close();
  }

  /** A zip of name/content pairs. */
  static byte[] zip(String... entries) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry(entries[i]));
        zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  /** Picks a file in the page and saves it; returns the inspection of the cached copy. */
  private JSONObject pickSaveInspect(String name, byte[] data) throws Exception {
    page.eval("els.bootFile.files = [{ name: '" + name + "', b64: '"
        + Base64.encodeToString(data, Base64.NO_WRAP) + "' }]; els.bootFile.onchange();");
    assertTrue(page.click("bootSave", "bootOut").startsWith("save: /"));
    String inspect = page.click("bootInspect", "bootOut");
    return new JSONObject(inspect.substring("inspect: ".length()));
  }

  @Test
  public void qmgPackIsSavedInspectedAndUnpacked() throws Exception {
    assertEquals("missing: bootFile", page.click("bootSave", "bootOut"));
    JSONObject info = pickSaveInspect("my pack.zip",
        zip("anim/boot_loop2.qmg", "QM2", "anim/Shutdown.QMG", "QM3", "anim/intro.qmg", "QM1"));
    assertEquals("my_pack.zip", info.getString("name"));
    assertEquals("qmg-pack", info.getString("pack"));
    JSONArray entries = info.getJSONArray("entries");
    assertEquals("bootsamsungloop2.qmg", entries.getJSONObject(0).getString("target"));
    assertEquals("shutdown.qmg", entries.getJSONObject(1).getString("target"));
    assertEquals("bootsamsung.qmg", entries.getJSONObject(2).getString("target"));

    JSONArray unpacked = new JSONArray(page.click("bootUnpack", "bootOut").substring("unpack: ".length()));
    assertEquals(3, unpacked.length());
    assertEquals("QM3", new String(Files.readAllBytes(
        new File(unpacked.getJSONObject(1).getString("path")).toPath()), StandardCharsets.UTF_8));
    assertTrue(page.click("bootFileInfo", "bootOut").contains("\"zip\":true"));
    assertEquals("cacheDelete: removed", page.click("bootDelete", "bootOut"));
    assertEquals("cacheDelete: missing", page.click("bootDelete", "bootOut"));
    // Paths outside the cache are refused.
    page.set("bootPath", page.activity.getCacheDir() + "/../files/x");
    assertTrue(page.click("bootInspect", "bootOut").startsWith("inspect: ERR:java.lang.SecurityException"));
  }

  @Test
  public void bootanimationDescAndRawQmgAreInspected() throws Exception {
    JSONObject info = pickSaveInspect("bootanimation.zip", zip(
        "desc.txt", "# comment\n1080 1920 30\np 1 0 part0\nc 0 0 Part1\n",
        "part0/00001.png", "x", "part0/00002.png", "x", "part1/00001.PNG", "x"));
    assertEquals("bootanimation", info.getString("pack"));
    assertTrue(info.getBoolean("valid"));
    JSONObject desc = info.getJSONObject("desc");
    assertEquals(1080, desc.getInt("width"));
    assertEquals(30, desc.getInt("fps"));
    JSONArray parts = desc.getJSONArray("parts");
    assertEquals("p", parts.getJSONObject(0).getString("type"));
    assertEquals(2, parts.getJSONObject(0).getInt("frames"));
    assertEquals(1, parts.getJSONObject(1).getInt("frames"));

    assertFalse(pickSaveInspect("bad.zip", zip("desc.txt", "wide tall\np 1 0 part0\n")).getBoolean("valid"));
    assertEquals("unknown", pickSaveInspect("other.zip", zip("a.txt", "x")).getString("pack"));
    assertTrue(pickSaveInspect("boot.qmg", "QMxx".getBytes(StandardCharsets.UTF_8)).getBoolean("valid"));
    assertFalse(pickSaveInspect("fake.qmg", "PKxx".getBytes(StandardCharsets.UTF_8)).getBoolean("valid"));
  }

  @Test
  public void downloadChecksSha256AndScheme() throws Exception {
    byte[] body = zip("boot.qmg", "QM");
    java.nio.file.Path file = Files.createTempFile("boot", ".zip");
    Files.write(file, body);
    // The stand-in server serves any file's bytes.
    HttpServer server = VersionsServer.start(file, 0);
    try {
      StringBuilder sha = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) sha.append(String.format("%02x", b));
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/assets/versions.json";
      assertEquals("missing: dlUrl", page.click("bootDownload", "bootOut"));
      page.set("dlUrl", url).set("dlName", "dl.zip").set("dlSha", " " + sha.toString().toUpperCase() + " ");
      JSONObject ok = new JSONObject(page.click("bootDownload", "bootOut").substring("download: ".length()));
      assertEquals(body.length, ok.getInt("bytes"));
      assertEquals(ok.getString("path"), page.eval("els.bootPath.value"));
      assertTrue(page.click("bootInspect", "bootOut").contains("qmg-pack"));

      page.set("dlName", "wrong.zip").set("dlSha", "00" + sha.substring(2));
      assertTrue(page.click("bootDownload", "bootOut").startsWith("download: ERR:checksum mismatch"));
      assertFalse(new File(page.activity.getCacheDir(), "wrong.zip").exists());

      page.set("dlUrl", "file:///etc/hosts");
      assertEquals("download: ERR:only http(s) downloads are allowed", page.click("bootDownload", "bootOut"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void assetsTextAndAppDetails() throws Exception {
    page.set("assetPath", "index.html");
    assertTrue(page.click("bootAssetText", "bootOut").contains("DravoZoBoot"));
    page.set("assetName", "copy.html");
    assertTrue(page.click("bootCopyAsset", "bootOut").endsWith("/copy.html"));
    page.set("assetPath", "../index.html");
    assertEquals("assetText: ERR:bad asset name", page.click("bootAssetText", "bootOut"));
    page.set("textName", "note.txt").set("textBody", "hello");
    assertTrue(page.click("bootSaveText", "bootOut").endsWith("/note.txt"));
    assertTrue(page.click("bootFileInfo", "bootOut").contains("\"size\":5"));
    assertTrue(page.click("bootAppVersion", "bootOut").contains("\"name\":\"0.9.499\""));
    assertTrue(page.click("bootProfile", "bootOut").contains("\"family\":\"aosp\""));
  }
}
