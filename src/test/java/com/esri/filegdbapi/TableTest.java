/*
 * Runs tables of the geodatabase driver through SQL, schema changes, subtypes, values of each
 * field type, searches, load-only mode and write locks. withTable creates t.gdb in the temp
 * directory with one table Things built from TestSupport field XML, runs the test body inside
 * onDomain with the driver, geodatabase, table and directory, and then closes table and
 * geodatabase. Calls that must fail go through GeodatabaseTest.refused, and its exception message
 * is checked where the wording matters. count reads row counts through SQL, so a second connection
 * can show what the first has made visible.
 */
package com.esri.filegdbapi;

import static com.esri.filegdbapi.GeodatabaseTest.refused;
import static com.esri.filegdbapi.TestSupport.field;
import static com.esri.filegdbapi.TestSupport.onDomain;
import static com.esri.filegdbapi.TestSupport.table;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IFieldDef;
import com.esri.filegdb.IFieldInfo;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IGeodatabaseDriver;
import com.esri.filegdb.IRow;
import com.esri.filegdb.ITable;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Test;

public class TableTest {

  interface TableWork {
    void run(IGeodatabaseDriver driver, IGeodatabase g, ITable t, File dir) throws Exception;
  }

  /**
   * The closes run only after work returns normally, in order table then geodatabase.
   */
  static void withTable(final String fields, final TableWork work) throws Exception {
    final File dir = new File(TestSupport.tempDir(), "t.gdb");
    onDomain(() -> {
      final IGeodatabaseDriver driver = new Driver();
      final IGeodatabase g = driver.createGeodatabase(dir);
      // The null shape argument makes Things a plain table, created with dataset type "Table".
      final ITable t = g.createTable(table("Things", "\\Things", null, fields), "Table");
      work.run(driver, g, t, dir);
      g.closeTable(t);
      driver.closeGeodatabase(g);
    });
  }

  static String names(final List<IFieldDef> fields) throws GeodatabaseException {
    final List<String> names = new ArrayList<>();
    for (final IFieldDef f : fields) {
      names.add(f.getName());
    }
    return names.toString();
  }

  /**
   * from may carry a WHERE clause, as in the sqlite_master query; the count is read through the
   * alias C.
   */
  static int count(final IGeodatabase g, final String from) throws GeodatabaseException {
    final IEnumRows rows = g.executeSQL("SELECT COUNT(*) AS C FROM " + from, false);
    final int n = rows.next().getInteger("C");
    rows.close();
    return n;
  }

  static String subtype(final String name, final int code) {
    return "<Subtype><SubtypeName>" + name + "</SubtypeName><SubtypeCode>" + code + "</SubtypeCode></Subtype>";
  }

  /** executeSQL runs SQL as given and gives rows, field information and fields, with and without prefixes. */
  @Test
  public void sql() throws Exception {
    withTable(field("NAME", "String", "<Length>9</Length><AliasName>Label</AliasName>") + field("KIND", "SmallInteger", "")
              + field("SEEN", "Date", ""), (d, g, t, dir) -> {
      // executeSQL passes the SQL through as written, so a multi-row VALUES list works; the result
      // is closed at once to release it.
      g.executeSQL("INSERT INTO Things (NAME, KIND, SEEN) VALUES ('a', 1, NULL), ('b', 7, '2021-03-04 05:06:07')", false).close();
      // With true, field names carry the table prefix, as in Things.OBJECTID; the later query with
      // false gets bare names.
      final IEnumRows rows = g.executeSQL("SELECT OBJECTID, NAME, KIND, SEEN FROM Things WHERE NAME = 'b'", true);
      final IFieldInfo info = rows.getFieldInformation();
      assertEquals("0: Things.OBJECTID (esriFieldTypeOID)\n1: Things.NAME (esriFieldTypeString)\n2: Things.KIND (esriFieldTypeSmallInteger)\n"
                   + "3: Things.SEEN (esriFieldTypeDate)\n", info.toString());
      // Length 9 and alias Label come from the field XML, and OBJECTID is not nullable.
      assertEquals("9 false Label", info.getFieldLength(1) + " " + info.getFieldIsNullable(0) + " " + rows.getFields().get(1).getAlias());
      final IRow r = rows.next();
      // 'b' is the second row inserted, so its OID is 2.
      assertEquals(2, r.getOID());
      assertEquals(2, r.getInteger("Things.OBJECTID"));
      // get(1) is Calendar.YEAR on the returned calendar.
      assertEquals("b 7 2021", r.getString("Things.NAME") + " " + r.getShort("Things.KIND") + " " + r.getDate("Things.SEEN").get(1));
      assertNull(rows.next());
      rows.close();
      final IEnumRows plain = g.executeSQL("SELECT NAME, COUNT(*) AS N FROM Things", false);
      assertEquals("[NAME, N]", names(plain.getFields()));
      assertEquals(2, plain.next().getInteger("N"));
      plain.close();
      // A syntax error comes back from SQLite, and the message says so.
      assertTrue(refused(() -> g.executeSQL("SELEC 1", false)).getMessage().contains("SQLite"));
    });
  }

