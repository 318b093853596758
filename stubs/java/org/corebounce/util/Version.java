// Stand-in for the maker's org.corebounce library: the platform the program runs on.
package org.corebounce.util;

import java.util.Locale;

public final class Version {

  public enum OS {
    WINDOWS, MACOS, LINUX, OTHER
  }

  private Version() {}

  public static OS getOS() {
    final String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    if (name.startsWith("windows")) {
      return OS.WINDOWS;
    }
    if (name.startsWith("mac")) {
      return OS.MACOS;
    }
    return name.startsWith("linux") ? OS.LINUX : OS.OTHER;
  }

  /** Standalone means running outside an OSGi framework, which sets osgi.framework. */
  public static boolean isStandalone() {
    return System.getProperty("osgi.framework") == null;
  }
}
