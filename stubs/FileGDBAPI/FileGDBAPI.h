// Stand-in for the FileGDBAPI native library, which can't be had here. Its interface is written
// from the calls that the JNI glue in src/main/cpp makes. It does the real work on SQLite
// (storage and SQL), tinyxml2 (XML definitions) and PROJ's database (spatial references).
// Text is UTF-8 throughout. Every call that returns fgdbError gives kOK (0) on success, kEndOfRows
// (1) at the end of a cursor, and one of the negative codes below on failure.
#pragma once

#include <cstdint>
#include <ctime>
#include <memory>
#include <string>
#include <vector>

namespace FileGDBAPI {

typedef int fgdbError;

enum : fgdbError {
  kOK = 0,
  kEndOfRows = 1,
  kInvalidHandle = -1,   // the object is closed, disposed or was never filled
  kInvalidArgument = -2, // an argument is empty, out of range or of the wrong kind
  kNotFound = -3,        // no dataset, domain, field, index or subtype of that name
  kExists = -4,          // the geodatabase, dataset or domain already exists
  kNotGeodatabase = -5,  // the folder is missing or holds no geodatabase of this library
  kSQLError = -6,        // SQLite refused the statement
  kXMLError = -7,        // the XML is malformed or lacks an element that is needed
  kFieldType = -8,       // the value's type does not match the field's type
  kIOError = -9,         // a file or folder could not be made, read or removed
  kReadOnly = -10,       // the geodatabase can't be written
  kNullValue = -11,      // the field holds no value
  kGeometryError = -12,  // the shape buffer lacks the part asked for, or is too short
};

// Gives the text for a code this library returns, followed by the detail of the last failure
// recorded with that code; false for any other code.
bool GetErrorDescription(fgdbError code, std::string& description);
// Forgets the failures recorded so far.
void ClearErrors();
// Records a failure with its detail and returns the code (used inside the library).
fgdbError Fail(fgdbError code, const std::string& detail = std::string());

// esriFieldType codes.
enum FieldType {
  fieldTypeSmallInteger = 0, fieldTypeInteger = 1, fieldTypeSingle = 2, fieldTypeDouble = 3,
  fieldTypeString = 4, fieldTypeDate = 5, fieldTypeOID = 6, fieldTypeGeometry = 7,
  fieldTypeBlob = 8, fieldTypeRaster = 9, fieldTypeGUID = 10, fieldTypeGlobalID = 11,
  fieldTypeXML = 12
};

// Shape type codes (low byte) and flag bits (high bits) of the extended shapefile layout.
enum ShapeTypeCode {
  shapeNull = 0, shapePoint = 1, shapePointM = 21, shapePointZM = 11, shapePointZ = 9,
  shapeMultipoint = 8, shapeMultipointM = 28, shapeMultipointZM = 18, shapeMultipointZ = 20,
  shapePolyline = 3, shapePolylineM = 23, shapePolylineZM = 13, shapePolylineZ = 10,
  shapePolygon = 5, shapePolygonM = 25, shapePolygonZM = 15, shapePolygonZ = 19,
  shapeMultiPatchM = 31, shapeMultiPatch = 32, shapeGeneralPolyline = 50,
  shapeGeneralPolygon = 51, shapeGeneralPoint = 52, shapeGeneralMultipoint = 53,
  shapeGeneralMultiPatch = 54
};
enum : uint32_t {
  shapeHasZs = 0x80000000u, shapeHasMs = 0x40000000u, shapeHasCurves = 0x20000000u,
  shapeHasIDs = 0x10000000u, shapeHasNormals = 0x08000000u, shapeHasTextures = 0x04000000u,
  shapeHasMaterials = 0x01000000u
};

// esriGeometryType codes.
enum GeometryType {
  geometryNull = 0, geometryPoint = 1, geometryMultipoint = 2, geometryPolyline = 3,
  geometryPolygon = 4, geometryMultiPatch = 9
};

struct Guid {
  uint32_t data1;
  uint16_t data2;
  uint16_t data3;
  uint8_t data4[8];
};

struct Store; // the open SQLite database of a geodatabase, shared by everything opened from it
class Table;
class EnumRows;
class Row;
class FieldInfo;
class FieldDef;
class Envelope;

// ------------------------------------------------------------------------------------------
// Geodatabase, catalog and domains (Geodatabase.cpp, Catalog.cpp)

class Geodatabase {
public:
  Geodatabase();
  ~Geodatabase();

