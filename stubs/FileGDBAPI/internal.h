// Part of the FileGDBAPI stand-in: what its source files share, outside its interface.
#pragma once

#include "FileGDBAPI.h"

#include <set>
#include <sqlite3.h>
#include <tinyxml2.h>

namespace FileGDBAPI {

// The open database of one geodatabase: <folder>.gdb/gdb.sqlite.
struct Store {
  sqlite3* db = nullptr;
  std::string folder;
  // The write locks (false) and load-only modes (true) that its tables hold: each is the table's own,
  // and all share one transaction, which begins with the first and commits with the last (Table.cpp).
  std::set<std::pair<const Table*, bool>> holds;
  ~Store() { sqlite3_close_v2(db); }
};

// One row of the catalog (Catalog.cpp).
struct Item {
  int64_t id = 0;
  std::string path;          // \Name or \FeatureDataset\Name
  std::string name;          // also the SQL table name of a table or feature class
  std::string type;          // "Feature Dataset", "Feature Class" or "Table"
  std::string definition;    // the DataElement XML, kept current
  std::string documentation;
};

// Finds an item by catalog path or by bare name (names are unique in a geodatabase).
fgdbError FindItem(Store& store, const std::string& pathOrName, Item& item);
fgdbError LoadItem(Store& store, int64_t id, Item& item);
// Stores the definition and brings the item's DomainInDataset relationships up to date.
fgdbError SaveDefinition(Store& store, int64_t id, const std::string& definition);
fgdbError SaveDocumentation(Store& store, int64_t id, const std::string& documentation);

// Gives up whatever write lock and load-only mode the table holds (Table.cpp).
void Release(Table& table);

// Runs SQL that carries no values (DDL, BEGIN, COMMIT); a failure is recorded as kSQLError.
fgdbError Exec(Store& store, const std::string& sql);
// Quotes an SQL identifier: "na""me".
std::string Quote(const std::string& identifier);

// Field definitions (Fields.cpp): the XML of one <Field>, and of the Fields/FieldArray of a
// DataElement, with Name, Type (esriFieldType…), IsNullable, Length, AliasName and DomainName.
bool ParseField(const tinyxml2::XMLElement* field, FieldDef& def);
std::vector<FieldDef> ParseFields(const tinyxml2::XMLElement* dataElement);
void WriteField(tinyxml2::XMLElement* field, const FieldDef& def); // fills a <Field> element
const char* FieldTypeName(FieldType type);                         // "esriFieldTypeInteger"
bool FieldTypeFromName(const char* name, FieldType& type);
// The SQL column declaration of a field: the OID is INTEGER PRIMARY KEY, the shape a BLOB. It has no
// NOT NULL: the field's current definition decides that on insert and update (Row.cpp).
std::string ColumnDeclaration(const FieldDef& def);

// Text of an element's child, "" where it is missing.
std::string ChildText(const tinyxml2::XMLElement* parent, const char* name);

} // namespace FileGDBAPI
