package com.esri.filegdb.util;

import org.corebounce.threads.Exec;

/** Every binding call runs on the one FILE_GDB_DOMAIN thread. */
public interface IFileGDBThread {

  Exec FILE_GDB_DOMAIN = new Exec("FILE_GDB_DOMAIN");
}