  /** Definition, documentation, field information and definitions, added, altered and deleted fields, indexes. */
  @Test
  public void schema() throws Exception {
    withTable(field("NAME", "String", "<Length>20</Length><AliasName>Name</AliasName>"), (d, g, t, dir) -> {
      assertTrue(t.getDefinition().contains("<AliasName>Name</AliasName>"));
      t.setDocumentation("<Doc>notes</Doc>");
      assertEquals("<Doc>notes</Doc>", t.getDocumentation());
      // The same documentation is reachable through the geodatabase by dataset type and path.
      assertEquals("<Doc>notes</Doc>", g.getDatasetDocumentation("Table", "\\Things"));
      final IFieldInfo info = t.getFieldInformation();
      assertEquals("0: OBJECTID (esriFieldTypeOID)\n1: NAME (esriFieldTypeString)\n", info.toString());
      assertEquals(20, info.getFieldLength(1));
      assertFalse(info.getFieldIsNullable(0));
      // With two fields, index 2 is out of range and is refused.
      refused(() -> info.getFieldName(2));
      assertEquals("FieldDef: name: NAME; alias: Name; type: esriFieldTypeString; length: 20; nullable: true",
                   t.getFields().get(1).toString());
      t.addField(field("N", "Integer", ""));
      final ITable other = g.createTable(table("Other", "\\Other", null, field("V", "Double", "<Length>8</Length>")), "Table");
      // addField also accepts an IFieldDef taken from another table, so V arrives as a Double.
      t.addField(other.getFields().get(1));
      g.closeTable(other);
      // An empty field definition is refused for having no name, and a second N is refused as a
      // duplicate.
      assertTrue(refused(() -> t.addField(t.createFieldDef())).getMessage().contains("no name"));
      refused(() -> t.addField(field("N", "Integer", "")));
      // alterField changes alias, length and nullability of an existing field; an unknown name is
      // refused.
      t.alterField("<Field><Name>NAME</Name><AliasName>Label</AliasName><Length>40</Length><IsNullable>false</IsNullable></Field>");
      refused(() -> t.alterField("<Field><Name>NONE</Name></Field>"));
      t.deleteField("N");
      refused(() -> t.deleteField("N"));
      // After deleteField, SQL on N fails while the added V is still queryable.
      refused(() -> g.executeSQL("SELECT N FROM Things", false));
      g.executeSQL("SELECT V FROM Things", false).close();
      assertEquals("[OBJECTID, NAME, V]", names(t.getFields()));
      final IFieldDef name = t.getFields().get(1);
      assertEquals("Label 40 false esriFieldTypeDouble",
                   name.getAlias() + " " + name.getLength() + " " + name.getIsNullable() + " " + t.getFields().get(2).getType());
      // NAME is no longer nullable, so an empty row is refused, and so is the update that nulls
      // NAME until the field is made nullable again.
      assertTrue(refused(() -> t.insert(t.createRowObject())).getMessage().contains("field NAME is not nullable"));
      final IRow named = t.createRowObject();
      named.setString("NAME", "n");
      t.insert(named);
      named.setNull("NAME");
      refused(() -> t.update(named));
      t.alterField("<Field><Name>NAME</Name><IsNullable>true</IsNullable></Field>");
      t.update(named);
      // K is added as not nullable and then relaxed, so the empty row inserted next passes because
      // NAME and K both allow null.
      t.addField("<Field><Name>K</Name><Type>esriFieldTypeInteger</Type><IsNullable>false</IsNullable></Field>");
      t.alterField("<Field><Name>K</Name><IsNullable>true</IsNullable></Field>");
      t.insert(t.createRowObject());
      final String index = "<Index><Name>ByName</Name><IsUnique>false</IsUnique><Fields><FieldArray><Field><Name>NAME</Name>"
                           + "</Field></FieldArray></Fields></Index>";
      t.addIndex(index);
      // getIndexes returns the index XML exactly as it was given.
      assertEquals("[" + index + "]", t.getIndexes().toString());
      refused(() -> t.addIndex(index.replace("NAME", "NONE")));
      // The index also shows in sqlite_master as exactly one SQLite index on Things.
      assertEquals(1, count(g, "sqlite_master WHERE type = 'index' AND tbl_name = 'Things'"));
      t.deleteIndex("ByName");
      assertTrue(t.getIndexes().isEmpty());
      refused(() -> t.deleteIndex("ByName"));
    });
  }