  fgdbError GetDatasetTypes(std::vector<std::string>& types);
  fgdbError GetDatasetRelationshipTypes(std::vector<std::string>& types);
  fgdbError GetChildDatasets(const std::string& parentPath, const std::string& datasetType,
                             std::vector<std::string>& childPaths);
  fgdbError GetRelatedDatasets(const std::string& originPath, const std::string& destinationType,
                               const std::string& relationshipType, std::vector<std::string>& paths);
  fgdbError GetDatasetDefinition(const std::string& datasetType, const std::string& path,
                                 std::string& definition);
  fgdbError GetChildDatasetDefinitions(const std::string& datasetType, const std::string& parentPath,
                                       std::vector<std::string>& definitions);
  fgdbError GetRelatedDatasetDefinitions(const std::string& destinationType,
                                         const std::string& originPath,
                                         const std::string& relationshipType,
                                         std::vector<std::string>& definitions);
  fgdbError GetDatasetDocumentation(const std::string& datasetType, const std::string& path,
                                    std::string& documentation);

  fgdbError CreateFeatureDataset(const std::string& definition);
  // datasetType is "Table" or "Feature Class"; a CatalogPath element of the definition that
  // names a feature dataset puts the new table inside it.
  fgdbError CreateTable(const std::string& definition, const std::string& datasetType, Table& table);
  fgdbError OpenTable(const std::string& path, Table& table);
  fgdbError CloseTable(Table& table);

  fgdbError Rename(const std::string& datasetType, const std::string& path, const std::string& newName);
  fgdbError Move(const std::string& path, const std::string& newParentPath);
  fgdbError Delete(const std::string& datasetType, const std::string& path);

  fgdbError GetDomains(std::vector<std::string>& names);
  fgdbError CreateDomain(const std::string& definition);
  fgdbError AlterDomain(const std::string& definition);
  fgdbError DeleteDomain(const std::string& name);
  fgdbError GetDomainDefinition(const std::string& name, std::string& definition);

  fgdbError GetQueryName(const std::string& path, std::string& queryName);
  // prefixNames gives each result field that comes from a table the name "table.column".
  fgdbError ExecuteSQL(const std::string& sql, bool prefixNames, EnumRows& rows);

  std::shared_ptr<Store> store; // null until created or opened, and again once closed
};

fgdbError CreateGeodatabase(const std::string& path, Geodatabase& geodatabase);
fgdbError OpenGeodatabase(const std::string& path, Geodatabase& geodatabase);
fgdbError CloseGeodatabase(Geodatabase& geodatabase);
fgdbError DeleteGeodatabase(const std::string& path);

// ------------------------------------------------------------------------------------------
// Tables, rows and fields (Table.cpp, Row.cpp)

class FieldDef {
public:
  FieldDef();
  fgdbError GetName(std::string& name) const;
  fgdbError GetAlias(std::string& alias) const;
  fgdbError GetType(FieldType& type) const;
  fgdbError GetLength(int& length) const;
  fgdbError GetIsNullable(bool& isNullable) const;

  std::string name, alias, domain;
  FieldType type;
  int length;
  bool nullable;
};

class FieldInfo {
public:
  fgdbError GetFieldCount(int& count) const;
  fgdbError GetFieldName(int index, std::string& name) const;
  fgdbError GetFieldType(int index, FieldType& type) const;
  fgdbError GetFieldLength(int index, int& length) const;
  fgdbError GetFieldIsNullable(int index, bool& isNullable) const;

  std::vector<FieldDef> fields;
};

class Table {
public:
  Table();
  ~Table();

  fgdbError GetDefinition(std::string& definition);
  fgdbError GetDocumentation(std::string& documentation);
  fgdbError SetDocumentation(const std::string& documentation);

