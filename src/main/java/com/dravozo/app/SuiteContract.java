/*
 * Holds the fixed strings and version numbers that the sender and the receivers of suite event
 * broadcasts must agree on. SuiteEvents reads BROADCAST_TARGETS, the extras keys and
 * THEME_PERMISSION when building Intents. SuiteEventReceiver reads the same keys and the version
 * checks when recording them.
 */
package com.dravozo.app;

/**
 * Shared constants for suite event broadcasts: actions, extras, contract
 * versions and the explicit receiver targets.
 */
public final class SuiteContract {

  public static final int CONTRACT_VERSION = 2;
  public static final int CONTRACT_MIN_VERSION = 1;
  /**
   * Version 0 is listed so that Intents without a contractVersion extra, which read back as 0,
   * count as known.
   */
  public static final int[] KNOWN_CONTRACT_VERSIONS = new int[] { 0, 1, CONTRACT_VERSION };

  public static final String THEME_PERMISSION = "com.dravozo.app.permission.THEME";

  public static final class Action {
    public static final String PACK_INSTALLED = "com.unbolt.unpaq.action.PACK_INSTALLED";
    public static final String PACK_APPLIED = "com.dravozo.app.action.PACK_APPLIED";
    public static final String PACK_REMOVED = "com.dravozo.app.action.PACK_REMOVED";
    public static final String THEME_CHANGED = "com.dravozo.app.action.THEME_CHANGED";
    public static final String THEME_RESET = "com.dravozo.app.action.THEME_RESET";

    private Action() {}
  }

  public static final class Extra {
    public static final String PACK_ID = "pack_id";
    public static final String HOST = "host";
    public static final String RESULT = "result";
    public static final String MESSAGE = "message";
    public static final String SOURCE = "source";
    public static final String EVENT_ID = "event_id";
    public static final String CONTRACT_VERSION = "contractVersion";
    public static final String TS = "ts";

    private Extra() {}
  }

  public static final String EVENT_SCHEMA = "suite-event/1";
  public static final String RECEIPTS_PREFS = "suite_receipts";

  /**
   * Each entry names one exact receiver component; SuiteEvents sends a copy to every entry in this
   * order.
   */
  public static final Target[] BROADCAST_TARGETS = new Target[] {
    new Target("com.unbolt.dev", "com.unbolt.dev.SuiteEventReceiver"),
    new Target("com.unbolt.hub", "com.unbolt.hub.SuiteEventReceiver"),
    new Target("com.unbolt.manager", "com.unbolt.manager.SuiteEventReceiver"),
    new Target("com.dravozo.app", "com.dravozo.app.SuiteEventReceiver"),
    new Target("com.unbolt.home", "com.unbolt.home.SuiteEventReceiver"),
  };

  private SuiteContract() {}

  public static final class Target {
    public final String pkg;
    public final String cls;

    public Target(String pkg, String cls) {
      this.pkg = pkg;
      this.cls = cls;
    }
  }

  public static boolean isKnownContractVersion(int version) {
    for (int v : KNOWN_CONTRACT_VERSIONS) if (v == version) return true;
    return false;
  }

  public static boolean isSupportedContractVersion(int version) {
    // A version passes when it lies in CONTRACT_MIN_VERSION..CONTRACT_VERSION or appears in the
    // known list, so 2 and 0 pass while 3 and -1 do not.
    return (version >= CONTRACT_MIN_VERSION && version <= CONTRACT_VERSION)
        || isKnownContractVersion(version);
  }
}
