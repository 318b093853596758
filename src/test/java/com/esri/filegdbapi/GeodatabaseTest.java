/*
 * Exercises the driver and geodatabase through their interfaces: creating, opening, locking and
 * deleting folders; the catalog of datasets, relationships, renames and moves; tables under the
 * shared lock; and domains. Each test creates its own folder under the temp directory and works
 * inside onDomain, and refused asserts that a call throws and hands the exception back so its
 * message or code can be checked.
 */
package com.esri.filegdbapi;

import static com.esri.filegdbapi.TestSupport.domain;
import static com.esri.filegdbapi.TestSupport.field;
import static com.esri.filegdbapi.TestSupport.onDomain;
import static com.esri.filegdbapi.TestSupport.table;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IGeodatabaseDriver;
import com.esri.filegdb.ITable;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

public class GeodatabaseTest {

  /**
   * Like Runnable but allowed to throw GeodatabaseException, so lambdas and method references over
   * API calls fit it.
   */
  interface Failing {
    void run() throws GeodatabaseException;
  }

  /**
   * Only GeodatabaseException is caught; any other exception propagates, and no exception at all
   * fails the test. The trailing return only satisfies the compiler, since fail always throws.
   */
  static GeodatabaseException refused(final Failing call) {
    try {
      call.run();
    }
    catch (final GeodatabaseException e) {
      return e;
    }
    fail("no GeodatabaseException");
    return null;
  }

  /** canHandle, create, open shared and exclusive, close, delete, clearErrors. */
  @Test
  public void driver() throws Exception {
    final File tmp = TestSupport.tempDir();
    final File dir = new File(tmp, "a.gdb");
    onDomain(() -> {
      final IGeodatabaseDriver driver = new Driver();
      assertFalse(driver.canHandle(dir));
      driver.closeGeodatabase(driver.createGeodatabase(dir));
      assertTrue(driver.canHandle(dir));
      // The created folder is recognised, but a path inside it is not.
      assertFalse(driver.canHandle(new File(dir, "gdb.sqlite")));
      refused(() -> driver.createGeodatabase(dir));
      driver.closeGeodatabase(driver.openGeodatabase(dir, true));
      // A stray lock file in the folder blocks an exclusive open, with a message naming lock
      // files, while a shared open still succeeds.
      assertTrue(new File(dir, "x.lock").createNewFile());
      assertTrue(refused(() -> driver.openGeodatabase(dir, true)).getMessage().contains("lock files"));
      driver.closeGeodatabase(driver.openGeodatabase(dir, false));
      // The message for a missing folder is expected to lack the "Error:" prefix.
      final String missing = refused(() -> driver.openGeodatabase(new File(tmp, "none.gdb"), false)).getMessage();
      assertFalse(missing, missing.startsWith("Error:"));
      // An empty plain folder can be neither opened nor deleted, and it stays on disk after the
      // failed delete.
      final File foreign = new File(tmp, "foreign.gdb");
      assertTrue(foreign.mkdir());
      refused(() -> driver.openGeodatabase(foreign, false));
      refused(() -> driver.deleteGeodatabase(foreign));
      assertTrue(foreign.exists());
      driver.clearErrors();
      driver.deleteGeodatabase(dir);
      assertFalse(dir.exists());
    });
  }

