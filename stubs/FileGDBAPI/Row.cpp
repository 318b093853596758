// Part of the FileGDBAPI stand-in: rows and their values, cursors, field information, row edits, search and SQL.
#include "internal.h"

#include <cmath>
#include <cstring>
#include <random>

namespace FileGDBAPI {

int FieldPosition(const std::vector<FieldDef>& fields, const std::string& name);            // Table.cpp
fgdbError TableSchema(Table& table, std::string& sqlName, std::vector<FieldDef>& fields);  // Table.cpp

struct Row::Data {
  struct Value {
    int kind = SQLITE_NULL;
    int64_t i = 0;
    double d = 0;
    std::string s; // text or blob bytes
  };
  std::vector<FieldDef> fields;
  std::vector<Value> values;
  int64_t itemId = 0; // the table the row belongs to, 0 for a row of an SQL query
  int64_t oid = -1;   // -1 until inserted
};

using Value = Row::Data::Value;

// The rows of a query are read when it runs: a cursor holds no statement open, so that it never
// locks the tables it read.
struct EnumRows::Data {
  std::vector<FieldDef> fields;
  int64_t itemId = 0;
  std::vector<int64_t> oids;
  std::vector<std::vector<Value>> rows;
  size_t next = 0;
};

namespace {

Value Number(int64_t i, double d, int kind) {
  Value v;
  v.kind = kind;
  v.i = i;
  v.d = d;
  return v;
}

Value Bytes(std::string s, int kind) {
  Value v;
  v.kind = kind;
  v.s = std::move(s);
  return v;
}

Value Read(sqlite3_stmt* stmt, int column) {
  Value v;
  v.kind = sqlite3_column_type(stmt, column);
  if (v.kind == SQLITE_INTEGER || v.kind == SQLITE_FLOAT) {
    v.i = sqlite3_column_int64(stmt, column);
    v.d = sqlite3_column_double(stmt, column);
  } else if (v.kind != SQLITE_NULL) {
    const void* p = v.kind == SQLITE_TEXT ? sqlite3_column_text(stmt, column) : sqlite3_column_blob(stmt, column);
    if (p) v.s.assign((const char*)p, sqlite3_column_bytes(stmt, column));
  }
  return v;
}

void Bind(sqlite3_stmt* stmt, int i, const Value& v) {
  switch (v.kind) {
  case SQLITE_INTEGER: sqlite3_bind_int64(stmt, i, v.i); break;
  case SQLITE_FLOAT: sqlite3_bind_double(stmt, i, v.d); break;
  case SQLITE_TEXT: sqlite3_bind_text(stmt, i, v.s.data(), (int)v.s.size(), SQLITE_TRANSIENT); break;
  case SQLITE_BLOB: sqlite3_bind_blob(stmt, i, v.s.data(), (int)v.s.size(), SQLITE_TRANSIENT); break;
  default: sqlite3_bind_null(stmt, i);
  }
}

fgdbError Prepare(Store& store, const std::string& sql, sqlite3_stmt*& stmt) {
  if (sqlite3_prepare_v2(store.db, sql.c_str(), -1, &stmt, nullptr) != SQLITE_OK)
    return Fail(kSQLError, std::string(sqlite3_errmsg(store.db)) + ": " + sql);
  return stmt ? kOK : Fail(kInvalidArgument, "no SQL statement: " + sql);
}

// Runs a statement that gives no rows, with its values bound.
fgdbError Run(Store& store, const std::string& sql, const std::vector<const Value*>& values) {
  sqlite3_stmt* stmt;
  if (fgdbError e = Prepare(store, sql, stmt)) return e;
  for (size_t i = 0; i < values.size(); i++) Bind(stmt, (int)i + 1, *values[i]);
  int rc = sqlite3_step(stmt);
  sqlite3_finalize(stmt);
  return rc == SQLITE_DONE ? kOK : Fail(kSQLError, std::string(sqlite3_errmsg(store.db)) + ": " + sql);
}

void ReadShape(sqlite3_stmt* stmt, int column, ShapeBuffer& shape) {
  auto p = (const uint8_t*)sqlite3_column_blob(stmt, column);
  shape.bytes.assign(p, p + sqlite3_column_bytes(stmt, column));
}

int FieldOfType(const std::vector<FieldDef>& fields, FieldType type) {
  for (size_t i = 0; i < fields.size(); i++)
    if (fields[i].type == type) return (int)i;
  return -1;
}

constexpr unsigned Bit(FieldType type) { return 1u << type; }

// The value of a field whose type is one of the types (bits); get refuses a null value.
fgdbError Find(const Row& row, const std::string& name, unsigned types, bool get, Value*& v) {
  if (!row.data) return Fail(kInvalidHandle, "the row is closed");
  int i = FieldPosition(row.data->fields, name);
  if (i < 0) return Fail(kNotFound, "no field " + name + " in the row");
  FieldType type = row.data->fields[i].type;
  if (!(types & Bit(type))) return Fail(kFieldType, "field " + name + " is of type " + FieldTypeName(type));
  v = &row.data->values[i];
  return get && v->kind == SQLITE_NULL ? Fail(kNullValue, "field " + name + " is null") : kOK;
}

fgdbError Set(Row& row, const std::string& name, unsigned types, Value value) {
  Value* v;
  if (fgdbError e = Find(row, name, types, false, v)) return e;
  *v = std::move(value);
  return kOK;
}

// The name of the row's first field of a type.
fgdbError FieldNamed(const Row& row, FieldType type, std::string& name) {
  if (!row.data) return Fail(kInvalidHandle, "the row is closed");
  int i = FieldOfType(row.data->fields, type);
  if (i < 0) return Fail(kNotFound, std::string("the row has no field of type ") + FieldTypeName(type));
  name = row.data->fields[i].name;
  return kOK;
}

std::string GuidText(const Guid& g) {
  char s[40];
  snprintf(s, sizeof s, "{%08X-%04X-%04X-%02X%02X-%02X%02X%02X%02X%02X%02X}", g.data1, g.data2, g.data3, g.data4[0],
           g.data4[1], g.data4[2], g.data4[3], g.data4[4], g.data4[5], g.data4[6], g.data4[7]);
  return s;
}

std::string NewGuid() {
  static std::mt19937_64 random{std::random_device{}()};
  uint64_t bits[2] = {random(), random()};
  Guid g;
  memcpy(&g, bits, sizeof g);
  g.data3 = (g.data3 & 0x0FFF) | 0x4000;
  g.data4[0] = (g.data4[0] & 0x3F) | 0x80;
  return GuidText(g);
}

bool IsBlank(const std::string& s) { return s.find_first_not_of(" \t\r\n") == std::string::npos; }

std::string Trim(const std::string& s) {
  size_t b = s.find_first_not_of(" \t\r\n"), e = s.find_last_not_of(" \t\r\n");
  return b == std::string::npos ? "" : s.substr(b, e - b + 1);
}

// The field type of a result column: from its declared type, else from its first value.
FieldType ColumnType(sqlite3_stmt* stmt, int column, int kind) {
  std::string decl = sqlite3_column_decltype(stmt, column) ? sqlite3_column_decltype(stmt, column) : "";
  for (char& c : decl) c = toupper(c);
  auto has = [&](const char* s) { return decl.find(s) != std::string::npos; };
  if (has("INT")) return fieldTypeInteger;
  if (has("CHAR") || has("CLOB") || has("TEXT")) return fieldTypeString;
  if (has("BLOB")) return fieldTypeBlob;
  if (has("REAL") || has("FLOA") || has("DOUB")) return fieldTypeDouble;
  return kind == SQLITE_INTEGER ? fieldTypeInteger
         : kind == SQLITE_FLOAT ? fieldTypeDouble
         : kind == SQLITE_BLOB  ? fieldTypeBlob
                                : fieldTypeString;
}

// The definition from the catalog of a result column that is read straight from a geodatabase table.
bool StoredField(Store& store, sqlite3_stmt* stmt, int column, FieldDef& field) {
  const char* table = sqlite3_column_table_name(stmt, column);
  const char* origin = sqlite3_column_origin_name(stmt, column);
  Item item;
  tinyxml2::XMLDocument doc;
  if (!table || !origin || FindItem(store, table, item) || doc.Parse(item.definition.c_str()) || !doc.RootElement())
    return false;
  std::vector<FieldDef> fields = ParseFields(doc.RootElement());
  int i = FieldPosition(fields, origin);
  if (i >= 0) field = fields[i];
  return i >= 0;
}

bool Meets(sqlite3_stmt* stmt, int column, const Envelope& envelope) {
  ShapeBuffer shape;
  ReadShape(stmt, column, shape);
  double b[4];
  return !shape.IsEmpty() && shape.GetExtent(b) == kOK && b[0] <= envelope.xMax && b[2] >= envelope.xMin &&
         b[1] <= envelope.yMax && b[3] >= envelope.yMin;
}

// Reads the rows of a statement whose leading columns are the rowid (skip 1), then the shape that
// an envelope filters (skip 2).
fgdbError Fill(sqlite3_stmt* stmt, int skip, const Envelope* envelope, EnumRows::Data& d) {
  int rc;
  while ((rc = sqlite3_step(stmt)) == SQLITE_ROW) {
    if (envelope && !Meets(stmt, 1, *envelope)) continue;
    d.oids.push_back(skip ? sqlite3_column_int64(stmt, 0) : -1);
    d.rows.emplace_back();
    for (int c = skip; c < sqlite3_column_count(stmt); c++) d.rows.back().push_back(Read(stmt, c));
  }
  return rc == SQLITE_DONE ? kOK : Fail(kSQLError, sqlite3_errmsg(sqlite3_db_handle(stmt)));
}

using Statement = std::unique_ptr<sqlite3_stmt, int (*)(sqlite3_stmt*)>;

} // namespace

// ------------------------------------------------------------------------------------------
// Field information

fgdbError FieldDef::GetName(std::string& value) const { value = name; return kOK; }
fgdbError FieldDef::GetAlias(std::string& value) const { value = alias; return kOK; }
fgdbError FieldDef::GetType(FieldType& value) const { value = type; return kOK; }
fgdbError FieldDef::GetLength(int& value) const { value = length; return kOK; }
fgdbError FieldDef::GetIsNullable(bool& value) const { value = nullable; return kOK; }

static fgdbError At(const FieldInfo& info, int index, const FieldDef*& field) {
  if (index < 0 || index >= (int)info.fields.size())
    return Fail(kInvalidArgument, "field index " + std::to_string(index) + " of " + std::to_string(info.fields.size()));
  field = &info.fields[index];
  return kOK;
}

fgdbError FieldInfo::GetFieldCount(int& count) const {
  count = (int)fields.size();
  return kOK;
}

fgdbError FieldInfo::GetFieldName(int index, std::string& name) const {
  const FieldDef* f;
  if (fgdbError e = At(*this, index, f)) return e;
  return f->GetName(name);
}

fgdbError FieldInfo::GetFieldType(int index, FieldType& type) const {
  const FieldDef* f;
  if (fgdbError e = At(*this, index, f)) return e;
  return f->GetType(type);
}

fgdbError FieldInfo::GetFieldLength(int index, int& length) const {
  const FieldDef* f;
  if (fgdbError e = At(*this, index, f)) return e;
  return f->GetLength(length);
}

fgdbError FieldInfo::GetFieldIsNullable(int index, bool& isNullable) const {
  const FieldDef* f;
  if (fgdbError e = At(*this, index, f)) return e;
  return f->GetIsNullable(isNullable);
}

// ------------------------------------------------------------------------------------------
// Rows

Row::Row() = default;
Row::~Row() = default;

fgdbError Row::IsNull(const std::string& field, bool& isNull) const {
  Value* v;
  if (fgdbError e = Find(*this, field, ~0u, false, v)) return e;
  isNull = v->kind == SQLITE_NULL;
  return kOK;
}

fgdbError Row::SetNull(const std::string& field) { return Set(*this, field, ~0u, Value()); }

fgdbError Row::GetOID(int32_t& oid) const {
  if (!data) return Fail(kInvalidHandle, "the row is closed");
  if (data->oid < 0) return Fail(kNullValue, "the row has no OID before it is inserted");
  oid = (int32_t)data->oid;
  return kOK;
}

fgdbError Row::GetGlobalID(Guid& globalID) const {
  std::string name;
  if (fgdbError e = FieldNamed(*this, fieldTypeGlobalID, name)) return e;
  return GetGUID(name, globalID);
}

fgdbError Row::GetGeometry(ShapeBuffer& shape) const {
  std::string name;
  Value* v;
  if (fgdbError e = FieldNamed(*this, fieldTypeGeometry, name)) return e;
  if (fgdbError e = Find(*this, name, ~0u, false, v)) return e;
  if (v->kind == SQLITE_NULL) shape.SetEmpty();
  else shape.bytes.assign(v->s.begin(), v->s.end());
  return kOK;
}

fgdbError Row::SetGeometry(const ShapeBuffer& shape) {
  std::string name;
  if (fgdbError e = FieldNamed(*this, fieldTypeGeometry, name)) return e;
  return Set(*this, name, ~0u,
             shape.bytes.empty() ? Value() : Bytes(std::string(shape.bytes.begin(), shape.bytes.end()), SQLITE_BLOB));
}

fgdbError Row::GetShort(const std::string& field, int16_t& value) const {
  Value* v;
  fgdbError e = Find(*this, field, Bit(fieldTypeSmallInteger), true, v);
  if (!e) value = (int16_t)v->i;
  return e;
}

fgdbError Row::SetShort(const std::string& field, int16_t value) {
  return Set(*this, field, Bit(fieldTypeSmallInteger), Number(value, value, SQLITE_INTEGER));
}

fgdbError Row::GetInteger(const std::string& field, int32_t& value) const {
  Value* v;
  fgdbError e = Find(*this, field, Bit(fieldTypeInteger) | Bit(fieldTypeOID), true, v);
  if (!e) value = (int32_t)v->i;
  return e;
}

fgdbError Row::SetInteger(const std::string& field, int32_t value) {
  return Set(*this, field, Bit(fieldTypeInteger), Number(value, value, SQLITE_INTEGER));
}

fgdbError Row::GetFloat(const std::string& field, float& value) const {
  Value* v;
  fgdbError e = Find(*this, field, Bit(fieldTypeSingle), true, v);
  if (!e) value = (float)v->d;
  return e;
}

fgdbError Row::SetFloat(const std::string& field, float value) {
  return Set(*this, field, Bit(fieldTypeSingle), Number(0, value, SQLITE_FLOAT));
}

fgdbError Row::GetDouble(const std::string& field, double& value) const {
  Value* v;
  fgdbError e = Find(*this, field, Bit(fieldTypeDouble), true, v);
  if (!e) value = v->d;
  return e;
}

fgdbError Row::SetDouble(const std::string& field, double value) {
  return Set(*this, field, Bit(fieldTypeDouble), Number(0, value, SQLITE_FLOAT));
}

fgdbError Row::GetDate(const std::string& field, struct tm& value) const {
  Value* v;
  if (fgdbError e = Find(*this, field, Bit(fieldTypeDate), true, v)) return e;
  struct tm t = {};
  if (sscanf(v->s.c_str(), "%d-%d-%d %d:%d:%d", &t.tm_year, &t.tm_mon, &t.tm_mday, &t.tm_hour, &t.tm_min, &t.tm_sec) != 6)
    return Fail(kFieldType, "field " + field + " holds no date: " + v->s);
  t.tm_year -= 1900;
  t.tm_mon -= 1;
  timegm(&t);
  value = t;
  return kOK;
}

fgdbError Row::SetDate(const std::string& field, const struct tm& value) {
  struct tm t = value;
  time_t seconds = timegm(&t);
  gmtime_r(&seconds, &t);
  char s[64];
  snprintf(s, sizeof s, "%04d-%02d-%02d %02d:%02d:%02d", t.tm_year + 1900, t.tm_mon + 1, t.tm_mday, t.tm_hour,
           t.tm_min, t.tm_sec);
  return Set(*this, field, Bit(fieldTypeDate), Bytes(s, SQLITE_TEXT));
}

fgdbError Row::GetString(const std::string& field, std::string& value) const {
  Value* v;
  fgdbError e = Find(*this, field, Bit(fieldTypeString), true, v);
  if (!e) value = v->s;
  return e;
}

fgdbError Row::SetString(const std::string& field, const std::string& value) {
  return Set(*this, field, Bit(fieldTypeString), Bytes(value, SQLITE_TEXT));
}

fgdbError Row::GetGUID(const std::string& field, Guid& value) const {
  Value* v;
  if (fgdbError e = Find(*this, field, Bit(fieldTypeGUID) | Bit(fieldTypeGlobalID), true, v)) return e;
  unsigned p[11];
  if (sscanf(v->s.c_str(), "{%8x-%4x-%4x-%2x%2x-%2x%2x%2x%2x%2x%2x}", p, p + 1, p + 2, p + 3, p + 4, p + 5, p + 6,
             p + 7, p + 8, p + 9, p + 10) != 11)
    return Fail(kFieldType, "field " + field + " holds no GUID: " + v->s);
  value.data1 = p[0];
  value.data2 = (uint16_t)p[1];
  value.data3 = (uint16_t)p[2];
  for (int i = 0; i < 8; i++) value.data4[i] = (uint8_t)p[3 + i];
  return kOK;
}

fgdbError Row::SetGUID(const std::string& field, const Guid& value) {
  return Set(*this, field, Bit(fieldTypeGUID), Bytes(GuidText(value), SQLITE_TEXT));
}

fgdbError Row::GetXML(const std::string& field, std::string& value) const {
  Value* v;
  fgdbError e = Find(*this, field, Bit(fieldTypeXML), true, v);
  if (!e) value = v->s;
  return e;
}

fgdbError Row::SetXML(const std::string& field, const std::string& value) {
  return Set(*this, field, Bit(fieldTypeXML), Bytes(value, SQLITE_TEXT));
}

fgdbError Row::GetBinary(const std::string& field, std::vector<uint8_t>& value) const {
  Value* v;
  fgdbError e = Find(*this, field, Bit(fieldTypeBlob), true, v);
  if (!e) value.assign(v->s.begin(), v->s.end());
  return e;
}

fgdbError Row::SetBinary(const std::string& field, const std::vector<uint8_t>& value) {
  return Set(*this, field, Bit(fieldTypeBlob), Bytes(std::string(value.begin(), value.end()), SQLITE_BLOB));
}

fgdbError Row::GetFieldInformation(FieldInfo& info) const { return GetFields(info.fields); }

fgdbError Row::GetFields(std::vector<FieldDef>& fields) const {
  if (!data) return Fail(kInvalidHandle, "the row is closed");
  fields = data->fields;
  return kOK;
}

// ------------------------------------------------------------------------------------------
// Cursors

EnumRows::EnumRows() = default;
EnumRows::~EnumRows() = default;

fgdbError EnumRows::Next(Row& row) {
  if (!data) return Fail(kInvalidHandle, "the cursor is closed");
  if (data->next == data->rows.size()) return kEndOfRows;
  auto d = std::make_unique<Row::Data>();
  d->fields = data->fields;
  d->itemId = data->itemId;
  d->oid = data->oids[data->next];
  d->values = std::move(data->rows[data->next++]);
  row.data = std::move(d);
  return kOK;
}

void EnumRows::Close() { data.reset(); }

fgdbError EnumRows::GetFieldInformation(FieldInfo& info) const { return GetFields(info.fields); }

fgdbError EnumRows::GetFields(std::vector<FieldDef>& fields) const {
  if (!data) return Fail(kInvalidHandle, "the cursor is closed");
  fields = data->fields;
  return kOK;
}

fgdbError Geodatabase::ExecuteSQL(const std::string& sql, bool prefixNames, EnumRows& rows) {
  if (!store) return Fail(kInvalidHandle, "the geodatabase is closed");
  auto d = std::make_unique<EnumRows::Data>();
  sqlite3_stmt* stmt;
  if (fgdbError e = Prepare(*store, sql, stmt)) return e;
  Statement guard(stmt, sqlite3_finalize);
  if (fgdbError e = Fill(stmt, 0, nullptr, *d)) return e;
  for (int c = 0; c < sqlite3_column_count(stmt); c++) {
    FieldDef f;
    const char* table = sqlite3_column_table_name(stmt, c);
    bool stored = StoredField(*store, stmt, c, f);
    f.name = (prefixNames && table ? std::string(table) + "." : "") + sqlite3_column_name(stmt, c);
    if (!stored) {
      f.alias = f.name;
      f.type = ColumnType(stmt, c, d->rows.empty() ? SQLITE_NULL : d->rows[0][c].kind);
    }
    // The first OID column gives each row its OID.
    if (f.type == fieldTypeOID && FieldOfType(d->fields, fieldTypeOID) < 0)
      for (size_t r = 0; r < d->rows.size(); r++)
        d->oids[r] = d->rows[r][c].kind == SQLITE_INTEGER ? d->rows[r][c].i : -1;
    d->fields.push_back(f);
  }
  rows.data = std::move(d);
  return kOK;
}

// ------------------------------------------------------------------------------------------
// Searching and editing a table

static fgdbError Select(Table& table, const std::string& subfields, const std::string& whereClause,
                        const Envelope* envelope, EnumRows& rows) {
  std::string name, columns = "rowid";
  std::vector<FieldDef> fields;
  if (fgdbError e = TableSchema(table, name, fields)) return e;
  auto d = std::make_unique<EnumRows::Data>();
  d->itemId = table.itemId;
  if (envelope) {
    int g = FieldOfType(fields, fieldTypeGeometry);
    if (g < 0) return Fail(kInvalidArgument, name + " has no geometry to search by envelope");
    columns += "," + Quote(fields[g].name);
  }
  if (Trim(subfields) == "*") d->fields = fields;
  else
    for (size_t b = 0, e; b <= subfields.size(); b = e + 1) {
      e = std::min(subfields.find(',', b), subfields.size());
      std::string field = Trim(subfields.substr(b, e - b));
      int i = FieldPosition(fields, field);
      if (i < 0) return Fail(kNotFound, "no field " + field + " in " + name);
      d->fields.push_back(fields[i]);
    }
  for (const FieldDef& f : d->fields) columns += "," + Quote(f.name);
  std::string sql = "SELECT " + columns + " FROM " + Quote(name) + (IsBlank(whereClause) ? "" : " WHERE " + whereClause);
  sqlite3_stmt* stmt;
  if (fgdbError e = Prepare(*table.store, sql, stmt)) return e;
  Statement guard(stmt, sqlite3_finalize);
  if (fgdbError e = Fill(stmt, envelope ? 2 : 1, envelope, *d)) return e;
  rows.data = std::move(d);
  return kOK;
}

fgdbError Table::Search(const std::string& subfields, const std::string& whereClause, bool, EnumRows& rows) {
  return Select(*this, subfields, whereClause, nullptr, rows);
}

fgdbError Table::Search(const std::string& subfields, const std::string& whereClause, const Envelope& envelope,
                        bool, EnumRows& rows) {
  return Select(*this, subfields, whereClause, &envelope, rows);
}

fgdbError Table::CreateRowObject(Row& row) {
  std::string name;
  auto d = std::make_unique<Row::Data>();
  if (fgdbError e = TableSchema(*this, name, d->fields)) return e;
  d->values.resize(d->fields.size());
  d->itemId = itemId;
  row.data = std::move(d);
  return kOK;
}

// The SQL name and fields of the table that a row is edited in; the row must come from it.
static fgdbError Target(Table& table, Row& row, std::string& name, std::vector<FieldDef>& fields) {
  if (fgdbError e = TableSchema(table, name, fields)) return e;
  if (!row.data || row.data->itemId != table.itemId) return Fail(kInvalidArgument, "the row is not a row of " + name);
  return kOK;
}

// Refuses a row that leaves a field null that the table's current fields make not nullable; on
// insert, a field that the row lacks is null too.
static fgdbError NullsAllowed(const std::vector<FieldDef>& fields, const Row& row, bool insert) {
  for (const FieldDef& f : fields) {
    int i = FieldPosition(row.data->fields, f.name);
    if (!f.nullable && f.type != fieldTypeOID && f.type != fieldTypeGlobalID &&
        (i < 0 ? insert : row.data->values[i].kind == SQLITE_NULL))
      return Fail(kNullValue, "field " + f.name + " is not nullable");
  }
  return kOK;
}

fgdbError Table::Insert(Row& row) {
  std::string name, columns, marks;
  std::vector<FieldDef> fields;
  if (fgdbError e = Target(*this, row, name, fields)) return e;
  if (fgdbError e = NullsAllowed(fields, row, true)) return e;
  Row::Data& d = *row.data;
  std::vector<const Value*> values;
  auto add = [&](const std::string& column, const Value* v) {
    columns += (columns.empty() ? "" : ",") + Quote(column);
    marks += values.empty() ? "?" : ",?";
    values.push_back(v);
  };
  for (size_t i = 0; i < d.fields.size(); i++)
    if (d.fields[i].type != fieldTypeOID && d.fields[i].type != fieldTypeGlobalID) add(d.fields[i].name, &d.values[i]);
  int g = FieldOfType(fields, fieldTypeGlobalID);
  Value globalID = Bytes(g < 0 ? "" : NewGuid(), SQLITE_TEXT);
  if (g >= 0) add(fields[g].name, &globalID);
  std::string sql = "INSERT INTO " + Quote(name) + (columns.empty() ? " DEFAULT VALUES" : " (" + columns + ") VALUES (" + marks + ")");
  if (fgdbError e = Run(*store, sql, values)) return e;
  d.oid = sqlite3_last_insert_rowid(store->db);
  for (size_t i = 0; i < d.fields.size(); i++)
    if (d.fields[i].type == fieldTypeOID) d.values[i] = Number(d.oid, (double)d.oid, SQLITE_INTEGER);
    else if (d.fields[i].type == fieldTypeGlobalID) d.values[i] = globalID;
  return kOK;
}

// Runs an UPDATE or DELETE of the row's OID, refusing a row that isn't stored.
static fgdbError ByOID(Table& table, Row& row, const std::string& sql, std::vector<const Value*> values) {
  Value oid = Number(row.data->oid, 0, SQLITE_INTEGER);
  values.push_back(&oid);
  if (fgdbError e = row.data->oid < 0 ? Fail(kInvalidArgument, "the row was never inserted") : Run(*table.store, sql, values))
    return e;
  return sqlite3_changes(table.store->db) ? kOK : Fail(kNotFound, "no row with OID " + std::to_string(row.data->oid));
}

fgdbError Table::Update(Row& row) {
  std::string name, sets;
  std::vector<FieldDef> fields;
  if (fgdbError e = Target(*this, row, name, fields)) return e;
  if (fgdbError e = NullsAllowed(fields, row, false)) return e;
  std::vector<const Value*> values;
  for (size_t i = 0; i < row.data->fields.size(); i++)
    if (row.data->fields[i].type != fieldTypeOID) {
      sets += (sets.empty() ? "" : ",") + Quote(row.data->fields[i].name) + "=?";
      values.push_back(&row.data->values[i]);
    }
  return ByOID(*this, row, "UPDATE " + Quote(name) + " SET " + (sets.empty() ? "rowid=rowid" : sets) + " WHERE rowid=?", values);
}

fgdbError Table::Delete(Row& row) {
  std::string name;
  std::vector<FieldDef> fields;
  if (fgdbError e = Target(*this, row, name, fields)) return e;
  return ByOID(*this, row, "DELETE FROM " + Quote(name) + " WHERE rowid=?", {});
}

fgdbError Table::GetRowCount(int& count) {
  std::string name;
  std::vector<FieldDef> fields;
  sqlite3_stmt* stmt;
  if (fgdbError e = TableSchema(*this, name, fields)) return e;
  if (fgdbError e = Prepare(*store, "SELECT COUNT(*) FROM " + Quote(name), stmt)) return e;
  fgdbError e = sqlite3_step(stmt) == SQLITE_ROW ? kOK : Fail(kSQLError, sqlite3_errmsg(store->db));
  count = sqlite3_column_int(stmt, 0);
  sqlite3_finalize(stmt);
  return e;
}

fgdbError Table::GetExtent(Envelope& extent) {
  std::string name;
  std::vector<FieldDef> fields;
  if (fgdbError e = TableSchema(*this, name, fields)) return e;
  extent.SetEmpty();
  int g = FieldOfType(fields, fieldTypeGeometry);
  if (g < 0) return kOK;
  sqlite3_stmt* stmt;
  std::string shapeColumn = Quote(fields[g].name);
  if (fgdbError e = Prepare(*store, "SELECT " + shapeColumn + " FROM " + Quote(name) + " WHERE " + shapeColumn + " IS NOT NULL", stmt))
    return e;
  int rc;
  while ((rc = sqlite3_step(stmt)) == SQLITE_ROW) {
    ShapeBuffer shape;
    ReadShape(stmt, 0, shape);
    double b[4], z[2];
    int type;
    if (shape.IsEmpty() || shape.GetExtent(b) != kOK) continue;
    extent.xMin = std::fmin(extent.xMin, b[0]);
    extent.yMin = std::fmin(extent.yMin, b[1]);
    extent.xMax = std::fmax(extent.xMax, b[2]);
    extent.yMax = std::fmax(extent.yMax, b[3]);
    // A point's Z range is its one Z.
    if (shape.GetShapeType(type) == kOK && ShapeBuffer::HasZs(type) &&
        (shape.GetZExtent(z) == kOK || (shape.GetZ(z[0]) == kOK && (z[1] = z[0], true)))) {
      extent.zMin = std::fmin(extent.zMin, z[0]);
      extent.zMax = std::fmax(extent.zMax, z[1]);
    }
  }
  sqlite3_finalize(stmt);
  return rc == SQLITE_DONE ? kOK : Fail(kSQLError, sqlite3_errmsg(store->db));
}

} // namespace FileGDBAPI
