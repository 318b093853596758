// Part of the FileGDBAPI stand-in: a table's definition, documentation, fields, indexes, subtypes and locks.
#include "internal.h"

#include <strings.h>
#include <unistd.h>

using namespace tinyxml2;

namespace FileGDBAPI {

namespace {

// A table's catalog item, with its definition parsed.
struct Def {
  Item item;
  XMLDocument doc;
  XMLElement* root = nullptr;
};

fgdbError Load(Table& table, Def& def) {
  if (!table.store) return Fail(kInvalidHandle, "the table is closed");
  if (fgdbError e = LoadItem(*table.store, table.itemId, def.item)) return e;
  if (def.doc.Parse(def.item.definition.c_str()) || !(def.root = def.doc.RootElement()))
    return Fail(kXMLError, "the definition of " + def.item.path);
  return kOK;
}

fgdbError Save(Table& table, Def& def) {
  XMLPrinter printer;
  def.doc.Print(&printer);
  return SaveDefinition(*table.store, table.itemId, printer.CStr());
}

// Runs the SQL of a change and saves the definition in one savepoint, so that both change or neither.
template <class F> fgdbError Change(Table& table, Def& def, F sql) {
  if (fgdbError e = Exec(*table.store, "SAVEPOINT schema")) return e;
  fgdbError e = sql();
  if (!e) e = Save(table, def);
  if (e) Exec(*table.store, "ROLLBACK TO schema");
  Exec(*table.store, "RELEASE schema");
  return e;
}

XMLElement* Path(XMLElement* parent, const char* child, const char* grandchild) {
  XMLElement* e = parent ? parent->FirstChildElement(child) : nullptr;
  return e ? e->FirstChildElement(grandchild) : nullptr;
}

// The child of that name, made where it is missing.
XMLElement* Child(XMLElement* parent, const char* name) {
  XMLElement* e = parent->FirstChildElement(name);
  return e ? e : parent->InsertNewChildElement(name);
}

// The element of an array whose child nameTag holds that text (case-insensitive).
XMLElement* FindNamed(XMLElement* array, const char* tag, const char* nameTag, const std::string& name) {
  for (XMLElement* e = array ? array->FirstChildElement(tag) : nullptr; e; e = e->NextSiblingElement(tag))
    if (!strcasecmp(ChildText(e, nameTag).c_str(), name.c_str())) return e;
  return nullptr;
}

void Replace(XMLElement* array, XMLElement* old, XMLNode* by) {
  array->InsertAfterChild(old, by);
  array->DeleteChild(old);
}

// The SQL name of an index: the item id keeps it unique in the database and stable across renames.
std::string IndexName(int64_t itemId, const std::string& name) {
  return Quote(std::to_string(itemId) + "_" + name);
}

std::string IndexXML(XMLElement* index) {
  XMLDocument doc;
  XMLElement* out = doc.NewElement("Index");
  doc.InsertEndChild(out);
  out->InsertNewChildElement("Name")->SetText(ChildText(index, "Name").c_str());
  out->InsertNewChildElement("IsUnique")->SetText(ChildText(index, "IsUnique") == "true" ? "true" : "false");
  XMLElement* array = out->InsertNewChildElement("Fields")->InsertNewChildElement("FieldArray");
  XMLElement* fields = Path(index, "Fields", "FieldArray");
  for (XMLElement* f = fields ? fields->FirstChildElement("Field") : nullptr; f; f = f->NextSiblingElement("Field"))
    array->InsertNewChildElement("Field")->InsertNewChildElement("Name")->SetText(ChildText(f, "Name").c_str());
  XMLPrinter printer(nullptr, true);
  doc.Print(&printer);
  return printer.CStr();
}

fgdbError ParseSubtype(XMLDocument& doc, const std::string& xml, XMLElement*& subtype) {
  if (doc.Parse(xml.c_str()) || !(subtype = doc.RootElement()) || ChildText(subtype, "SubtypeName").empty() ||
      ChildText(subtype, "SubtypeCode").empty())
    return Fail(kXMLError, "a subtype needs a SubtypeName and a SubtypeCode: " + xml);
  return kOK;
}

// Loads the definition and finds its Subtypes, refusing a table without subtypes.
fgdbError Subtypes(Table& table, Def& def, XMLElement*& subtypes) {
  if (fgdbError e = Load(table, def)) return e;
  if (ChildText(def.root, "SubtypeFieldName").empty())
    return Fail(kInvalidArgument, "subtypes are not enabled on " + def.item.path);
  subtypes = Child(def.root, "Subtypes");
  return kOK;
}

} // namespace

// Shared with Row.cpp.
int FieldPosition(const std::vector<FieldDef>& fields, const std::string& name) {
  for (size_t i = 0; i < fields.size(); i++)
    if (!strcasecmp(fields[i].name.c_str(), name.c_str())) return (int)i;
  return -1;
}

fgdbError TableSchema(Table& table, std::string& sqlName, std::vector<FieldDef>& fields) {
  Def def;
  if (fgdbError e = Load(table, def)) return e;
  sqlName = def.item.name;
  fields = ParseFields(def.root);
  return kOK;
}

Table::Table() : itemId(0) {}
Table::~Table() {
  if (store) Release(*this);
}

fgdbError Table::GetDefinition(std::string& definition) {
  Def def;
  if (fgdbError e = Load(*this, def)) return e;
  definition = def.item.definition;
  return kOK;
}

fgdbError Table::GetDocumentation(std::string& documentation) {
  Def def;
  if (fgdbError e = Load(*this, def)) return e;
  documentation = def.item.documentation;
  return kOK;
}

fgdbError Table::SetDocumentation(const std::string& documentation) {
  if (!store) return Fail(kInvalidHandle, "the table is closed");
  return SaveDocumentation(*store, itemId, documentation);
}

fgdbError Table::GetFieldInformation(FieldInfo& info) { return GetFields(info.fields); }

fgdbError Table::GetFields(std::vector<FieldDef>& fields) {
  std::string name;
  return TableSchema(*this, name, fields);
}

fgdbError Table::AddField(const std::string& fieldDefinition) {
  XMLDocument doc;
  FieldDef field;
  if (doc.Parse(fieldDefinition.c_str()) || !doc.RootElement() || !ParseField(doc.RootElement(), field))
    return Fail(kXMLError, "a field definition: " + fieldDefinition);
  return AddField(field);
}

fgdbError Table::AddField(const FieldDef& field) {
  if (field.name.empty()) return Fail(kInvalidArgument, "the field has no name");
  Def def;
  if (fgdbError e = Load(*this, def)) return e;
  if (FieldPosition(ParseFields(def.root), field.name) >= 0)
    return Fail(kExists, "field " + field.name + " of " + def.item.path);
  return Change(*this, def, [&] {
    WriteField(Child(Child(def.root, "Fields"), "FieldArray")->InsertNewChildElement("Field"), field);
    return Exec(*store, "ALTER TABLE " + Quote(def.item.name) + " ADD COLUMN " + ColumnDeclaration(field));
  });
}

fgdbError Table::AlterField(const std::string& fieldDefinition) {
  XMLDocument doc;
  XMLElement* in;
  if (doc.Parse(fieldDefinition.c_str()) || !(in = doc.RootElement()))
    return Fail(kXMLError, "a field definition: " + fieldDefinition);
  Def def;
  if (fgdbError e = Load(*this, def)) return e;
  std::string name = ChildText(in, "Name");
  XMLElement* array = Path(def.root, "Fields", "FieldArray");
  XMLElement* old = FindNamed(array, "Field", "Name", name);
  FieldDef field;
  if (!old || !ParseField(old, field)) return Fail(kNotFound, "field " + name + " of " + def.item.path);
  if (in->FirstChildElement("AliasName")) field.alias = ChildText(in, "AliasName");
  if (in->FirstChildElement("Length")) field.length = atoi(ChildText(in, "Length").c_str());
  if (in->FirstChildElement("IsNullable")) field.nullable = ChildText(in, "IsNullable") == "true";
  XMLElement* by = def.doc.NewElement("Field");
  WriteField(by, field);
  Replace(array, old, by);
  return Save(*this, def);
}

fgdbError Table::DeleteField(const std::string& name) {
  Def def;
  if (fgdbError e = Load(*this, def)) return e;
  XMLElement* array = Path(def.root, "Fields", "FieldArray");
  XMLElement* field = FindNamed(array, "Field", "Name", name);
  if (!field) return Fail(kNotFound, "field " + name + " of " + def.item.path);
  return Change(*this, def, [&] {
    XMLElement* indexes = Path(def.root, "Indexes", "IndexArray");
    for (XMLElement *index = indexes ? indexes->FirstChildElement("Index") : nullptr, *next; index; index = next) {
      next = index->NextSiblingElement("Index");
      if (!FindNamed(Path(index, "Fields", "FieldArray"), "Field", "Name", name)) continue;
      if (fgdbError e = Exec(*store, "DROP INDEX IF EXISTS " + IndexName(itemId, ChildText(index, "Name")))) return e;
      indexes->DeleteChild(index);
    }
    array->DeleteChild(field);
    return Exec(*store, "ALTER TABLE " + Quote(def.item.name) + " DROP COLUMN " + Quote(name));
  });
}

fgdbError Table::GetIndexes(std::vector<std::string>& indexDefinitions) {
  Def def;
  if (fgdbError e = Load(*this, def)) return e;
  indexDefinitions.clear();
  XMLElement* indexes = Path(def.root, "Indexes", "IndexArray");
  for (XMLElement* index = indexes ? indexes->FirstChildElement("Index") : nullptr; index;
       index = index->NextSiblingElement("Index"))
    indexDefinitions.push_back(IndexXML(index));
  return kOK;
}

fgdbError Table::AddIndex(const std::string& indexDefinition) {
  XMLDocument doc;
  XMLElement* in;
  if (doc.Parse(indexDefinition.c_str()) || !(in = doc.RootElement()))
    return Fail(kXMLError, "an index definition: " + indexDefinition);
  Def def;
  if (fgdbError e = Load(*this, def)) return e;
  std::vector<FieldDef> fields = ParseFields(def.root);
  std::string name = ChildText(in, "Name"), columns;
  XMLElement* array = Path(in, "Fields", "FieldArray");
  for (XMLElement* f = array ? array->FirstChildElement("Field") : nullptr; f; f = f->NextSiblingElement("Field")) {
    std::string column = ChildText(f, "Name");
    if (FieldPosition(fields, column) < 0) return Fail(kNotFound, "field " + column + " of " + def.item.path);
    columns += (columns.empty() ? "" : ",") + Quote(column);
  }
  if (name.empty() || columns.empty()) return Fail(kInvalidArgument, "an index needs a Name and Fields");
  if (FindNamed(Path(def.root, "Indexes", "IndexArray"), "Index", "Name", name))
    return Fail(kExists, "index " + name + " of " + def.item.path);
  return Change(*this, def, [&] {
    Child(Child(def.root, "Indexes"), "IndexArray")->InsertEndChild(in->DeepClone(&def.doc));
    return Exec(*store, std::string("CREATE ") + (ChildText(in, "IsUnique") == "true" ? "UNIQUE " : "") + "INDEX " +
                            IndexName(itemId, name) + " ON " + Quote(def.item.name) + "(" + columns + ")");
  });
}

fgdbError Table::DeleteIndex(const std::string& name) {
  Def def;
  if (fgdbError e = Load(*this, def)) return e;
  XMLElement* indexes = Path(def.root, "Indexes", "IndexArray");
  XMLElement* index = FindNamed(indexes, "Index", "Name", name);
  if (!index) return Fail(kNotFound, "index " + name + " of " + def.item.path);
  return Change(*this, def, [&] {
    std::string sqlName = IndexName(itemId, ChildText(index, "Name"));
    indexes->DeleteChild(index);
    return Exec(*store, "DROP INDEX IF EXISTS " + sqlName);
  });
}

fgdbError Table::EnableSubtypes(const std::string& subtypeFieldName, const std::string& defaultSubtypeDefinition) {
  XMLDocument doc;
  XMLElement* subtype;
  if (fgdbError e = ParseSubtype(doc, defaultSubtypeDefinition, subtype)) return e;
  Def def;
  if (fgdbError e = Load(*this, def)) return e;
  std::vector<FieldDef> fields = ParseFields(def.root);
  int i = FieldPosition(fields, subtypeFieldName);
  if (i < 0) return Fail(kNotFound, "field " + subtypeFieldName + " of " + def.item.path);
  if (fields[i].type != fieldTypeSmallInteger && fields[i].type != fieldTypeInteger)
    return Fail(kFieldType, "the subtype field " + subtypeFieldName + " is not an integer field");
  if (!ChildText(def.root, "SubtypeFieldName").empty()) return Fail(kExists, "subtypes of " + def.item.path);
  Child(def.root, "SubtypeFieldName")->SetText(fields[i].name.c_str());
  Child(def.root, "DefaultSubtypeCode")->SetText(ChildText(subtype, "SubtypeCode").c_str());
  XMLElement* subtypes = Child(def.root, "Subtypes");
  subtypes->DeleteChildren();
  subtypes->InsertEndChild(subtype->DeepClone(&def.doc));
  return Save(*this, def);
}

fgdbError Table::CreateSubtype(const std::string& subtypeDefinition) {
  XMLDocument doc;
  XMLElement *subtype, *subtypes;
  Def def;
  if (fgdbError e = ParseSubtype(doc, subtypeDefinition, subtype)) return e;
  if (fgdbError e = Subtypes(*this, def, subtypes)) return e;
  if (FindNamed(subtypes, "Subtype", "SubtypeCode", ChildText(subtype, "SubtypeCode")) ||
      FindNamed(subtypes, "Subtype", "SubtypeName", ChildText(subtype, "SubtypeName")))
    return Fail(kExists, "subtype " + ChildText(subtype, "SubtypeName") + " of " + def.item.path);
  subtypes->InsertEndChild(subtype->DeepClone(&def.doc));
  return Save(*this, def);
}

fgdbError Table::AlterSubtype(const std::string& subtypeDefinition) {
  XMLDocument doc;
  XMLElement *subtype, *subtypes;
  Def def;
  if (fgdbError e = ParseSubtype(doc, subtypeDefinition, subtype)) return e;
  if (fgdbError e = Subtypes(*this, def, subtypes)) return e;
  std::string code = ChildText(subtype, "SubtypeCode");
  XMLElement* old = FindNamed(subtypes, "Subtype", "SubtypeCode", code);
  if (!old) return Fail(kNotFound, "subtype code " + code + " of " + def.item.path);
  Replace(subtypes, old, subtype->DeepClone(&def.doc));
  return Save(*this, def);
}

fgdbError Table::DeleteSubtype(const std::string& name) {
  XMLElement* subtypes;
  Def def;
  if (fgdbError e = Subtypes(*this, def, subtypes)) return e;
  XMLElement* subtype = FindNamed(subtypes, "Subtype", "SubtypeName", name);
  if (!subtype) return Fail(kNotFound, "subtype " + name + " of " + def.item.path);
  if (ChildText(subtype, "SubtypeCode") == ChildText(def.root, "DefaultSubtypeCode"))
    return Fail(kInvalidArgument, "subtype " + name + " is the default subtype");
  subtypes->DeleteChild(subtype);
  return Save(*this, def);
}

fgdbError Table::GetDefaultSubtypeCode(int& code) {
  XMLElement* subtypes;
  Def def;
  if (fgdbError e = Subtypes(*this, def, subtypes)) return e;
  code = atoi(ChildText(def.root, "DefaultSubtypeCode").c_str());
  return kOK;
}

fgdbError Table::SetDefaultSubtypeCode(int code) {
  XMLElement* subtypes;
  Def def;
  if (fgdbError e = Subtypes(*this, def, subtypes)) return e;
  if (!FindNamed(subtypes, "Subtype", "SubtypeCode", std::to_string(code)))
    return Fail(kNotFound, "subtype code " + std::to_string(code) + " of " + def.item.path);
  Child(def.root, "DefaultSubtypeCode")->SetText(code);
  return Save(*this, def);
}

fgdbError Table::DisableSubtypes() {
  XMLElement* subtypes;
  Def def;
  if (fgdbError e = Subtypes(*this, def, subtypes)) return e;
  for (const char* name : {"SubtypeFieldName", "DefaultSubtypeCode", "Subtypes"})
    if (XMLElement* e = def.root->FirstChildElement(name)) def.root->DeleteChild(e);
  return Save(*this, def);
}

fgdbError Table::IsEditable(bool& editable) {
  if (!store) return Fail(kInvalidHandle, "the table is closed");
  const char* file = sqlite3_db_filename(store->db, "main");
  editable = sqlite3_db_readonly(store->db, "main") == 0 && file && access(file, W_OK) == 0;
  return kOK;
}

// Takes or gives up the table's write lock (loadOnly false) or load-only mode (true).
static fgdbError Hold(Table& table, bool loadOnly, bool take) {
  if (!table.store) return Fail(kInvalidHandle, "the table is closed");
  auto& holds = table.store->holds;
  std::pair<const Table*, bool> hold(&table, loadOnly);
  if (take) {
    fgdbError e = holds.empty() ? Exec(*table.store, "BEGIN IMMEDIATE") : kOK;
    if (!e) holds.insert(hold);
    return e;
  }
  if (!holds.erase(hold))
    return Fail(kInvalidArgument, std::string("the table holds no ") + (loadOnly ? "load-only mode" : "write lock"));
  return holds.empty() ? Exec(*table.store, "COMMIT") : kOK;
}

void Release(Table& table) {
  for (bool loadOnly : {false, true})
    if (table.store->holds.count({&table, loadOnly})) Hold(table, loadOnly, false);
}

fgdbError Table::SetWriteLock() { return Hold(*this, false, true); }

fgdbError Table::FreeWriteLock() { return Hold(*this, false, false); }

fgdbError Table::LoadOnlyMode(bool loadOnly) { return Hold(*this, true, loadOnly); }

} // namespace FileGDBAPI
