/*
 * The app's accessibility service. While the system keeps it connected, the live instance is held
 * in a static field so PermsBridge can ask whether it runs and have it perform global actions,
 * such as GLOBAL_ACTION_LOCK_SCREEN when no device admin is active.
 */
package com.dravozo.app;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class DravoZoA11y extends AccessibilityService {

  private static volatile DravoZoA11y instance;

  public static boolean hasInstance() {
    return instance != null;
  }

  // Runs performGlobalAction(code) on the live instance; false when the service is not connected.
  public static boolean perform(int code) {
    DravoZoA11y s = instance;
    try { return s != null && s.performGlobalAction(code); } catch (Throwable t) { return false; }
  }

  @Override
  protected void onServiceConnected() {
    super.onServiceConnected();
    instance = this;
  }

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {}

  @Override
  public void onInterrupt() {}

  @Override
  public void onDestroy() {
    if (instance == this) instance = null;
    super.onDestroy();
  }
}