  /** Subtypes are enabled, created, altered, deleted, defaulted and disabled. */
  @Test
  public void subtypes() throws Exception {
    withTable(field("KIND", "Integer", "") + field("NAME", "String", ""), (d, g, t, dir) -> {
      // Before subtypes are enabled, the default code and createSubtype are refused; enabling on
      // the String field NAME is refused, while the Integer KIND works.
      refused(t::getDefaultSubtypeCode);
      refused(() -> t.createSubtype(subtype("Roads", 2)));
      refused(() -> t.enableSubtypes("NAME", subtype("Any", 1)));
      t.enableSubtypes("KIND", subtype("Any", 1));
      assertEquals(1, t.getDefaultSubtypeCode());
      t.createSubtype(subtype("Roads", 2));
      // A duplicate subtype name is refused even with a new code.
      refused(() -> t.createSubtype(subtype("Roads", 3)));
      // alterSubtype finds the subtype by code 2 and renames it; an unknown code 9 is refused.
      t.alterSubtype(subtype("Paths", 2));
      assertTrue(t.getDefinition().contains("<SubtypeName>Paths</SubtypeName>"));
      refused(() -> t.alterSubtype(subtype("Lanes", 9)));
      t.setDefaultSubtypeCode(2);
      assertEquals(2, t.getDefaultSubtypeCode());
      refused(() -> t.setDefaultSubtypeCode(9));
      // Paths is the default code 2, so deleting it is refused, while Any can be deleted.
      refused(() -> t.deleteSubtype("Paths"));
      t.deleteSubtype("Any");
      refused(() -> t.deleteSubtype("Any"));
      assertFalse(t.getDefinition().contains("Any"));
      t.disableSubtypes();
      assertFalse(t.getDefinition().contains("Subtype"));
      // A second disableSubtypes is refused because none are enabled.
      refused(t::disableSubtypes);
    });
  }

  /** Rows get and set every type, are inserted with OID and GlobalID, updated and deleted. */
  @Test
  public void rows() throws Exception {
    final String fields = field("S", "SmallInteger", "") + field("I", "Integer", "") + field("F", "Single", "")
                          + field("D", "Double", "") + field("T", "Date", "") + field("NAME", "String", "")
                          + field("G", "GUID", "") + field("X", "XML", "") + field("B", "Blob", "") + field("GID", "GlobalID", "");
    withTable(fields, (d, g, t, dir) -> {
      final IRow r = t.createRowObject();
      // A row has no OID before it is inserted.
      refused(r::getOID);
      final GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      // clear() removes the current time, milliseconds included, so the stored date compares
      // exactly; month 2 is March because months count from 0.
      date.clear();
      date.set(2021, 2, 4, 5, 6, 7);
      final UUID guid = UUID.randomUUID();
      r.setShort("S", (short) -3);
      r.setInteger("I", 70000);
      r.setFloat("F", 1.5f);
      r.setDouble("D", 2.25);
      r.setDate("T", date);
      // Non-ASCII text must round-trip unchanged.
      r.setString("NAME", "ä€");
      r.setGUID("G", guid);
      r.setXML("X", "<a/>");
      r.setBinary("B", new byte[] { 1, -2 });
      // A wrong value type names the field's type in the message, and an unknown field name says
      // there is no such field.
      assertTrue(refused(() -> r.setString("I", "x")).getMessage().contains("of type esriFieldTypeInteger"));
      assertTrue(refused(() -> r.setInteger("NONE", 1)).getMessage().contains("no field NONE"));
      // Insert gives r the OID 1 and a GlobalID, which the searched row must share.
      t.insert(r);
      assertEquals(1, r.getOID());
      final IEnumRows rows = t.search("*", "", false);
      final IRow s = rows.next();
      assertEquals("[OBJECTID, S, I, F, D, T, NAME, G, X, B, GID]", names(s.getFields()));
      // 11 is OBJECTID plus the ten defined fields.
      assertEquals(11, s.getFieldInformation().getFieldCount());
      assertEquals(r.getGlobalID(), s.getGlobalID());
      assertEquals("-3 70000 1.5 2.25 ä€ <a/>", s.getShort("S") + " " + s.getInteger("I") + " " + s.getFloat("F") + " "
                                                  + s.getDouble("D") + " " + s.getString("NAME") + " " + s.getXML("X"));
      assertEquals(date.getTimeInMillis(), s.getDate("T").getTimeInMillis());
      assertEquals(guid, s.getGUID("G"));
      assertArrayEquals(new byte[] { 1, -2 }, s.getBinary("B"));
      assertFalse(s.isNull("NAME"));
      s.setNull("NAME");
      s.setInteger("I", 5);
      // The row read from the cursor is written back, nulling NAME and changing I.
      t.update(s);
      rows.close();
      // A new search must see the update.
      final IRow u = t.search("*", "OBJECTID = 1", false).next();
      assertTrue(u.isNull("NAME"));
      refused(() -> u.getString("NAME"));
      assertEquals(5, u.getInteger("I"));
      // Deleting through r works by its OID 1; deleting again is refused, and after close the row
      // refuses getOID.
      t.delete(r);
      assertEquals(0, t.getRowCount());
      refused(() -> t.delete(r));
      r.close();
      refused(r::getOID);
    });
  }

