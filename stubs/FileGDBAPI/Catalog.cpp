// Part of the FileGDBAPI stand-in: the catalog of datasets, their relationships, and domains.
#include "internal.h"

#include <functional>
#include <strings.h>
#include <variant>

namespace FileGDBAPI {

using tinyxml2::XMLDocument;
using tinyxml2::XMLElement;

namespace {
using Value = std::variant<int64_t, std::string>;
using RowReader = std::function<void(sqlite3_stmt*)>;

const char* const kFeatureDataset = "Feature Dataset";
const char* const kInFeatureDataset = "DatasetInFeatureDataset";
// Each relationship with its destination's path (a domain's name), type and definition.
const std::string kLinks =
  "(SELECT r.origin AS origin, r.type AS relation, i.path AS path, i.type AS type,"
  " i.definition AS definition FROM GDB_Relationships r JOIN GDB_Items i"
  " ON r.type = 'DatasetInFeatureDataset' AND i.id = r.destination"
  " UNION ALL SELECT r.origin, r.type, d.name, 'Domain', d.definition FROM GDB_Relationships r"
  " JOIN GDB_Domains d ON r.type = 'DomainInDataset' AND d.name = r.destination) ";

// Runs sql with the values bound in order, handing each result row to read.
fgdbError Run(Store& store, const std::string& sql, const std::vector<Value>& values,
              const RowReader& read = {}) {
  sqlite3_stmt* statement = nullptr;
  int code = sqlite3_prepare_v2(store.db, sql.c_str(), -1, &statement, nullptr);
  for (size_t i = 0; code == SQLITE_OK && i < values.size(); i++) {
    auto text = std::get_if<std::string>(&values[i]);
    code = text ? sqlite3_bind_text(statement, i + 1, text->data(), text->size(), SQLITE_TRANSIENT)
                : sqlite3_bind_int64(statement, i + 1, std::get<int64_t>(values[i]));
  }
  if (code == SQLITE_OK)
    while ((code = sqlite3_step(statement)) == SQLITE_ROW)
      if (read) read(statement);
  std::string message = sqlite3_errmsg(store.db);
  sqlite3_finalize(statement);
  if (code == SQLITE_DONE) return kOK;
  return Fail(code == SQLITE_READONLY ? kReadOnly : kSQLError, message);
}

std::string Text(sqlite3_stmt* statement, int column) {
  auto text = reinterpret_cast<const char*>(sqlite3_column_text(statement, column));
  return text ? std::string(text, sqlite3_column_bytes(statement, column)) : std::string();
}

fgdbError Strings(Store& store, const std::string& sql, const std::vector<Value>& values,
                  std::vector<std::string>& results) {
  return Run(store, sql, values, [&](sqlite3_stmt* row) { results.push_back(Text(row, 0)); });
}

// Gives kNotFound, recorded with missing unless that is empty, where no item meets the condition.
fgdbError Get(Store& store, const char* condition, const std::vector<Value>& values, Item& item,
              const std::string& missing) {
  bool found = false;
  std::string sql = "SELECT id, path, name, type, definition, documentation FROM GDB_Items WHERE ";
  fgdbError code = Run(store, sql + condition, values, [&](sqlite3_stmt* row) {
    found = true;
    item = {sqlite3_column_int64(row, 0), Text(row, 1), Text(row, 2), Text(row, 3), Text(row, 4), Text(row, 5)};
  });
  if (code || found) return code;
  return missing.empty() ? kNotFound : Fail(kNotFound, missing);
}

// Finds the item at path, which must be of the type given, unless that is empty.
fgdbError FindTyped(Store& store, const std::string& type, const std::string& path, Item& item) {
  fgdbError code = FindItem(store, path, item);
  if (!code && !type.empty() && strcasecmp(type.c_str(), item.type.c_str()))
    return Fail(kNotFound, path + " is a " + item.type + ", not a " + type);
  return code;
}

fgdbError NameTaken(Store& store, const std::string& name, int64_t id) {
  Item other;
  fgdbError code = Get(store, "name = ?1 AND id <> ?2", {name, id}, other, "");
  if (code == kNotFound) return kOK;
  return code ? code : Fail(kExists, "a dataset " + other.path + " exists");
}

fgdbError Closed() { return Fail(kInvalidHandle, "the geodatabase is closed"); }

// Runs body in a savepoint, which is rolled back if body fails.
fgdbError Atomic(Store& store, const std::function<fgdbError()>& body) {
  fgdbError code = Exec(store, "SAVEPOINT catalog");
  if (code) return code;
  code = body();
  fgdbError end = Exec(store, code ? "ROLLBACK TO catalog; RELEASE catalog" : "RELEASE catalog");
  return code ? code : end;
}

fgdbError Parse(XMLDocument& document, const std::string& xml) {
  if (document.Parse(xml.c_str(), xml.size()) == tinyxml2::XML_SUCCESS && document.RootElement())
    return kOK;
  return Fail(kXMLError, document.Error() ? document.ErrorStr() : "no element");
}

std::string Print(const XMLDocument& document) {
  tinyxml2::XMLPrinter printer;
  document.Print(&printer);
  return printer.CStr();
}

XMLElement* Child(XMLElement* parent, const char* name) {
  XMLElement* child = parent->FirstChildElement(name);
  return child ? child : parent->InsertNewChildElement(name);
}

fgdbError ChildIds(Store& store, int64_t id, std::vector<int64_t>& ids) {
  return Run(store, "SELECT destination FROM GDB_Relationships WHERE origin = ? AND type = ?",
             {id, kInFeatureDataset},
             [&](sqlite3_stmt* row) { ids.push_back(sqlite3_column_int64(row, 0)); });
}

// Reads a new dataset's Name and the feature dataset that its CatalogPath names, if any.
fgdbError NewItem(Store& store, XMLDocument& document, const std::string& xml, Item& item,
                  Item& parent) {
  fgdbError code = Parse(document, xml);
  if (code) return code;
  XMLElement* root = document.RootElement();
  item.name = ChildText(root, "Name");
  if (item.name.empty() || item.name.find('\\') != std::string::npos)
    return Fail(kXMLError, "the definition lacks a valid Name");
  if ((code = NameTaken(store, item.name, 0))) return code;
  std::string catalogPath = ChildText(root, "CatalogPath");
  size_t cut = catalogPath.rfind('\\');
  if (cut != std::string::npos && cut > 0) {
    if ((code = FindItem(store, catalogPath.substr(0, cut), parent))) return code;
    if (parent.type != kFeatureDataset) return Fail(kInvalidArgument, parent.path + " is no feature dataset");
  }
  item.path = parent.path + "\\" + item.name;
  Child(root, "CatalogPath")->SetText(item.path.c_str());
  return kOK;
}

fgdbError Insert(Store& store, Item& item, const Item& parent, const XMLDocument& document) {
  fgdbError code = Run(store, "INSERT INTO GDB_Items(path, name, type, definition, documentation)"
                              " VALUES(?, ?, ?, '', '')", {item.path, item.name, item.type});
  if (code) return code;
  item.id = sqlite3_last_insert_rowid(store.db);
  if (parent.id && (code = Run(store, "INSERT INTO GDB_Relationships VALUES(?, ?, ?)",
                               {parent.id, item.id, kInFeatureDataset})))
    return code;
  return SaveDefinition(store, item.id, Print(document));
}

// Gives an item its name and path, renames its SQL table and takes its children along, with the
// Name and CatalogPath of each definition kept current.
fgdbError Place(Store& store, const Item& item, const std::string& name, const std::string& path) {
  XMLDocument document;
  fgdbError code = Parse(document, item.definition);
  if (code) return code;
  Child(document.RootElement(), "Name")->SetText(name.c_str());
  Child(document.RootElement(), "CatalogPath")->SetText(path.c_str());
  if ((code = Run(store, "UPDATE GDB_Items SET name = ?, path = ?, definition = ? WHERE id = ?",
                  {name, path, Print(document), item.id})))
    return code;
  std::string step = Quote(name + "~"); // by way of another name: SQLite refuses a change of case alone
  if (item.type != kFeatureDataset && name != item.name &&
      (code = Exec(store, "ALTER TABLE " + Quote(item.name) + " RENAME TO " + step + "; ALTER TABLE " + step +
                              " RENAME TO " + Quote(name))))
    return code;
  std::vector<int64_t> children;
  code = ChildIds(store, item.id, children);
  for (int64_t id : children) {
    Item child;
    if (!code && !(code = LoadItem(store, id, child)))
      code = Place(store, child, child.name, path + "\\" + child.name);
  }
  return code;
}

fgdbError Remove(Store& store, const Item& item) {
  std::vector<int64_t> children;
  fgdbError code = ChildIds(store, item.id, children);
  for (int64_t id : children) {
    Item child;
    if (!code && !(code = LoadItem(store, id, child))) code = Remove(store, child);
  }
  if (!code && item.type != kFeatureDataset) code = Exec(store, "DROP TABLE IF EXISTS " + Quote(item.name));
  if (!code)
    code = Run(store, "DELETE FROM GDB_Relationships WHERE origin = ?1 OR (destination = ?1 AND type = ?2)",
               {item.id, kInFeatureDataset});
  return code ? code : Run(store, "DELETE FROM GDB_Items WHERE id = ?", {item.id});
}

// The column of the items directly under parentPath ("\" for the root) of the type given, if any.
fgdbError Children(Store& store, const std::string& parentPath, const std::string& type,
                   const char* column, std::vector<std::string>& results) {
  Item parent;
  if (!parentPath.empty() && parentPath != "\\") {
    fgdbError code = FindItem(store, parentPath, parent);
    if (code) return code;
  }
  return Strings(store, std::string("SELECT ") + column + " FROM GDB_Items"
                 " WHERE substr(path, 1, length(?1)) = ?1 AND instr(substr(path, length(?1) + 1), '\\') = 0"
                 " AND (?2 = '' OR type = ?2 COLLATE NOCASE) ORDER BY path",
                 {parent.path + "\\", type}, results);
}

fgdbError Related(Store& store, const std::string& originPath, const std::string& type,
                  const std::string& relation, const char* column, std::vector<std::string>& results) {
  Item origin;
  fgdbError code = FindItem(store, originPath, origin);
  if (code) return code;
  return Strings(store, std::string("SELECT ") + column + " FROM " + kLinks +
                 "WHERE origin = ?1 AND (?2 = '' OR type = ?2 COLLATE NOCASE)"
                 " AND (?3 = '' OR relation = ?3 COLLATE NOCASE) ORDER BY path",
                 {origin.id, type, relation}, results);
}

fgdbError DomainName(const std::string& definition, std::string& name) {
  XMLDocument document;
  fgdbError code = Parse(document, definition);
  if (code) return code;
  name = ChildText(document.RootElement(), "DomainName");
  return name.empty() ? Fail(kXMLError, "the domain lacks a DomainName") : kOK;
}
}

fgdbError FindItem(Store& store, const std::string& pathOrName, Item& item) {
  return Get(store, "path = ?1 OR name = ?1", {pathOrName}, item, "no dataset " + pathOrName);
}

fgdbError LoadItem(Store& store, int64_t id, Item& item) {
  return Get(store, "id = ?1", {id}, item, "the dataset was deleted");
}

fgdbError SaveDefinition(Store& store, int64_t id, const std::string& definition) {
  XMLDocument document;
  fgdbError code = Parse(document, definition);
  if (code) return code;
  return Atomic(store, [&] {
    fgdbError code = Run(store, "UPDATE GDB_Items SET definition = ? WHERE id = ?", {definition, id});
    if (!code && !sqlite3_changes(store.db)) code = Fail(kNotFound, "the dataset was deleted");
    if (!code) code = Run(store, "DELETE FROM GDB_Relationships WHERE origin = ? AND type = 'DomainInDataset'", {id});
    for (const FieldDef& field : ParseFields(document.RootElement()))
      if (!code && !field.domain.empty())
        code = Run(store, "INSERT INTO GDB_Relationships SELECT ?1, ?2, ?3 WHERE NOT EXISTS (SELECT 1 FROM"
                          " GDB_Relationships WHERE origin = ?1 AND destination = ?2 COLLATE NOCASE AND type = ?3)",
                   {id, field.domain, "DomainInDataset"});
    return code;
  });
}

fgdbError SaveDocumentation(Store& store, int64_t id, const std::string& documentation) {
  fgdbError code = Run(store, "UPDATE GDB_Items SET documentation = ? WHERE id = ?", {documentation, id});
  return code || sqlite3_changes(store.db) ? code : Fail(kNotFound, "the dataset was deleted");
}

fgdbError Geodatabase::GetDatasetTypes(std::vector<std::string>& types) {
  return store ? Strings(*store, "SELECT DISTINCT type FROM GDB_Items ORDER BY type", {}, types) : Closed();
}

fgdbError Geodatabase::GetDatasetRelationshipTypes(std::vector<std::string>& types) {
  if (!store) return Closed();
  return Strings(*store, "SELECT DISTINCT relation FROM " + kLinks + "ORDER BY relation", {}, types);
}

fgdbError Geodatabase::GetChildDatasets(const std::string& parentPath, const std::string& datasetType,
                                        std::vector<std::string>& childPaths) {
  return store ? Children(*store, parentPath, datasetType, "path", childPaths) : Closed();
}

fgdbError Geodatabase::GetRelatedDatasets(const std::string& originPath, const std::string& destinationType,
                                          const std::string& relationshipType,
                                          std::vector<std::string>& paths) {
  if (!store) return Closed();
  return Related(*store, originPath, destinationType, relationshipType, "path", paths);
}

fgdbError Geodatabase::GetDatasetDefinition(const std::string& datasetType, const std::string& path,
                                            std::string& definition) {
  Item item;
  fgdbError code = store ? FindTyped(*store, datasetType, path, item) : Closed();
  if (!code) definition = item.definition;
  return code;
}

fgdbError Geodatabase::GetChildDatasetDefinitions(const std::string& datasetType,
                                                  const std::string& parentPath,
                                                  std::vector<std::string>& definitions) {
  return store ? Children(*store, parentPath, datasetType, "definition", definitions) : Closed();
}

fgdbError Geodatabase::GetRelatedDatasetDefinitions(const std::string& destinationType,
                                                    const std::string& originPath,
                                                    const std::string& relationshipType,
                                                    std::vector<std::string>& definitions) {
  if (!store) return Closed();
  return Related(*store, originPath, destinationType, relationshipType, "definition", definitions);
}

fgdbError Geodatabase::GetDatasetDocumentation(const std::string& datasetType, const std::string& path,
                                               std::string& documentation) {
  Item item;
  fgdbError code = store ? FindTyped(*store, datasetType, path, item) : Closed();
  if (!code) documentation = item.documentation;
  return code;
}

fgdbError Geodatabase::CreateFeatureDataset(const std::string& definition) {
  if (!store) return Closed();
  XMLDocument document;
  Item item, parent;
  item.type = kFeatureDataset;
  fgdbError code = NewItem(*store, document, definition, item, parent);
  if (code) return code;
  if (parent.id) return Fail(kInvalidArgument, "a feature dataset lies in the root");
  return Atomic(*store, [&] { return Insert(*store, item, parent, document); });
}

fgdbError Geodatabase::CreateTable(const std::string& definition, const std::string& datasetType,
                                   Table& table) {
  if (!store) return Closed();
  if (datasetType != "Table" && datasetType != "Feature Class")
    return Fail(kInvalidArgument, "cannot create a dataset of type \"" + datasetType + "\"");
  XMLDocument document;
  Item item, parent;
  item.type = datasetType;
  fgdbError code = NewItem(*store, document, definition, item, parent);
  if (code) return code;
  XMLElement* root = document.RootElement();
  XMLElement* array = Child(Child(root, "Fields"), "FieldArray");
  std::vector<FieldDef> fields = ParseFields(root);
  bool hasOID = false, hasShape = false;
  for (const FieldDef& field : fields) hasOID |= field.type == fieldTypeOID, hasShape |= field.type == fieldTypeGeometry;
  auto add = [&](const std::string& name, FieldType type) {
    FieldDef field;
    field.name = name;
    field.type = type;
    field.nullable = type != fieldTypeOID;
    bool first = type == fieldTypeOID;
    WriteField(first ? array->InsertFirstChild(document.NewElement("Field"))->ToElement()
                     : array->InsertNewChildElement("Field"), field);
    fields.insert(first ? fields.begin() : fields.end(), field);
  };
  if (!hasOID) add("OBJECTID", fieldTypeOID);
  std::string shape = ChildText(root, "ShapeFieldName");
  if (datasetType == "Feature Class" && !hasShape) add(shape.empty() ? "SHAPE" : shape, fieldTypeGeometry);
  std::string columns;
  for (const FieldDef& field : fields) columns += (columns.empty() ? "" : ", ") + ColumnDeclaration(field);
  code = Atomic(*store, [&] {
    fgdbError code = Exec(*store, "CREATE TABLE " + Quote(item.name) + " (" + columns + ")");
    return code ? code : Insert(*store, item, parent, document);
  });
  if (code) return code;
  table.store = store;
  table.itemId = item.id;
  return kOK;
}

fgdbError Geodatabase::OpenTable(const std::string& path, Table& table) {
  Item item;
  fgdbError code = store ? FindItem(*store, path, item) : Closed();
  if (code) return code;
  if (item.type == kFeatureDataset) return Fail(kInvalidArgument, item.path + " is a feature dataset");
  table.store = store;
  table.itemId = item.id;
  return kOK;
}

fgdbError Geodatabase::CloseTable(Table& table) {
  if (!table.store) return Fail(kInvalidHandle, "the table is closed");
  Release(table);
  table.store.reset();
  return kOK;
}

fgdbError Geodatabase::Rename(const std::string& datasetType, const std::string& path,
                              const std::string& newName) {
  Item item;
  fgdbError code = store ? FindTyped(*store, datasetType, path, item) : Closed();
  if (code) return code;
  if (newName.empty() || newName.find('\\') != std::string::npos)
    return Fail(kInvalidArgument, "\"" + newName + "\" is no dataset name");
  if ((code = NameTaken(*store, newName, item.id))) return code;
  std::string newPath = item.path.substr(0, item.path.rfind('\\') + 1) + newName;
  return Atomic(*store, [&] { return Place(*store, item, newName, newPath); });
}

fgdbError Geodatabase::Move(const std::string& path, const std::string& newParentPath) {
  Item item, parent;
  fgdbError code = store ? FindItem(*store, path, item) : Closed();
  if (code) return code;
  if (!newParentPath.empty() && newParentPath != "\\") {
    if ((code = FindItem(*store, newParentPath, parent))) return code;
    if (parent.type != kFeatureDataset || item.type == kFeatureDataset)
      return Fail(kInvalidArgument, "cannot move " + item.path + " into " + parent.path);
  }
  return Atomic(*store, [&] {
    fgdbError code = Run(*store, "DELETE FROM GDB_Relationships WHERE destination = ? AND type = ?",
                         {item.id, kInFeatureDataset});
    if (!code && parent.id)
      code = Run(*store, "INSERT INTO GDB_Relationships VALUES(?, ?, ?)", {parent.id, item.id, kInFeatureDataset});
    return code ? code : Place(*store, item, item.name, parent.path + "\\" + item.name);
  });
}

fgdbError Geodatabase::Delete(const std::string& datasetType, const std::string& path) {
  Item item;
  fgdbError code = store ? FindTyped(*store, datasetType, path, item) : Closed();
  return code ? code : Atomic(*store, [&] { return Remove(*store, item); });
}

fgdbError Geodatabase::GetDomains(std::vector<std::string>& names) {
  return store ? Strings(*store, "SELECT name FROM GDB_Domains ORDER BY name", {}, names) : Closed();
}

fgdbError Geodatabase::CreateDomain(const std::string& definition) {
  std::string name;
  fgdbError code = store ? DomainName(definition, name) : Closed();
  if (!code) code = Run(*store, "INSERT OR IGNORE INTO GDB_Domains VALUES(?, ?)", {name, definition});
  return code || sqlite3_changes(store->db) ? code : Fail(kExists, "a domain " + name + " exists");
}

fgdbError Geodatabase::AlterDomain(const std::string& definition) {
  std::string name;
  fgdbError code = store ? DomainName(definition, name) : Closed();
  if (!code) code = Run(*store, "UPDATE GDB_Domains SET definition = ? WHERE name = ?", {definition, name});
  return code || sqlite3_changes(store->db) ? code : Fail(kNotFound, "no domain " + name);
}

fgdbError Geodatabase::DeleteDomain(const std::string& name) {
  fgdbError code = store ? Run(*store, "DELETE FROM GDB_Domains WHERE name = ?", {name}) : Closed();
  return code || sqlite3_changes(store->db) ? code : Fail(kNotFound, "no domain " + name);
}

fgdbError Geodatabase::GetDomainDefinition(const std::string& name, std::string& definition) {
  if (!store) return Closed();
  bool found = false;
  fgdbError code = Run(*store, "SELECT definition FROM GDB_Domains WHERE name = ?", {name},
                       [&](sqlite3_stmt* row) {
                         found = true;
                         definition = Text(row, 0);
                       });
  return code || found ? code : Fail(kNotFound, "no domain " + name);
}

fgdbError Geodatabase::GetQueryName(const std::string& path, std::string& queryName) {
  Item item;
  fgdbError code = store ? FindItem(*store, path, item) : Closed();
  if (code) return code;
  if (item.type == kFeatureDataset) return Fail(kInvalidArgument, item.path + " is a feature dataset, not a table");
  queryName = item.name;
  return kOK;
}

} // namespace FileGDBAPI
