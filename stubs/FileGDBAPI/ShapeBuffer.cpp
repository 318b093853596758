// Part of the FileGDBAPI stand-in: shape buffers in the extended-shapefile byte layout, and envelopes.
#include "FileGDBAPI.h"

#include <cmath>
#include <cstring>
#include <limits>
#include <new>

namespace FileGDBAPI {
namespace {

constexpr size_t no = SIZE_MAX; // a section the buffer lacks
const double NaN = std::numeric_limits<double>::quiet_NaN();

template <class T> T At(const std::vector<uint8_t>& b, size_t at) {
  T v;
  std::memcpy(&v, &b[at], sizeof v);
  return v;
}

template <class T> void Put(std::vector<uint8_t>& b, size_t at, T v) { std::memcpy(&b[at], &v, sizeof v); }

void Add(std::vector<uint8_t>& b, int v) {
  b.resize(b.size() + 4);
  Put(b, b.size() - 4, v);
}

fgdbError Lacks(const char* part) {
  return Fail(kGeometryError, std::string("the shape buffer holds no ") + part);
}

int GeometryOf(uint32_t raw) {
  switch (raw & 0xFF) {
  case shapeNull: return geometryNull;
  case shapePoint: case shapePointM: case shapePointZM: case shapePointZ: case shapeGeneralPoint:
    return geometryPoint;
  case shapeMultipoint: case shapeMultipointM: case shapeMultipointZM: case shapeMultipointZ:
  case shapeGeneralMultipoint:
    return geometryMultipoint;
  case shapePolyline: case shapePolylineM: case shapePolylineZM: case shapePolylineZ:
  case shapeGeneralPolyline:
    return geometryPolyline;
  case shapePolygon: case shapePolygonM: case shapePolygonZM: case shapePolygonZ: case shapeGeneralPolygon:
    return geometryPolygon;
  case shapeMultiPatchM: case shapeMultiPatch: case shapeGeneralMultiPatch: return geometryMultiPatch;
  }
  return -1;
}

// Where each section of a buffer starts (no where it lacks the section), with the counts it holds.
struct Layout {
  uint32_t raw = 0;
  int geometry = -1;
  int numParts = 0, numPoints = 0, numMs = 0, numIds = 0, numNormals = 0, numTex = 0, texDim = 0,
      numMaterials = 0;
  size_t box = no, parts = no, descriptors = no, points = no, zRange = no, zs = no, mRange = no, ms = no,
         ids = no, curves = no, normals = no, textures = no, texParts = no, texCoords = no,
         materials = no, offsets = no;
};

struct Reader {
  const std::vector<uint8_t>& b;
  size_t p;
  // The offset of count items of the given size, or no (also for all that follows) if they don't fit.
  size_t Take(int64_t count, size_t size) {
    if (p == no || count < 0 || uint64_t(count) > (b.size() - p) / size) return p = no;
    size_t at = p;
    p += size_t(count) * size;
    return at;
  }
  int Count(size_t* at = nullptr) {
    size_t o = Take(1, 4);
    if (at) *at = o;
    return o == no ? 0 : At<int>(b, o);
  }
};

bool IsMultiPart(const Layout& l) {
  return l.geometry == geometryPolyline || l.geometry == geometryPolygon;
}

Layout Parse(const std::vector<uint8_t>& b) {
  Layout l;
  Reader r{b, 0};
  if (r.Take(1, 4) == no) return l;
  l.raw = At<uint32_t>(b, 0);
  l.geometry = GeometryOf(l.raw);
  if (l.geometry == geometryPoint) {
    l.numPoints = 1;
    l.points = r.Take(1, 16);
  } else if (l.geometry == geometryMultipoint) {
    l.box = r.Take(4, 8);
    l.numPoints = r.Count();
    l.points = r.Take(l.numPoints, 16);
  } else if (l.geometry > geometryMultipoint) {
    l.box = r.Take(4, 8);
    l.numParts = r.Count();
    l.numPoints = r.Count();
    l.parts = r.Take(l.numParts, 4);
    if (l.geometry == geometryMultiPatch) l.descriptors = r.Take(l.numParts, 4);
    l.points = r.Take(l.numPoints, 16);
  }
  if (l.geometry == geometryMultiPatch) {
    l.zRange = r.Take(2, 8);
    l.zs = r.Take(l.numPoints, 8);
    if ((l.numMs = r.Count())) {
      l.mRange = r.Take(2, 8);
      l.ms = r.Take(l.numMs, 8);
    }
    l.numIds = r.Count();
    l.ids = r.Take(l.numIds, 4);
    l.numNormals = r.Count();
    l.normals = r.Take(l.numNormals, 12);
    if ((l.numTex = r.Count(&l.textures))) {
      l.texDim = r.Count();
      l.texParts = r.Take(l.numParts, 4);
      l.texCoords = r.Take(int64_t(l.numTex) * l.texDim, 4);
    }
    if ((l.numMaterials = r.Count(&l.materials))) {
      r.Count();
      l.offsets = r.Take(int64_t(l.numMaterials) + 1, 4);
    }
    if (!l.numIds) l.ids = no;
    if (!l.numNormals) l.normals = no;
  } else if (l.geometry > geometryNull) {
    bool range = l.geometry != geometryPoint;
    if (ShapeBuffer::HasZs(l.raw)) {
      if (range) l.zRange = r.Take(2, 8);
      l.zs = r.Take(l.numPoints, 8);
    }
    if (ShapeBuffer::HasMs(l.raw)) {
      if (range) l.mRange = r.Take(2, 8);
      l.ms = r.Take(l.numMs = l.numPoints, 8);
    }
    if (ShapeBuffer::HasIDs(l.raw)) l.ids = r.Take(l.numIds = l.numPoints, 4);
    if (IsMultiPart(l) && ShapeBuffer::HasCurves(l.raw)) l.curves = r.Take(1, 4);
  }
  return l;
}

// The curve segments as [begin, end) of the bytes: an empty range for a shape without curves.
fgdbError Curves(const std::vector<uint8_t>& b, const Layout& l, size_t& begin, size_t& end) {
  if (!IsMultiPart(l) || l.parts == no) return Lacks("curves");
  begin = end = b.size();
  if (!ShapeBuffer::HasCurves(l.raw)) return kOK;
  if (l.curves == no) return Lacks("curves");
  int n = At<int>(b, l.curves);
  Reader r{b, l.curves + 4};
  for (int i = 0; i < n && r.p != no; i++) {
    r.Take(1, 4); // start point index
    size_t t = r.Take(1, 4);
    int type = t == no ? 0 : At<int>(b, t);
    r.Take(1, type == 1 ? 20 : type == 4 ? 32 : type == 5 ? 44 : no); // arc, bezier, elliptic arc
  }
  if (n < 0 || r.p == no) return Lacks("well-formed curves");
  begin = l.curves + 4;
  end = r.p;
  return kOK;
}

template <class T>
fgdbError Read(const std::vector<uint8_t>& b, size_t at, size_t count, std::vector<T>& out, const char* part) {
  if (at == no) return Lacks(part);
  out.resize(count);
  if (count) std::memcpy(out.data(), &b[at], count * sizeof(T));
  return kOK;
}

template <class T>
fgdbError Write(std::vector<uint8_t>& b, size_t at, size_t room, const T* v, size_t count, const char* part) {
  if (at == no) return Lacks(part);
  if (count > room) return Fail(kGeometryError, std::string("more ") + part + " than the shape buffer holds");
  if (count) std::memcpy(&b[at], v, count * sizeof(T));
  return kOK;
}

fgdbError ReadRange(const std::vector<uint8_t>& b, size_t at, double range[2], const char* part) {
  if (at == no) return Lacks(part);
  range[0] = At<double>(b, at);
  range[1] = At<double>(b, at + 8);
  return kOK;
}

// Stores at `to` and `toMax` the least and the greatest of n doubles `stride` bytes apart from `at`.
void StoreRange(std::vector<uint8_t>& b, size_t at, int n, size_t stride, size_t to, size_t toMax) {
  double lo = NaN, hi = NaN;
  for (int i = 0; i < n; i++) {
    double v = At<double>(b, at + i * stride);
    if (!i || v < lo) lo = v;
    if (!i || v > hi) hi = v;
  }
  Put(b, to, lo);
  Put(b, toMax, hi);
}

fgdbError Refuse(int shapeType) {
  return Fail(kInvalidArgument, "shape type " + std::to_string(shapeType) + " or a count doesn't fit the setup");
}

} // namespace

Envelope::Envelope() { SetEmpty(); }

bool Envelope::IsEmpty() const { return std::isnan(xMin); }

void Envelope::SetEmpty() { xMin = yMin = xMax = yMax = zMin = zMax = NaN; }

void Envelope::Set(double x0, double y0, double x1, double y1, double z0, double z1) {
  xMin = x0, yMin = y0, xMax = x1, yMax = y1, zMin = z0, zMax = z1;
}

bool ShapeBuffer::Allocate(size_t size) {
  try {
    bytes.resize(size);
    return true;
  } catch (const std::bad_alloc&) {
    return false;
  }
}

bool ShapeBuffer::IsEmpty() const {
  Layout l = Parse(bytes);
  return (l.raw & 0xFF) == shapeNull || l.numPoints <= 0;
}

void ShapeBuffer::SetEmpty() { bytes.assign(4, 0); }

bool ShapeBuffer::HasZs(int shapeType) {
  switch (shapeType & 0xFF) {
  case shapePointZ: case shapePointZM: case shapeMultipointZ: case shapeMultipointZM: case shapePolylineZ:
  case shapePolylineZM: case shapePolygonZ: case shapePolygonZM: case shapeMultiPatchM: case shapeMultiPatch:
    return true;
  }
  return uint32_t(shapeType) & shapeHasZs;
}

bool ShapeBuffer::HasMs(int shapeType) {
  switch (shapeType & 0xFF) {
  case shapePointM: case shapePointZM: case shapeMultipointM: case shapeMultipointZM: case shapePolylineM:
  case shapePolylineZM: case shapePolygonM: case shapePolygonZM: case shapeMultiPatchM:
    return true;
  }
  return uint32_t(shapeType) & shapeHasMs;
}

bool ShapeBuffer::HasIDs(int shapeType) { return uint32_t(shapeType) & shapeHasIDs; }
bool ShapeBuffer::HasCurves(int shapeType) { return uint32_t(shapeType) & shapeHasCurves; }
bool ShapeBuffer::HasNormals(int shapeType) { return uint32_t(shapeType) & shapeHasNormals; }
bool ShapeBuffer::HasTextures(int shapeType) { return uint32_t(shapeType) & shapeHasTextures; }
bool ShapeBuffer::HasMaterials(int shapeType) { return uint32_t(shapeType) & shapeHasMaterials; }

fgdbError ShapeBuffer::GetShapeType(int& shapeType) const {
  if (bytes.size() < 4) return Lacks("shape type");
  shapeType = At<int>(bytes, 0);
  return kOK;
}

fgdbError ShapeBuffer::GetGeometryType(GeometryType& type) const {
  int g = Parse(bytes).geometry;
  if (g < 0) return Lacks("known shape type");
  type = GeometryType(g);
  return kOK;
}

fgdbError ShapeBuffer::SetupPoint(int shapeType) {
  if (GeometryOf(shapeType) != geometryPoint) return Refuse(shapeType);
  bytes.assign(20 + (HasZs(shapeType) + HasMs(shapeType)) * 8 + HasIDs(shapeType) * 4, 0);
  Put(bytes, 0, shapeType);
  return kOK;
}

fgdbError ShapeBuffer::SetupMultiPoint(int shapeType, int numPoints) {
  if (GeometryOf(shapeType) != geometryMultipoint || numPoints < 0) return Refuse(shapeType);
  size_t n = numPoints;
  bytes.assign(40 + 16 * n + (HasZs(shapeType) + HasMs(shapeType)) * (16 + 8 * n) + HasIDs(shapeType) * 4 * n, 0);
  Put(bytes, 0, shapeType);
  Put(bytes, 36, numPoints);
  return kOK;
}

fgdbError ShapeBuffer::SetupMultiPart(int shapeType, int numParts, int numPoints, int numCurves, int properties) {
  int raw = shapeType | properties | (numCurves > 0 ? int(shapeHasCurves) : 0);
  int g = GeometryOf(raw);
  if ((g != geometryPolyline && g != geometryPolygon) || numParts < 0 || numPoints < 0 || numCurves < 0)
    return Refuse(shapeType);
  size_t n = numPoints;
  bytes.assign(44 + 4 * size_t(numParts) + 16 * n + (HasZs(raw) + HasMs(raw)) * (16 + 8 * n) +
                   HasIDs(raw) * 4 * n + HasCurves(raw) * (4 + 40 * size_t(numCurves)),
               0);
  Put(bytes, 0, raw);
  Put(bytes, 36, numParts);
  Put(bytes, 40, numPoints);
  return kOK;
}

fgdbError ShapeBuffer::SetupMultiPatch(int shapeType, int numParts, int numPoints, int properties,
                                       int numTextures, int numMaterials) {
  int raw = shapeType | properties;
  if (GeometryOf(raw) != geometryMultiPatch || numParts < 0 || numPoints < 0 || numTextures < 0 ||
      numMaterials < 0)
    return Refuse(shapeType);
  size_t n = numPoints;
  int numMs = HasMs(raw) ? numPoints : 0, numIds = HasIDs(raw) ? numPoints : 0,
      numNormals = HasNormals(raw) ? numPoints : 0;
  std::vector<uint8_t> b;
  Add(b, raw);
  b.resize(36);
  Add(b, numParts);
  Add(b, numPoints);
  b.resize(b.size() + 8 * size_t(numParts) + 24 * n + 16);
  Add(b, numMs);
  if (numMs) b.resize(b.size() + 16 + 8 * n);
  Add(b, numIds);
  b.resize(b.size() + 4 * size_t(numIds));
  Add(b, numNormals);
  b.resize(b.size() + 12 * size_t(numNormals));
  Add(b, numTextures);
  if (numTextures) {
    Add(b, 2);
    b.resize(b.size() + 4 * size_t(numParts) + 8 * size_t(numTextures));
  }
  Add(b, numMaterials);
  if (numMaterials) b.resize(b.size() + 8 + 4 * size_t(numMaterials));
  bytes = std::move(b);
  return kOK;
}

fgdbError ShapeBuffer::GetPoint(double& x, double& y) const {
  Layout l = Parse(bytes);
  if (l.geometry != geometryPoint || l.points == no) return Lacks("point");
  x = At<double>(bytes, l.points);
  y = At<double>(bytes, l.points + 8);
  return kOK;
}

fgdbError ShapeBuffer::GetZ(double& z) const {
  Layout l = Parse(bytes);
  if (l.geometry != geometryPoint || l.zs == no) return Lacks("Z");
  z = At<double>(bytes, l.zs);
  return kOK;
}

fgdbError ShapeBuffer::GetM(double& m) const {
  Layout l = Parse(bytes);
  if (l.geometry != geometryPoint || l.ms == no) return Lacks("M");
  m = At<double>(bytes, l.ms);
  return kOK;
}

fgdbError ShapeBuffer::GetID(int& id) const {
  Layout l = Parse(bytes);
  if (l.geometry != geometryPoint || l.ids == no) return Lacks("ID");
  id = At<int>(bytes, l.ids);
  return kOK;
}

fgdbError ShapeBuffer::GetExtent(double box[4]) const {
  Layout l = Parse(bytes);
  if (l.box != no) {
    for (int i = 0; i < 4; i++) box[i] = At<double>(bytes, l.box + 8 * i);
  } else if (l.geometry == geometryPoint && l.points != no) {
    box[0] = box[2] = At<double>(bytes, l.points);
    box[1] = box[3] = At<double>(bytes, l.points + 8);
  } else {
    return Lacks("extent");
  }
  return kOK;
}

fgdbError ShapeBuffer::GetNumParts(int& numParts) const {
  Layout l = Parse(bytes);
  if (l.parts == no) return Lacks("parts");
  numParts = l.numParts;
  return kOK;
}

fgdbError ShapeBuffer::GetNumPoints(int& numPoints) const {
  Layout l = Parse(bytes);
  if (l.points == no) return Lacks("points");
  numPoints = l.numPoints;
  return kOK;
}

fgdbError ShapeBuffer::GetParts(std::vector<int>& parts) const {
  Layout l = Parse(bytes);
  return Read(bytes, l.parts, l.numParts, parts, "parts");
}

fgdbError ShapeBuffer::SetParts(const int* parts, size_t count) {
  Layout l = Parse(bytes);
  return Write(bytes, l.parts, l.numParts, parts, count, "parts");
}

fgdbError ShapeBuffer::GetPartDescriptors(std::vector<int>& descriptors) const {
  Layout l = Parse(bytes);
  return Read(bytes, l.descriptors, l.numParts, descriptors, "part descriptors");
}

fgdbError ShapeBuffer::GetPoints(std::vector<double>& xy) const {
  Layout l = Parse(bytes);
  return Read(bytes, l.points, 2 * size_t(l.numPoints), xy, "points");
}

fgdbError ShapeBuffer::SetPoints(const double* xy, size_t count) {
  Layout l = Parse(bytes);
  return Write(bytes, l.points, 2 * size_t(l.numPoints), xy, count, "points");
}

fgdbError ShapeBuffer::GetZExtent(double range[2]) const {
  return ReadRange(bytes, Parse(bytes).zRange, range, "Z range");
}

fgdbError ShapeBuffer::GetZs(std::vector<double>& zs) const {
  Layout l = Parse(bytes);
  return Read(bytes, l.zs, l.numPoints, zs, "Zs");
}

fgdbError ShapeBuffer::SetZs(const double* zs, size_t count) {
  Layout l = Parse(bytes);
  return Write(bytes, l.zs, l.numPoints, zs, count, "Zs");
}

fgdbError ShapeBuffer::GetMExtent(double range[2]) const {
  return ReadRange(bytes, Parse(bytes).mRange, range, "M range");
}

fgdbError ShapeBuffer::GetMs(std::vector<double>& ms) const {
  Layout l = Parse(bytes);
  return Read(bytes, l.ms, l.numMs, ms, "Ms");
}

fgdbError ShapeBuffer::GetIDs(std::vector<int>& ids) const {
  Layout l = Parse(bytes);
  return Read(bytes, l.ids, l.numIds, ids, "IDs");
}

fgdbError ShapeBuffer::GetNumCurves(int& numCurves) const {
  Layout l = Parse(bytes);
  size_t begin, end;
  if (fgdbError e = Curves(bytes, l, begin, end)) return e;
  numCurves = l.curves == no ? 0 : At<int>(bytes, l.curves);
  return kOK;
}

fgdbError ShapeBuffer::GetCurves(std::vector<uint8_t>& curves) const {
  size_t begin, end;
  if (fgdbError e = Curves(bytes, Parse(bytes), begin, end)) return e;
  curves.assign(bytes.begin() + begin, bytes.begin() + end);
  return kOK;
}

fgdbError ShapeBuffer::PackCurves() {
  size_t begin, end;
  if (fgdbError e = Curves(bytes, Parse(bytes), begin, end)) return e;
  bytes.resize(end);
  return kOK;
}

fgdbError ShapeBuffer::GetNormals(std::vector<float>& normals) const {
  Layout l = Parse(bytes);
  return Read(bytes, l.normals, 3 * size_t(l.numNormals), normals, "normals");
}

fgdbError ShapeBuffer::GetTextures(int& numTextures, int& textureDimension, std::vector<int>& textureParts,
                                   std::vector<float>& textureCoords) const {
  Layout l = Parse(bytes);
  if (l.textures == no || (l.numTex && l.texCoords == no)) return Lacks("textures");
  numTextures = l.numTex;
  textureDimension = l.texDim;
  textureParts.clear();
  textureCoords.clear();
  if (!l.numTex) return kOK;
  Read(bytes, l.texParts, l.numParts, textureParts, "texture parts");
  return Read(bytes, l.texCoords, size_t(l.numTex) * l.texDim, textureCoords, "texture coordinates");
}

fgdbError ShapeBuffer::GetMaterials(int& numMaterials, int& compressionType, std::vector<int>& offsets,
                                    std::vector<uint8_t>& materialData) const {
  Layout l = Parse(bytes);
  if (l.materials == no || (l.numMaterials && l.offsets == no)) return Lacks("materials");
  size_t data = bytes.size();
  if (l.numMaterials) {
    size_t base = l.offsets + 4 * (size_t(l.numMaterials) + 1);
    int first = At<int>(bytes, l.offsets);
    if (first < 0 || size_t(first) > bytes.size() - base) return Lacks("materials");
    data = base + first;
  }
  numMaterials = l.numMaterials;
  compressionType = l.numMaterials ? At<int>(bytes, l.materials + 4) : 0;
  offsets.clear();
  if (l.numMaterials) Read(bytes, l.offsets, size_t(l.numMaterials) + 1, offsets, "material offsets");
  materialData.assign(bytes.begin() + data, bytes.end());
  return kOK;
}

fgdbError ShapeBuffer::CalculateExtent() {
  Layout l = Parse(bytes);
  if (l.points == no) return Lacks("points");
  if (l.box != no) {
    StoreRange(bytes, l.points, l.numPoints, 16, l.box, l.box + 16);
    StoreRange(bytes, l.points + 8, l.numPoints, 16, l.box + 8, l.box + 24);
  }
  if (l.zRange != no && l.zs != no) StoreRange(bytes, l.zs, l.numPoints, 8, l.zRange, l.zRange + 8);
  if (l.mRange != no && l.ms != no) StoreRange(bytes, l.ms, l.numMs, 8, l.mRange, l.mRange + 8);
  return kOK;
}

} // namespace FileGDBAPI
