package com.dravozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void startsWithPageAndSixBridges() throws Exception {
    Page page = new Page();
    assertEquals("file:///android_asset/index.html", shadowOf(page.activity.mWebView).getLastLoadedUrl());
    assertNotNull(page.activity.getAssets().open("index.html"));
    assertEquals("DravoZo", page.activity.getString(R.string.app_name));
    for (String name : Page.BRIDGES) {
      assertNotNull(name, shadowOf(page.activity.mWebView).getJavascriptInterface(name));
    }
    page.close();
  }

  @Test
  public void linksStayInAssetsOrOpenOutside() throws Exception {
    Page page = new Page();
    WebView web = page.activity.mWebView;
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(web, request("file:///android_asset/other.html")));
    assertTrue(client.shouldOverrideUrlLoading(web, request("file:///data/data/x")));
    assertTrue(client.shouldOverrideUrlLoading(web, request("javascript:alert(1)")));
    assertNull(shadowOf(page.activity.getApplication()).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/a")));
    Intent view = shadowOf(page.activity.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/a", view.getDataString());
    page.close();
  }

  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public java.util.Map<String, String> getRequestHeaders() { return null; }
    };
  }

  @Test
  public void deviceCallsReport() throws Exception {
    Page page = new Page();
    assertEquals("devVersion: dravozo-bridge-0.2.18", page.click("devVersion", "devOut"));
    assertEquals("devModule: true", page.click("devModule", "devOut"));
    assertEquals("devSamsung: false", page.click("devSamsung", "devOut"));
    JSONObject info = new JSONObject(page.click("devInfo", "devOut").substring("devInfo: ".length()));
    assertEquals(35, info.getInt("sdk"));
    assertTrue(page.click("devBattery", "devOut").contains("\"level\""));
    assertTrue(page.click("devMemory", "devOut").contains("\"total\""));
    assertTrue(page.click("devUptime", "devOut").contains("\"seconds\""));
    assertTrue(page.click("devWallpaper", "devOut").startsWith("devWallpaper: {"));
    page.click("devBarsLight", "devOut");
    assertEquals(0xFFF2F2F7, page.activity.getWindow().getNavigationBarColor());
    page.click("devBarsDark", "devOut");
    assertEquals(0xFF05070D, page.activity.getWindow().getNavigationBarColor());
    assertEquals("missing: cmd", page.click("devExec", "devOut"));
    // su is the stand-in in stubs/bin; output beyond a pipe's buffer comes back whole.
    assertTrue(page.set("cmd", "id").click("devExec", "devOut").startsWith("exec: "));
    assertTrue(page.click("devExecUid", "devOut").startsWith("execUid: "));
    page.set("cmd", "seq 30000");
    assertTrue(page.click("devExec", "devOut").endsWith("\n29999\n30000\n"));
    assertTrue(page.click("devExecUid", "devOut").endsWith("\n29999\n30000\n"));
    page.close();
  }

  @Test
  public void desktopLinkReadsCommandAndWritesResult() throws Exception {
    Page page = new Page();
    JSONObject info = new JSONObject(page.click("deskInfo", "deskOut").substring("deskInfo: ".length()));
    assertEquals("0.9.499", info.getString("version"));
    assertEquals("deskCmd: no pending command", page.click("deskCmd", "deskOut"));
    Files.write(Paths.get(info.getString("cmd")), "{\"op\":\"apply\"}".getBytes(StandardCharsets.UTF_8));
    assertEquals("deskCmd: {\"op\":\"apply\"}", page.click("deskCmd", "deskOut"));
    assertEquals("missing: deskResultText", page.click("deskResult", "deskOut"));
    page.set("deskResultText", "{\"ok\":true}");
    assertEquals("desktopResult: " + info.getString("result"), page.click("deskResult", "deskOut"));
    assertEquals("{\"ok\":true}", new String(Files.readAllBytes(Paths.get(info.getString("result"))),
        StandardCharsets.UTF_8));
    page.close();
  }
}
