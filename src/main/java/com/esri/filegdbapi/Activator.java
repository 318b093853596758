/*
 * Loads the native libraries that the geodatabase binding needs when the activator is constructed,
 * and keeps the most recently registered instance in a static field. On Windows the FileGDBAPI
 * library, or its FileGDBAPID variant, is loaded first. The com_esri_filegdbapi library is then
 * loaded on every platform. getDefault builds an instance on demand, so code running outside OSGi
 * still gets the libraries loaded.
 */
package com.esri.filegdbapi;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.LoadLibrary;
import org.corebounce.rcp.Log;
import org.corebounce.util.Version;
import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {

  public static final String ID = IDUtilities.id(Activator.class);

  private static Activator plugin;

  public Log log = Log.get(this);

  public Activator() {

    setPlugin(this);

    if (Version.getOS() == Version.OS.WINDOWS) {

      // A non-standalone run tries FileGDBAPID first and loads FileGDBAPI if that attempt throws
      // anything; a standalone run loads FileGDBAPI directly.
      if (!Version.isStandalone()) {
        try {
          new LoadLibrary("FileGDBAPID") {
            @Override
            protected void load(final String libraryName) {
              System.loadLibrary(libraryName);
            }
          };
        } catch (final Throwable e) {
          new LoadLibrary("FileGDBAPI") {
            @Override
            protected void load(final String libraryName) {
              System.loadLibrary(libraryName);
            }
          };
        }
      }
      else {
        new LoadLibrary("FileGDBAPI") {
          @Override
          protected void load(final String libraryName) {
            System.loadLibrary(libraryName);
          }
        };
      }
    }

    new LoadLibrary("com_esri_filegdbapi") {
      @Override
      protected void load(final String libraryName) {
        System.loadLibrary(libraryName);
      }
    };
  }

  private static void setPlugin(final Activator plugin) {
    Activator.plugin = plugin;
  }

  /**
   * Get Default bundle activator instance, This works without OSGi
   */
  public static Activator getDefault() {

    // The fallback instance also loads the native libraries, because the constructor does that.
    if (plugin == null) {
      System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
      setPlugin(new Activator());
    }

    return plugin;
  }
}