  /** Search by subfields and where clause, cursors, row count, editability, write lock and load-only mode. */
  @Test
  public void search() throws Exception {
    withTable(field("NAME", "String", "") + field("N", "Integer", ""), (d, g, t, dir) -> {
      assertTrue(t.isEditable());
      // A second connection to the same directory watches what the first makes visible.
      final IGeodatabase other = d.openGeodatabase(dir, false);
      t.loadOnlyMode(true);
      for (int i = 1; i <= 3; i++) {
        final IRow r = t.createRowObject();
        r.setInteger("N", i * 10);
        r.setString("NAME", "n" + i);
        t.insert(r);
      }
      // In load-only mode the inserts stay hidden from the other connection until the mode is
      // turned off.
      assertEquals(0, count(other, "Things"));
      t.loadOnlyMode(false);
      assertEquals(3, count(other, "Things"));
      assertEquals(3, t.getRowCount());
      // The subfields limit the row to N and OBJECTID, so NAME is refused; N >= 20 matches the
      // rows with OIDs 2 and 3.
      final IEnumRows rows = t.search("N, OBJECTID", "N >= 20", true);
      assertEquals("[N, OBJECTID]", names(rows.getFields()));
      assertEquals(2, rows.getFieldInformation().getFieldCount());
      final IRow r = rows.next();
      assertEquals(20, r.getInteger("N"));
      refused(() -> r.getString("NAME"));
      assertEquals(3, rows.next().getOID());
      assertNull(rows.next());
      rows.close();
      // A closed cursor refuses further calls.
      refused(rows::getFields);
      refused(() -> t.search("*", "N >>> 1", false));
      refused(() -> t.search("NONE", "", false));
      final ITable o = g.createTable(table("Other", "\\Other", null, ""), "Table");
      // While t holds its write lock the other connection cannot delete from Things; freeing o's
      // lock alone is not enough.
      t.setWriteLock();
      o.setWriteLock();
      refused(() -> other.executeSQL("DELETE FROM Things", false));
      o.freeWriteLock();
      // Freeing a lock that is not held is refused with a message saying so.
      assertTrue(refused(o::freeWriteLock).getMessage().contains("holds no write lock"));
      refused(() -> other.executeSQL("DELETE FROM Things", false));
      t.freeWriteLock();
      refused(t::freeWriteLock);
      // With both locks freed the other connection can delete, and t sees 0 rows.
      other.executeSQL("DELETE FROM Things", false).close();
      assertEquals(0, t.getRowCount());
      // The row inserted in load-only mode is still counted after closeTable, as the final count
      // of 2 shows.
      o.loadOnlyMode(true);
      o.insert(o.createRowObject());
      g.closeTable(o);
      // The other connection locks and inserts into Other; closing that geodatabase releases the
      // lock, so g counts both rows.
      final ITable kept = other.openTable("Other");
      kept.setWriteLock();
      kept.insert(kept.createRowObject());
      d.closeGeodatabase(other);
      assertEquals(2, count(g, "Other"));
    });
  }
}
