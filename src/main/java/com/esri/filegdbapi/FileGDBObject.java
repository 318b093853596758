/*
 * Base class for every Java wrapper of a native FileGDB object. It holds the native handle, the
 * wrapper's type code and its parent, and funnels native status codes through check. Setting a
 * non-zero handle adds the wrapper to its parent's disposeList, so dispose walks down the tree and
 * frees the children before the parent's own handle. Static counters per type code track wrappers
 * created, handles attached and handles released.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IFileGDBObject;
import com.esri.filegdb.util.IFileGDBThread;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;

public class FileGDBObject implements IFileGDBObject, IFileGDBThread {

  private final static boolean DBG = false;

  /**
   * Type codes run from 1 to 14; they index the counter arrays and are passed to the native
   * Dispose, and slot 0 of each array has no constant.
   */
  static final int TByteArray = 1;

  static final int TMultiPartShapeBuffer = 2;

  static final int TMultiPatchShapeBuffer = 3;

  static final int TMultiPointShapeBuffer = 4;

  static final int TPointShapeBuffer = 5;

  static final int TShapeBuffer = 6;

  static final int TRow = 7;

  static final int TEnumRows = 8;

  static final int TEnvelope = 9;

  static final int TFieldInfo = 10;

  static final int TFieldDef = 11;

  static final int TTable = 12;

  static final int TGeodatabase = 13;

  static final int TSpatialReferenceInfo = 14;

  // fields
  protected final int nativeType;

  protected final FileGDBObject parent;

  public final void setHandle(final long handle) {
    this.handle = handle;
    // A handle of 0 counts as a release rather than an attachment, and does not register the
    // object with its parent.
    if (handle != 0) {
      ncnt[nativeType]++;
      if (parent != null) {
        if (parent.disposeList == null) {
          parent.disposeList = new ArrayList<FileGDBObject>();
        }
        parent.disposeList.add(this);
      }
    }
    else {
      dcnt[nativeType]++;
    }
  }

  protected long handle;

  protected List<FileGDBObject> disposeList;

  private static final int[] jcnt = new int[TSpatialReferenceInfo + 1];

  private static final int[] ncnt = new int[TSpatialReferenceInfo + 1];

  private static final int[] dcnt = new int[TSpatialReferenceInfo + 1];

  protected FileGDBObject(final int nativeType, final FileGDBObject parent) {
    this.nativeType = nativeType;
    this.parent = parent;
    jcnt[nativeType]++;
  }

  public final long getHandle() {
    return handle;
  }

  @Override
  public String toString() {
    return "handle:" + Long.toHexString(handle);
  }

  /**
   * Ensures the call runs on the FILE_GDB_DOMAIN thread and turns a non-zero native result into a
   * GeodatabaseException; an EnumRows argument is closed on failure.
   */
  static final <T extends FileGDBObject> T check(final int hr, final T t) throws GeodatabaseException {

    try {

      // The thread test comes first, so even a zero result fails on any thread other than
      // FILE_GDB_DOMAIN's.
      if (FILE_GDB_DOMAIN.getThread() != Thread.currentThread()) {
        throw new GeodatabaseException("Wrong thread: '" + Thread.currentThread() + "', expected FILE_GDB_DOMAIN");
      }

      if (hr != 0) {
        // When the native side has no description, the message falls back to "Error:" plus the
        // code, for example "Error:-5".
        String msg = "Error:" + hr;
        final char[] message = GetErrorDescription(hr);
        if (message != null) {
          msg = new String(message);
        }
        throw new GeodatabaseException(hr, msg);
      }

      return t;
    }
    catch (final GeodatabaseException e) {
      if (t instanceof EnumRows) {
        ((EnumRows) t).close();
      }
      throw e;
    }
  }

  public static String[] getErrorRecords() throws GeodatabaseException {
    return ClassUtilities.EMPTY_StringA;
  }

  protected final void dispose() {

    if (disposeList != null) {
      for (final FileGDBObject t : disposeList) {
        // Children that were disposed earlier are still listed here; disposing them again does
        // nothing because their handle and list are already cleared.
        t.dispose();
      }
    }
    disposeList = null;
    if (handle != 0) {
      dcnt[nativeType]++;
      Dispose(nativeType, handle);
      handle = 0;
    }
  }

  private static native char[] GetErrorDescription(int errorCode);

  static native void Dispose(int nativeType, long handle);

  private static void dumpStat() {
    System.out.println("J " + TextUtilities.toString(jcnt));
    System.out.println("N " + TextUtilities.toString(ncnt));
    System.out.println("D " + TextUtilities.toString(dcnt));
  }
}
