// Part of the FileGDBAPI stand-in: field definitions in XML and SQL, and the shared SQL helpers.
#include "internal.h"

#include <cstdlib>
#include <cstring>

namespace FileGDBAPI {

using tinyxml2::XMLElement;

namespace {
const char* const kTypeNames[] = {
  "esriFieldTypeSmallInteger", "esriFieldTypeInteger", "esriFieldTypeSingle", "esriFieldTypeDouble",
  "esriFieldTypeString", "esriFieldTypeDate", "esriFieldTypeOID", "esriFieldTypeGeometry",
  "esriFieldTypeBlob", "esriFieldTypeRaster", "esriFieldTypeGUID", "esriFieldTypeGlobalID",
  "esriFieldTypeXML"};
const char* const kColumnTypes[] = {"INTEGER", "INTEGER", "REAL", "REAL", "TEXT", "TEXT",
                                    "INTEGER PRIMARY KEY", "BLOB", "BLOB", "BLOB", "TEXT", "TEXT",
                                    "TEXT"};

void SetChild(XMLElement* parent, const char* name, const std::string& text) {
  XMLElement* child = parent->FirstChildElement(name);
  (child ? child : parent->InsertNewChildElement(name))->SetText(text.c_str());
}
}

FieldDef::FieldDef() : type(fieldTypeInteger), length(0), nullable(true) {}

bool ParseField(const XMLElement* field, FieldDef& def) {
  def.name = ChildText(field, "Name");
  if (def.name.empty() || !FieldTypeFromName(ChildText(field, "Type").c_str(), def.type)) return false;
  def.alias = ChildText(field, "AliasName");
  def.domain = ChildText(field, "DomainName");
  def.length = std::atoi(ChildText(field, "Length").c_str());
  def.nullable = ChildText(field, "IsNullable") != "false";
  return true;
}

std::vector<FieldDef> ParseFields(const XMLElement* dataElement) {
  std::vector<FieldDef> fields;
  const XMLElement* array = dataElement->FirstChildElement("Fields");
  array = array ? array->FirstChildElement("FieldArray") : nullptr;
  for (auto field = array ? array->FirstChildElement("Field") : nullptr; field;
       field = field->NextSiblingElement("Field")) {
    FieldDef def;
    if (ParseField(field, def)) fields.push_back(def);
  }
  return fields;
}

void WriteField(XMLElement* field, const FieldDef& def) {
  SetChild(field, "Name", def.name);
  SetChild(field, "Type", FieldTypeName(def.type));
  SetChild(field, "IsNullable", def.nullable ? "true" : "false");
  SetChild(field, "Length", std::to_string(def.length));
  SetChild(field, "AliasName", def.alias);
  SetChild(field, "DomainName", def.domain);
}

const char* FieldTypeName(FieldType type) { return kTypeNames[type]; }

bool FieldTypeFromName(const char* name, FieldType& type) {
  for (int i = 0; i <= fieldTypeXML; i++)
    if (!std::strcmp(name, kTypeNames[i])) {
      type = FieldType(i);
      return true;
    }
  return false;
}

std::string ColumnDeclaration(const FieldDef& def) {
  return Quote(def.name) + " " + kColumnTypes[def.type];
}

std::string ChildText(const XMLElement* parent, const char* name) {
  const XMLElement* child = parent ? parent->FirstChildElement(name) : nullptr;
  const char* text = child ? child->GetText() : nullptr;
  return text ? text : "";
}

std::string Quote(const std::string& identifier) {
  std::string quoted = "\"";
  for (char c : identifier) quoted += c == '"' ? "\"\"" : std::string(1, c);
  return quoted + "\"";
}

fgdbError Exec(Store& store, const std::string& sql) {
  if (sqlite3_exec(store.db, sql.c_str(), nullptr, nullptr, nullptr) == SQLITE_OK) return kOK;
  return Fail(sqlite3_errcode(store.db) == SQLITE_READONLY ? kReadOnly : kSQLError,
              sqlite3_errmsg(store.db));
}

} // namespace FileGDBAPI
