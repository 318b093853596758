/*
 * Creates, opens, closes and deletes file geodatabases by passing absolute paths as char arrays to
 * native calls, handing each one a fresh Geodatabase wrapper to fill. Every native status code
 * goes through FileGDBObject.check, which turns a non-zero code into a GeodatabaseException.
 * Initializing this class reads Activator.getDefault(), which loads the native libraries if no
 * activator exists yet.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IGeodatabaseDriver;

import java.io.File;
import java.io.FilenameFilter;

import org.corebounce.rcp.Log;
import org.corebounce.util.TextUtilities;

public class Driver implements IGeodatabaseDriver {

  private static final Log LOG = Activator.getDefault().log;

  private static final boolean DBG = false;

  @Override
  public boolean canHandle(final File geodatabasePath) {
    // Only an existing directory with the .gdb extension, as judged by
    // TextUtilities.hasFileExtension, qualifies, so a plain file never does.
    if (geodatabasePath.isDirectory() && TextUtilities.hasFileExtension(geodatabasePath, new String[] {".gdb"})) {
      return true;
    }
    return false;
  }

  public IGeodatabase createGeodatabase(final File geodatabasePath) throws GeodatabaseException {
    final Geodatabase geodatabase = new Geodatabase();
    FileGDBObject.check(CreateGeodatabase(geodatabasePath.getAbsolutePath().toCharArray(), geodatabase), geodatabase);
    return geodatabase;
  }

  public static boolean hasLockFiles(final File geodatabasePath) {
    final File[] lockFiles = geodatabasePath.listFiles(new FilenameFilter() {
      public boolean accept(final File dir, final String name) {
        if (name.endsWith(".lock")) {
          return true;
        }
        return false;
      }
    });
    // listFiles returns null when the path is not a directory or cannot be read, and that counts
    // as having no lock files.
    if (lockFiles == null) {
      return false;
    }
    if (lockFiles.length > 0) {
      return true;
    }
    return false;
  }

  @Override
  public IGeodatabase openGeodatabase(final File geodatabasePath, final boolean exclusively)
                                                                                             throws GeodatabaseException {
    // Lock files are checked only for exclusive opens, so a non-exclusive open goes ahead even
    // when .lock files are present.
    if (exclusively && hasLockFiles(geodatabasePath)) {
      throw new GeodatabaseException("Cannot open, the geodatabase contains lock files!");
    }
    final Geodatabase geodatabase = new Geodatabase();
    FileGDBObject.check(OpenGeodatabase(geodatabasePath.getAbsolutePath().toCharArray(), geodatabase), geodatabase);
    return geodatabase;
  }

  @Override
  public void closeGeodatabase(final IGeodatabase geodatabase) throws GeodatabaseException {
    // Disposal, which also frees every child object registered under the geodatabase, runs only
    // after the native close succeeds. The cast requires a Geodatabase from this package.
    FileGDBObject.check(CloseGeodatabase(geodatabase), null);
    ((Geodatabase) geodatabase).dispose();
  }

  public void deleteGeodatabase(final File geodatabasePath) throws GeodatabaseException {
    FileGDBObject.check(DeleteGeodatabase(geodatabasePath.getAbsolutePath().toCharArray()), null);
  }

  private native int CreateGeodatabase(char[] path, IGeodatabase geodatabase);

  private native int OpenGeodatabase(char[] path, IGeodatabase geodatabase);

  private native int CloseGeodatabase(IGeodatabase geodatabase);

  private native int DeleteGeodatabase(char[] path);

  public static native int ClearErrors();

  public void clearErrors() throws GeodatabaseException {
    FileGDBObject.check(ClearErrors(), null);
  }

}
