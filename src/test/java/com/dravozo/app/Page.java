package com.dravozo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.dravozo.xposed.ConfigProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts MainActivity as the app does and runs assets/index.html's script against the bridges it
 * registered, over a small DOM of elements by id, so a test can fill fields and click buttons.
 */
final class Page {
  static final String DOM = "var els = {};"
      + "var document = { getElementById: function (id) {"
      + "  return els[id] || (els[id] = { id: id, value: '', textContent: '', files: [] }); },"
      + " documentElement: { style: { props: {},"
      + "  setProperty: function (k, v) { this.props[k] = v; },"
      + "  removeProperty: function (k) { delete this.props[k]; } } } };"
      + "function FileReader() {}"
      + "FileReader.prototype.readAsDataURL = function (f) {"
      + "  this.result = 'data:application/octet-stream;base64,' + f.b64; this.onload(); };";

  static final String[] BRIDGES = {"DravoZo", "DravoZoTheme", "DravoZoBoot", "DravoZoPerms",
      "DravoZoDesign", "DravoZoConfig"};

  final MainActivity activity;
  private final Context cx;
  private final Scriptable scope;

  Page() throws Exception {
    // The module app that ConfigBridge and Bridge.isModuleInstalled look for.
    ProviderInfo info = new ProviderInfo();
    info.authority = ConfigBridge.AUTHORITY;
    Robolectric.buildContentProvider(ConfigProvider.class).create(info);
    PackageInfo module = new PackageInfo();
    module.packageName = "com.dravozo.xposed";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(module);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    String html = new String(Files.readAllBytes(Paths.get("assets/index.html")), StandardCharsets.UTF_8);
    String script = html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>"));
    cx = Context.enter();
    cx.setOptimizationLevel(-1);
    cx.getWrapFactory().setJavaPrimitiveWrap(false);
    scope = cx.initStandardObjects();
    for (String name : BRIDGES) {
      ScriptableObject.putProperty(scope, name,
          Context.javaToJS(shadowOf(activity.mWebView).getJavascriptInterface(name), scope));
    }
    eval(DOM);
    eval(script);
  }

  Object eval(String js) {
    return cx.evaluateString(scope, js, "page", 1, null);
  }

  Page set(String id, String value) {
    ScriptableObject.putProperty(el(id), "value", value);
    return this;
  }

  /** Clicks the button and returns what the page then shows in the output element. */
  String click(String id, String out) {
    ScriptableObject.callMethod(el(id), "onclick", new Object[0]);
    shadowOf(Looper.getMainLooper()).idle();
    return text(out);
  }

  String text(String id) {
    return Context.toString(ScriptableObject.getProperty(el(id), "textContent"));
  }

  private Scriptable el(String id) {
    return (Scriptable) eval("document.getElementById('" + id + "')");
  }

  void close() {
    Context.exit();
  }
}
