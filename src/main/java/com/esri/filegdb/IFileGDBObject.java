/*
 * Lets an object hold a long handle that can be set and read back.
 */
package com.esri.filegdb;

public interface IFileGDBObject {

  void setHandle(long handle);

  long getHandle();
}
