// Part of the JNI glue: ShapeBuffer, its four subclasses, and Envelope.
#include "com_esri_filegdbapi_Envelope.h"
#include "com_esri_filegdbapi_MultiPartShapeBuffer.h"
#include "com_esri_filegdbapi_MultiPatchShapeBuffer.h"
#include "com_esri_filegdbapi_MultiPointShapeBuffer.h"
#include "com_esri_filegdbapi_PointShapeBuffer.h"
#include "com_esri_filegdbapi_ShapeBuffer.h"
#include "jni_util.h"

#include <cmath>

#define B(...) WITH(ShapeBuffer, b, __VA_ARGS__)
// Status calls whose output goes to a Java array: a fixed-size C array or a vector.
#define ARR(cls, name, J, C, n)                                                          \
  JNI(cls, jint, name, J##Array a) {                                                     \
    B([&] { C v[n]; jint r = b.name(v); if (r == kOK) put(e, a, v, n); return r; }());   \
  }
#define VEC(cls, name, J, C) \
  JNI(cls, jint, name, J##Array a) { B([&] { std::vector<C> v; jint r = b.name(v); if (r == kOK) put(e, a, v); return r; }()); }
#define SETVEC(cls, name, J, C) \
  JNI(cls, jint, name, J##Array a) { B([&] { std::vector<C> v; get(e, a, v); return b.name(v.data(), v.size()); }()); }
#define NUMOUT(cls, name) JNI(cls, jint, name, jobject num) { B(NUM(int, num, b.name(v))); }
#define STATUS(cls, name) JNI(cls, jint, name) { B(b.name()); }
#define COMMON(cls)                                                                            \
  JNI(cls, jlong, Create) {                                                                    \
    ShapeBuffer* p = new ShapeBuffer;                                                          \
    setHandle(e, o, p);                                                                        \
    return (jlong)p;                                                                           \
  }                                                                                            \
  JNI(cls, void, SetShapeBuffer, jbyteArray a) { if (ShapeBuffer* p = ptr<ShapeBuffer>(e, o)) get(e, a, p->bytes); }
#define POINTS(cls)                                                                            \
  COMMON(cls)                                                                                  \
  ARR(cls, GetExtent, jdouble, double, 4)                                                      \
  NUMOUT(cls, GetNumPoints)                                                                    \
  VEC(cls, GetPoints, jdouble, double)                                                         \
  ARR(cls, GetZExtent, jdouble, double, 2)                                                     \
  VEC(cls, GetZs, jdouble, double)                                                             \
  ARR(cls, GetMExtent, jdouble, double, 2)                                                     \
  VEC(cls, GetMs, jdouble, double)                                                             \
  VEC(cls, GetIDs, jint, int)                                                                  \
  STATUS(cls, CalculateExtent)
#define PARTS(cls)                                                                             \
  POINTS(cls)                                                                                  \
  NUMOUT(cls, GetNumParts)                                                                     \
  VEC(cls, GetParts, jint, int)

JNI(ShapeBuffer, jboolean, Allocate, jint size) { ShapeBuffer* p = ptr<ShapeBuffer>(e, o); return p && p->Allocate(size); }
JNI(ShapeBuffer, jboolean, IsEmpty) { ShapeBuffer* p = ptr<ShapeBuffer>(e, o); return p && p->IsEmpty(); }
JNI(ShapeBuffer, void, SetEmpty) { if (ShapeBuffer* p = ptr<ShapeBuffer>(e, o)) p->SetEmpty(); }
#define HAS(name) JNI(ShapeBuffer, jboolean, name, jint type) { return ShapeBuffer::name(type); }
HAS(HasZs)
HAS(HasMs)
HAS(HasIDs)
HAS(HasCurves)
HAS(HasNormals)
HAS(HasTextures)
HAS(HasMaterials)
NUMOUT(ShapeBuffer, GetShapeType)
JNI(ShapeBuffer, jint, GetGeometryType, jobject num) { B(NUM(GeometryType, num, b.GetGeometryType(v))); }
JNI(ShapeBuffer, jbyteArray, GetShapeBuffer) {
  ShapeBuffer* p = ptr<ShapeBuffer>(e, o);
  if (!p) return nullptr;
  jbyteArray a = e->NewByteArray((jsize)p->bytes.size());
  put(e, a, p->bytes);
  return a;
}

COMMON(PointShapeBuffer)
JNI(PointShapeBuffer, jint, GetPoint, jdoubleArray a) {
  B([&] { double v[2]; jint r = b.GetPoint(v[0], v[1]); if (r == kOK) put(e, a, v, 2); return r; }());
}
#define ONE(name, J, C) JNI(PointShapeBuffer, jint, name, J##Array a) { B([&] { C v; jint r = b.name(v); if (r == kOK) put(e, a, &v, 1); return r; }()); }
ONE(GetZ, jdouble, double)
ONE(GetM, jdouble, double)
ONE(GetID, jint, int)
JNI(PointShapeBuffer, jint, Setup, jint type) { B(b.SetupPoint(type)); }

POINTS(MultiPointShapeBuffer)
JNI(MultiPointShapeBuffer, jint, Setup, jint type, jint points) { B(b.SetupMultiPoint(type, points)); }

PARTS(MultiPartShapeBuffer)
SETVEC(MultiPartShapeBuffer, SetParts, jint, int)
SETVEC(MultiPartShapeBuffer, SetPoints, jdouble, double)
SETVEC(MultiPartShapeBuffer, SetZs, jdouble, double)
NUMOUT(MultiPartShapeBuffer, GetNumCurves)
VEC(MultiPartShapeBuffer, GetCurves, jbyte, uint8_t)
STATUS(MultiPartShapeBuffer, PackCurves)
JNI(MultiPartShapeBuffer, jint, Setup, jint type, jint parts, jint points, jint curves, jint properties) {
  B(b.SetupMultiPart(type, parts, points, curves, properties));
}

PARTS(MultiPatchShapeBuffer)
VEC(MultiPatchShapeBuffer, GetPartDescriptors, jint, int)
VEC(MultiPatchShapeBuffer, GetNormals, jfloat, float)
JNI(MultiPatchShapeBuffer, jint, GetTextures, jobject numTex, jobject texDim, jintArray parts, jfloatArray coords) {
  B([&] {
    int n, dim;
    std::vector<int> p;
    std::vector<float> c;
    jint r = b.GetTextures(n, dim, p, c);
    if (r == kOK) setNum(e, numTex, n), setNum(e, texDim, dim), put(e, parts, p), put(e, coords, c);
    return r;
  }());
}
JNI(MultiPatchShapeBuffer, jint, GetMaterials, jobject numMat, jobject compType, jintArray offsets, jbyteArray data) {
  B([&] {
    int n, type;
    std::vector<int> off;
    std::vector<uint8_t> d;
    jint r = b.GetMaterials(n, type, off, d);
    if (r == kOK) setNum(e, numMat, n), setNum(e, compType, type), put(e, offsets, off), put(e, data, d);
    return r;
  }());
}
JNI(MultiPatchShapeBuffer, jint, Setup, jint type, jint parts, jint points, jint properties, jint textures, jint materials) {
  B(b.SetupMultiPatch(type, parts, points, properties, textures, materials));
}

JNI(Envelope, jboolean, IsEmpty) { Envelope* p = ptr<Envelope>(e, o); return p && p->IsEmpty(); }
JNI(Envelope, void, SetEmpty) { if (Envelope* p = ptr<Envelope>(e, o)) p->SetEmpty(); }
JNI(Envelope, void, Set, jdouble x0, jdouble y0, jdouble x1, jdouble y1, jdouble z0, jdouble z1) {
  if (Envelope* p = ptr<Envelope>(e, o)) p->Set(x0, y0, x1, y1, z0, z1);
}
#define ENV(name, field) JNI(Envelope, jdouble, name) { Envelope* p = ptr<Envelope>(e, o); return p ? p->field : NAN; }
ENV(XMin, xMin)
ENV(YMin, yMin)
ENV(XMax, xMax)
ENV(YMax, yMax)
ENV(ZMin, zMin)
ENV(ZMax, zMax)