  fgdbError GetFieldInformation(FieldInfo& info);
  fgdbError GetFields(std::vector<FieldDef>& fields);
  fgdbError AddField(const std::string& fieldDefinition);
  fgdbError AddField(const FieldDef& field);
  fgdbError AlterField(const std::string& fieldDefinition);
  fgdbError DeleteField(const std::string& name);

  fgdbError GetIndexes(std::vector<std::string>& indexDefinitions);
  fgdbError AddIndex(const std::string& indexDefinition);
  fgdbError DeleteIndex(const std::string& name);

  fgdbError EnableSubtypes(const std::string& subtypeFieldName, const std::string& defaultSubtypeDefinition);
  fgdbError CreateSubtype(const std::string& subtypeDefinition);
  fgdbError AlterSubtype(const std::string& subtypeDefinition);
  fgdbError DeleteSubtype(const std::string& name);
  fgdbError GetDefaultSubtypeCode(int& code);
  fgdbError SetDefaultSubtypeCode(int code);
  fgdbError DisableSubtypes();

  // subfields is "*" or a comma-separated list of field names; whereClause goes to SQLite as
  // given ("" for all rows); envelope, where given, keeps the rows whose geometry extent meets it.
  fgdbError Search(const std::string& subfields, const std::string& whereClause, bool recycling,
                   EnumRows& rows);
  fgdbError Search(const std::string& subfields, const std::string& whereClause,
                   const Envelope& envelope, bool recycling, EnumRows& rows);

  fgdbError CreateRowObject(Row& row);
  fgdbError Insert(Row& row);
  fgdbError Update(Row& row);
  fgdbError Delete(Row& row);

  fgdbError IsEditable(bool& editable);
  fgdbError GetRowCount(int& count);
  fgdbError GetExtent(Envelope& extent);
  fgdbError SetWriteLock();
  fgdbError FreeWriteLock();
  fgdbError LoadOnlyMode(bool loadOnly);

  std::shared_ptr<Store> store; // null until created or opened, and again once closed
  int64_t itemId;               // the table's row in the catalog
};

class ShapeBuffer;

class Row {
public:
  Row();
  ~Row();

  fgdbError IsNull(const std::string& field, bool& isNull) const;
  fgdbError SetNull(const std::string& field);
  fgdbError GetOID(int32_t& oid) const;
  fgdbError GetGlobalID(Guid& globalID) const;
  fgdbError GetGeometry(ShapeBuffer& shape) const;
  fgdbError SetGeometry(const ShapeBuffer& shape);
  fgdbError GetShort(const std::string& field, int16_t& value) const;
  fgdbError SetShort(const std::string& field, int16_t value);
  fgdbError GetInteger(const std::string& field, int32_t& value) const;
  fgdbError SetInteger(const std::string& field, int32_t value);
  fgdbError GetFloat(const std::string& field, float& value) const;
  fgdbError SetFloat(const std::string& field, float value);
  fgdbError GetDouble(const std::string& field, double& value) const;
  fgdbError SetDouble(const std::string& field, double value);
  fgdbError GetDate(const std::string& field, struct tm& value) const; // UTC
  fgdbError SetDate(const std::string& field, const struct tm& value);
  fgdbError GetString(const std::string& field, std::string& value) const;
  fgdbError SetString(const std::string& field, const std::string& value);
  fgdbError GetGUID(const std::string& field, Guid& value) const;
  fgdbError SetGUID(const std::string& field, const Guid& value);
  fgdbError GetXML(const std::string& field, std::string& value) const;
  fgdbError SetXML(const std::string& field, const std::string& value);
  fgdbError GetBinary(const std::string& field, std::vector<uint8_t>& value) const;
  fgdbError SetBinary(const std::string& field, const std::vector<uint8_t>& value);
  fgdbError GetFieldInformation(FieldInfo& info) const;
  fgdbError GetFields(std::vector<FieldDef>& fields) const;

  struct Data;
  std::unique_ptr<Data> data; // fields and values, defined in Row.cpp
};

class EnumRows {
public:
  EnumRows();
  ~EnumRows();
  fgdbError Next(Row& row);
  void Close();
  fgdbError GetFieldInformation(FieldInfo& info) const;
  fgdbError GetFields(std::vector<FieldDef>& fields) const;

