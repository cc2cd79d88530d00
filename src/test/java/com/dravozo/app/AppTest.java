package com.dravozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
    for (String name : new String[] {"DravoZo", "DravoZoTheme", "DravoZoBoot", "DravoZoPerms",
        "DravoZoDesign", "DravoZoConfig"}) {
      assertNotNull(name, shadowOf(page.activity.mWebView).getJavascriptInterface(name));
    }
    assertEquals("devVersion: dravozo-bridge-0.2.18", page.click("devVersion", "devOut"));
    assertTrue(page.click("devModule", "devOut").endsWith("true"));
    page.close();
  }
}