  /** Feature datasets, catalog queries, rename, move, delete, query names and toString. */
  @Test
  public void catalog() throws Exception {
    final File dir = new File(TestSupport.tempDir(), "c.gdb");
    final IGeodatabaseDriver driver = new Driver();
    // One-slot array so the geodatabase can leave the lambda and be checked after onDomain
    // returns.
    final IGeodatabase[] gdb = new IGeodatabase[1];
    onDomain(() -> {
      final Geodatabase g = (Geodatabase) driver.createGeodatabase(dir);
      gdb[0] = g;
      // The domain is created before the table whose KIND field names it.
      g.createDomain(domain("Kinds", "kinds"));
      g.createFeatureDataset("<DEFeatureDataset><Name>Zone</Name></DEFeatureDataset>");
      g.closeTable(g.createTable(table("Buildings", "\\Zone\\Buildings", "Polygon", ""), "Feature Class"));
      g.closeTable(g.createTable(table("Owners", "\\Owners", null, field("KIND", "String", "<DomainName>Kinds</DomainName>")),
                                 "Table"));
      // sorted makes the comparison independent of the order in which the types come back.
      assertEquals("[Feature Class, Feature Dataset, Table]", sorted(g.getDatasetTypes()));
      assertEquals("[DatasetInFeatureDataset, DomainInDataset]", sorted(g.getDatasetRelationshipTypes()));
      // From the root, only the feature dataset is a child of that type; the feature class sits
      // one level down.
      assertArrayEquals(new String[] { "\\Zone" }, g.getChildDatasets("\\", "Feature Dataset"));
      assertArrayEquals(new String[] { "\\Zone\\Buildings" }, g.getChildDatasets("\\Zone", "Feature Class"));
      assertArrayEquals(new String[] { "\\Zone\\Buildings" },
                        g.getRelatedDatasets("\\Zone", "Feature Class", "DatasetInFeatureDataset"));
      // The domain is reached from the table through DomainInDataset, and its definition is
      // reached the same way just below.
      assertArrayEquals(new String[] { "Kinds" }, g.getRelatedDatasets("\\Owners", "Domain", "DomainInDataset"));
      assertTrue(g.getRelatedDatasetDefinitions("Domain", "\\Owners", "DomainInDataset")[0].contains("kinds"));
      assertTrue(g.getDatasetDefinition("Table", "Owners").contains("<Name>KIND</Name>"));
      assertTrue(g.getChildDatasetDefinitions("Feature Class", "\\Zone")[0].contains("<Name>SHAPE</Name>"));
      assertEquals("", g.getDatasetDocumentation("Table", "\\Owners"));
      // A definition request with the wrong type is refused even though the dataset exists, and so
      // is one for a dataset that does not exist.
      refused(() -> g.getDatasetDefinition("Feature Class", "\\Owners"));
      refused(() -> g.getDatasetDefinition("Table", "\\Nothing"));

      // Renaming the feature dataset carries its feature class to the new path, and the class can
      // still be found by its bare name.
      g.rename("Feature Dataset", "\\Zone", "Area");
      assertArrayEquals(new String[] { "\\Area\\Buildings" }, g.getChildDatasets("\\Area", "Feature Class"));
      assertTrue(g.getDatasetDefinition("Feature Class", "Buildings").contains("\\Area\\Buildings"));
      // A rename onto a name that another dataset already uses is refused.
      refused(() -> g.rename("Table", "\\Owners", "Buildings"));
      // Moving the class to the root leaves its old parent empty.
      g.move("\\Area\\Buildings", "\\");
      assertArrayEquals(new String[] { "\\Buildings" }, g.getChildDatasets("\\", "Feature Class"));
      assertEquals(0, g.getChildDatasets("\\Area", "Feature Class").length);
      g.rename("Feature Class", "\\Buildings", "Houses");
      // After the rename, the query name of "\Houses" is the bare "Houses", and opening by that
      // name works.
      assertEquals("Houses", g.getQueryName("\\Houses"));
      g.closeTable(g.openTable("Houses"));

      // After the delete no table remains at the root, and the name Owners can be used again.
      g.delete("Table", "\\Owners");
      assertEquals(0, g.getChildDatasets("\\", "Table").length);
      assertEquals("[]", sorted(g.getRelatedDatasets("\\Houses", "Domain", "DomainInDataset")));
      g.closeTable(g.createTable(table("Owners", "\\Owners", null, ""), "Table"));
      assertTrue(g.toString(), g.toString().contains("Domains:") && g.toString().contains("Kinds"));
      driver.closeGeodatabase(g);
      // Reopening shows that the rename and move were written, not just held in memory.
      final IGeodatabase again = driver.openGeodatabase(dir, false);
      assertArrayEquals(new String[] { "\\Houses" }, again.getChildDatasets("\\", "Feature Class"));
      driver.closeGeodatabase(again);
    });
    // After the close inside onDomain, toString returns the invalid-handle text instead of
    // throwing, and that text does not start with "!".
    assertEquals(I18N.GEODATABASE_HANDLE_IS_INVALID_POTENTIALLY_ALREADY_DISPOSED.value(), gdb[0].toString());
    assertFalse(gdb[0].toString().startsWith("!"));
  }