  struct Data;
  std::unique_ptr<Data> data; // the statement and its fields, defined in Row.cpp
};

// ------------------------------------------------------------------------------------------
// Geometry (ShapeBuffer.cpp)

class Envelope {
public:
  Envelope();
  bool IsEmpty() const;
  void SetEmpty();
  void Set(double xMin, double yMin, double xMax, double yMax, double zMin, double zMax);
  double xMin, yMin, xMax, yMax, zMin, zMax; // NaN while empty
};

// One class serves points, multipoints, multiparts and multipatches: the bytes hold the
// extended-shapefile layout, and each getter reads it from there.
class ShapeBuffer {
public:
  bool Allocate(size_t size);
  bool IsEmpty() const;
  void SetEmpty();
  static bool HasZs(int shapeType);
  static bool HasMs(int shapeType);
  static bool HasIDs(int shapeType);
  static bool HasCurves(int shapeType);
  static bool HasNormals(int shapeType);
  static bool HasTextures(int shapeType);
  static bool HasMaterials(int shapeType);
  fgdbError GetShapeType(int& shapeType) const;       // the raw int, flags included
  fgdbError GetGeometryType(GeometryType& type) const;

  fgdbError SetupPoint(int shapeType);
  fgdbError SetupMultiPoint(int shapeType, int numPoints);
  fgdbError SetupMultiPart(int shapeType, int numParts, int numPoints, int numCurves, int properties);
  fgdbError SetupMultiPatch(int shapeType, int numParts, int numPoints, int properties,
                            int numTextures, int numMaterials);

  fgdbError GetPoint(double& x, double& y) const;
  fgdbError GetZ(double& z) const;
  fgdbError GetM(double& m) const;
  fgdbError GetID(int& id) const;

  fgdbError GetExtent(double box[4]) const; // xmin, ymin, xmax, ymax
  fgdbError GetNumParts(int& numParts) const;
  fgdbError GetNumPoints(int& numPoints) const;
  fgdbError GetParts(std::vector<int>& parts) const;
  fgdbError SetParts(const int* parts, size_t count);
  fgdbError GetPartDescriptors(std::vector<int>& descriptors) const;
  fgdbError GetPoints(std::vector<double>& xy) const;
  fgdbError SetPoints(const double* xy, size_t count); // count doubles
  fgdbError GetZExtent(double range[2]) const;
  fgdbError GetZs(std::vector<double>& zs) const;
  fgdbError SetZs(const double* zs, size_t count);
  fgdbError GetMExtent(double range[2]) const;
  fgdbError GetMs(std::vector<double>& ms) const;
  fgdbError GetIDs(std::vector<int>& ids) const;
  fgdbError GetNumCurves(int& numCurves) const;
  fgdbError GetCurves(std::vector<uint8_t>& curves) const;
  fgdbError GetNormals(std::vector<float>& normals) const;
  fgdbError GetTextures(int& numTextures, int& textureDimension, std::vector<int>& textureParts,
                        std::vector<float>& textureCoords) const;
  fgdbError GetMaterials(int& numMaterials, int& compressionType, std::vector<int>& offsets,
                         std::vector<uint8_t>& materialData) const;
  fgdbError CalculateExtent();
  fgdbError PackCurves();

  std::vector<uint8_t> bytes; // empty or shapeNull when it holds no geometry
};

// ------------------------------------------------------------------------------------------
// Spatial references (SpatialReferences.cpp)

class SpatialReferenceInfo {
public:
  std::string authName; // "EPSG" or "ESRI"
  int authSRID = 0;
  std::string srText;   // ESRI-flavoured WKT
  std::string srName;   // the name that the WKT carries
};

namespace SpatialReferences {
// An unknown code or name gives kNotFound and leaves info as it was.
fgdbError FindSpatialReferenceBySRID(int srid, SpatialReferenceInfo& info);
fgdbError FindSpatialReferenceByName(const std::string& name, SpatialReferenceInfo& info);
}

} // namespace FileGDBAPI
