/*
 * Keeps a WebView's content clear of the system bars: the bottom inset becomes view padding, while
 * the top inset is passed to the page as the CSS variable --sat through injected JavaScript.
 * attach() registers inset listeners on both the WebView and the window's decor view. It also
 * schedules a burst of delayed top updates, a one-shot read of the root insets, and a repeating
 * 700 ms refresh that ends once the WebView is detached. The top value comes from two sources:
 * window insets minus the cutout in pad(), and the status_bar_height resource elsewhere. --sat
 * holds whichever value was written last.
 */
package com.dravozo.app;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

public final class ScreenInsets {

  private ScreenInsets() {}

  public static void attach(final Activity activity, final WebView web) {
    if (activity == null || web == null) return;
    try {
      // Both listeners return the insets unconsumed so the view tree keeps dispatching them
      // normally.
      web.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets ins) {
          pad(v, ins);
          return ins;
        }
      });
      final View decor = activity.getWindow().getDecorView();
      decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets ins) {
          pad(web, ins);
          return ins;
        }
      });
      keepAlive(activity, web);

      final int statusPx = statusBarHeight(activity);
      if (statusPx > 0) {
        // These delays, in milliseconds, re-apply the resource height during the first seconds
        // while the page is still loading.
        int[] delays = new int[] { 120, 400, 900, 1600, 2600 };
        for (int i = 0; i < delays.length; i++) {
          web.postDelayed(new Runnable() {
            @Override public void run() { applyTop(web, statusPx); }
          }, delays[i]);
        }
      }
      // Posting to the decor runs the read after attach returns, covering the case where no
      // listener call has arrived yet.
      decor.post(new Runnable() {
        @Override public void run() {
          try {
            WindowInsets ins = decor.getRootWindowInsets();
            if (ins != null) pad(web, ins);
          } catch (Throwable t) {}
        }
      });
    } catch (Throwable t) { /* never throw out of setup */ }
  }

  // Re-applies the status bar inset every 700 ms while the WebView is attached.
  private static void keepAlive(final Activity activity, final WebView web) {
    web.postDelayed(new Runnable() {
      @Override public void run() {
        // The loop ends the first time the WebView is found detached, because no new post is made.
        if (!web.isAttachedToWindow()) return;
        applyTop(web, statusBarHeight(activity));
        web.postDelayed(this, 700);
      }
    }, 700);
  }

  private static void pad(View target, WindowInsets ins) {
    try {
      int top;
      int bottom;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        android.graphics.Insets bars = ins.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        top = bars.top;
        bottom = ins.getInsets(WindowInsets.Type.systemBars()).bottom;
      } else {
        top = ins.getSystemWindowInsetTop();
        bottom = ins.getSystemWindowInsetBottom();
      }
      int cutTop = cutOutTop(ins);
      // Subtracts the cutout's safe inset and clamps at 0, e.g. a top of 110 with a safe inset of
      // 110 gives 0, while a top of 96 with no cutout stays 96.
      if (cutTop > 0) top = Math.max(0, top - cutTop);

      if (target instanceof WebView) applyTop((WebView) target, top);
      // Top padding is always reset to 0 because the top is handled through --sat; setPadding runs
      // only when a value changed, which avoids a relayout on every inset pass.
      if (target.getPaddingTop() != 0 || target.getPaddingBottom() != bottom) {
        target.setPadding(0, 0, 0, bottom);
      }
    } catch (Throwable t) { /* never break insets */ }
  }

  // Publishes the top inset to the page as the CSS variable --sat.
  private static void applyTop(WebView web, int topPx) {
    // Zero is allowed and sets --sat to 0px; only negative values are rejected.
    if (web == null || topPx < 0) return;

    // Converts device pixels to CSS px with the page's devicePixelRatio, rounded to two decimals,
    // e.g. 96 at ratio 2.625 gives 36.57px. The value is set again on DOMContentLoaded and after
    // 150 and 600 ms, so a document still loading also receives it.
    final String js = "(function(){"
        + "var d=devicePixelRatio||1;"
        + "var v=(Math.round(" + topPx + "/d*100)/100)+'px';"
        + "function s(){try{var r=document.documentElement;if(r)r.style.setProperty('--sat',v);}catch(e){}}"
        + "s();"
        + "try{if(document.readyState!=='complete')document.addEventListener('DOMContentLoaded',s);}catch(e){}"
        + "setTimeout(s,150);setTimeout(s,600);"
        + "})();";
    try {
      // evaluateJavascript is queued through the WebView's own post so it runs on the thread that
      // owns the view.
      web.post(new Runnable() {
        @Override public void run() {
          try { web.evaluateJavascript(js, null); } catch (Throwable t) {}
        }
      });
    } catch (Throwable t) {}
  }

  private static int statusBarHeight(Activity a) {
    try {
      // Returns 0 when the dimension is missing, which skips the startup burst in attach but still
      // lets keepAlive write 0.
      int id = a.getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (id > 0) return a.getResources().getDimensionPixelSize(id);
    } catch (Throwable t) {}
    return 0;
  }

  private static int cutOutTop(WindowInsets ins) {
    try {
      DisplayCutout cut = ins.getDisplayCutout();
      if (cut != null) return cut.getSafeInsetTop();
    } catch (Throwable t) {}
    return 0;
  }
}