  /** Tables and feature classes, in the root and in a feature dataset, opened by path or name, under the one lock. */
  @Test
  public void tables() throws Exception {
    final File dir = new File(TestSupport.tempDir(), "t.gdb");
    // Reads the private static lock through reflection to watch its hold count.
    final Field lockField = Geodatabase.class.getDeclaredField("lock");
    lockField.setAccessible(true);
    final ReentrantLock lock = (ReentrantLock) lockField.get(null);
    onDomain(() -> {
      // Counts are compared against the hold count on entry, not against zero.
      final int held = lock.getHoldCount();
      final IGeodatabaseDriver driver = new Driver();
      final IGeodatabase g = driver.createGeodatabase(dir);
      g.createFeatureDataset("<DEFeatureDataset><Name>Zone</Name></DEFeatureDataset>");
      final ITable plain = g.createTable(table("Plain", "\\Plain", null, field("NAME", "String", "<Length>9</Length>")), "Table");
      final ITable lines = g.createTable(table("Lines", "\\Lines", "Polyline", ""), "Feature Class");
      final ITable inner = g.createTable(table("Inner", "\\Zone\\Inner", "Point", ""), "Feature Class");
      // Each open table holds the lock once more, so three tables add three holds.
      assertEquals(held + 3, lock.getHoldCount());
      assertEquals("SHAPE", lines.getFields().get(lines.getFields().size() - 1).getName());
      g.closeTable(plain);
      g.closeTable(lines);
      g.closeTable(inner);
      // Closing each table gives its hold back.
      assertEquals(held, lock.getHoldCount());
      // Failed creates and opens must not leave a hold behind: a duplicate name, a missing feature
      // dataset and a missing table.
      refused(() -> g.createTable(table("Plain", "\\Plain", null, ""), "Table"));
      refused(() -> g.createTable(table("Bad", "\\Nowhere\\Bad", null, ""), "Table"));
      refused(() -> g.openTable("\\Missing"));
      assertEquals(held, lock.getHoldCount());
      // Tables open by full path and by bare name alike.
      final ITable byPath = g.openTable("\\Zone\\Inner");
      final ITable byName = g.openTable("Plain");
      assertEquals("NAME", byName.getFields().get(1).getName());
      // The point type is read out of the definition's XML text.
      assertEquals(esriGeometry(byPath.getDefinition()), "esriGeometryPoint");
      g.closeTable(byPath);
      g.closeTable(byName);
      assertEquals(held, lock.getHoldCount());
      driver.closeGeodatabase(g);
    });
  }

  /** Domains are created, altered, listed, read and deleted. */
  @Test
  public void domains() throws Exception {
    final File dir = new File(TestSupport.tempDir(), "d.gdb");
    onDomain(() -> {
      final IGeodatabaseDriver driver = new Driver();
      final IGeodatabase g = driver.createGeodatabase(dir);
      g.createDomain(domain("Kinds", "first"));
      g.createDomain(domain("Roofs", "roofs"));
      // A second domain with the same name, and an alter of an unknown domain, are both refused.
      refused(() -> g.createDomain(domain("Kinds", "again")));
      // Alter replaces the definition of an existing domain, as getDomainDefinition then shows.
      g.alterDomain(domain("Kinds", "second"));
      refused(() -> g.alterDomain(domain("Walls", "none")));
      assertEquals("[Kinds, Roofs]", sorted(g.getDomains()));
      assertTrue(g.getDomainDefinition("Kinds").contains("second"));
      // After the delete, the domain can be neither deleted again nor read.
      g.deleteDomain("Roofs");
      refused(() -> g.deleteDomain("Roofs"));
      refused(() -> g.getDomainDefinition("Roofs"));
      assertEquals("[Kinds]", sorted(g.getDomains()));
      driver.closeGeodatabase(g);
    });
  }

  /**
   * Cuts from the first "esriGeometry" up to the next '<', e.g.
   * "<GeometryType>esriGeometryPoint</GeometryType>" gives "esriGeometryPoint".
   */
  static String esriGeometry(final String definition) {
    final int at = definition.indexOf("esriGeometry");
    return definition.substring(at, definition.indexOf('<', at));
  }

  /**
   * Sorts a clone so the caller's array keeps its order, then prints it as "[a, b]".
   */
  static String sorted(final String[] values) {
    final String[] copy = values.clone();
    Arrays.sort(copy);
    return Arrays.toString(copy);
  }
}
