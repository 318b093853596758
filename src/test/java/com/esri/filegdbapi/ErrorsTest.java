/*
 * Checks failure paths and object lifetimes: the binding loads, calls off the domain thread are
 * refused, failures carry readable messages, and closing a geodatabase releases the handles of
 * everything reached through it. All geodatabase work runs inside onDomain.
 */
package com.esri.filegdbapi;

import static com.esri.filegdbapi.GeodatabaseTest.refused;
import static com.esri.filegdbapi.TestSupport.onDomain;
import static com.esri.filegdbapi.TestSupport.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IGeodatabaseDriver;
import com.esri.filegdb.IRow;
import com.esri.filegdb.ITable;

import java.io.File;

import org.junit.Test;

public class ErrorsTest {

  /** The activator loads the glue, and the stand-in with it. */
  @Test
  public void loads() {
    assertNotNull(Activator.getDefault());
    // The static ClearErrors call answers 0 right after loading.
    assertEquals(0, Driver.ClearErrors());
  }

  /** check refuses other threads and describes codes; closing a geodatabase frees what it opened. */
  @Test
  public void checkAndLifetime() throws Exception {
    final IGeodatabaseDriver driver = new Driver();
    // This call runs on the test thread rather than inside onDomain, so the thread check throws.
    assertTrue(refused(driver::clearErrors).getMessage().startsWith("Wrong thread"));
    final File dir = new File(TestSupport.tempDir(), "e.gdb");
    onDomain(() -> {
      final File missing = new File(dir.getParentFile(), "missing.gdb");
      assertEquals("The folder is missing or holds no geodatabase of this library: " + missing + " is no folder",
                   refused(() -> driver.openGeodatabase(missing, false)).getMessage());
      // The refused open leaves no error records behind.
      assertEquals(0, FileGDBObject.getErrorRecords().length);
      final IGeodatabase gdb = driver.createGeodatabase(dir);
      final Table table = (Table) gdb.createTable(table("T", "\\T", null, ""), "Table");
      table.insert(table.createRowObject());
      // An unknown column fails the search call itself, not the later next.
      assertTrue(refused(() -> table.search("*", "NOPE = 1", true)).getMessage().contains("no such column: NOPE"));
      final IEnumRows rows = table.search("*", "", true);
      final IRow row = rows.next();
      final IEnumRows sql = gdb.executeSQL("SELECT 1", false);
      driver.closeGeodatabase(gdb);
      // Closing the geodatabase zeroes the handles of the table, both cursors and the row it
      // produced, not only its own handle.
      for (final Object o : new Object[] { gdb, table, rows, row, sql }) {
        assertEquals(0, ((FileGDBObject) o).getHandle());
      }
      assertEquals(-1, refused(() -> table.getRowCount()).code);
    });
  }
}
