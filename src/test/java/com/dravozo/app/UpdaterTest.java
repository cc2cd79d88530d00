package com.dravozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.dravozo.stubs.VersionsServer;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

  /** Starts MainActivity against the stand-in server and returns the dialog its check shows. */
  private static AlertDialog startWith(String versions) throws Exception {
    Path file = Files.createTempFile("versions", ".json");
    Files.write(file, versions.getBytes(StandardCharsets.UTF_8));
    HttpServer server = VersionsServer.start(file, 0);
    String old = System.getProperty("dravozo.versions.url");
    System.setProperty("dravozo.versions.url",
        "http://127.0.0.1:" + server.getAddress().getPort() + "/assets/versions.json");
    try {
      Robolectric.buildActivity(MainActivity.class).setup();
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        if (t.getName().equals("dravozo-updater")) t.join(10000);
      }
      shadowOf(Looper.getMainLooper()).idle();
      return ShadowAlertDialog.getLatestAlertDialog();
    } finally {
      System.setProperty("dravozo.versions.url", old);
      server.stop(0);
    }
  }

  @Test
  public void newerVersionOffersDownloadOlderShowsNothing() throws Exception {
    AlertDialog dialog = startWith("{\"dravozo\":{\"apkVersion\":\"0.9.500\",\"version\":\"0.9\"}}");
    assertTrue(dialog.isShowing());
    assertEquals("Update available — v0.9.500", shadowOf(dialog).getTitle().toString());
    assertEquals("Download", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    ShadowAlertDialog.reset();
    assertNull(startWith("{\"dravozo\":{\"apkVersion\":\"0.9.499\"}}"));
    assertNull(startWith("{\"dravozo\":{\"apkVersion\":\"0.9.98\"}}"));
  }

  @Test
  public void versionRules() throws Exception {
    Method extract = Updater.class.getDeclaredMethod("extractVersion", String.class);
    Method compare = Updater.class.getDeclaredMethod("compareVersions", String.class, String.class);
    extract.setAccessible(true);
    compare.setAccessible(true);
    assertEquals("1.2", extract.invoke(null, "{\"dravozo\":{\"apkVersion\":\"\",\"version\":\"1.2\"}}"));
    assertNull(extract.invoke(null, "{\"other\":{\"version\":\"1.2\"}}"));
    assertNull(extract.invoke(null, "{\"dravozo\":{\"name\":\"x\"},\"version\":\"9\"}"));
    assertTrue((int) compare.invoke(null, "0.10", "0.9") > 0);
    assertEquals(0, (int) compare.invoke(null, "1.0", "1"));
    assertTrue((int) compare.invoke(null, "1.0-beta", "1.0") > 0);
  }
}
