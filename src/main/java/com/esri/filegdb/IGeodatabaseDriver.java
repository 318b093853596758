/*
 * Works on whole geodatabases by folder: canHandle tests a path, create and open return an
 * IGeodatabase that closeGeodatabase releases, and deleteGeodatabase removes one.
 */
package com.esri.filegdb;

import java.io.File;

public interface IGeodatabaseDriver {

  boolean canHandle(File geodatabasePath);

  IGeodatabase createGeodatabase(File geodatabasePath) throws GeodatabaseException;

  IGeodatabase openGeodatabase(File geodatabasePath, boolean exclusively) throws GeodatabaseException;

  void closeGeodatabase(IGeodatabase geodatabase) throws GeodatabaseException;

  void deleteGeodatabase(File geodatabasePath) throws GeodatabaseException;

  void clearErrors() throws GeodatabaseException;
}
