// Part of the JNI glue: Row.
#include "com_esri_filegdbapi_Row.h"
#include "jni_util.h"

static void toTm(JNIEnv* e, jintArray a, struct tm& t) {
  std::vector<int> v;
  get(e, a, v);
  v.resize(9);
  t = tm{};
  t.tm_sec = v[0], t.tm_min = v[1], t.tm_hour = v[2], t.tm_mday = v[3], t.tm_mon = v[4], t.tm_year = v[5];
  t.tm_wday = v[6], t.tm_yday = v[7], t.tm_isdst = v[8];
}

static void toInts(JNIEnv* e, jintArray a, const struct tm& t) {
  int v[9] = {t.tm_sec, t.tm_min, t.tm_hour, t.tm_mday, t.tm_mon, t.tm_year, t.tm_wday, t.tm_yday, t.tm_isdst};
  put(e, a, v, 9);
}

static void toGuid(JNIEnv* e, jintArray a, Guid& g) {
  std::vector<int> v;
  get(e, a, v);
  v.resize(11);
  g.data1 = v[0], g.data2 = v[1], g.data3 = v[2];
  for (int i = 0; i < 8; i++) g.data4[i] = v[3 + i];
}

static void toInts(JNIEnv* e, jintArray a, const Guid& g) {
  int v[11] = {(int)g.data1, g.data2, g.data3};
  for (int i = 0; i < 8; i++) v[3 + i] = g.data4[i];
  put(e, a, v, 11);
}

#define ROW(name, ...) JNI(Row, jint, name, ##__VA_ARGS__)
#define R(...) WITH(Row, r, __VA_ARGS__)
#define NUMS(get, set, V, J)                                                              \
  ROW(get, jcharArray f, jobject num) { R(NUM(V, num, r.get(str(e, f), v))); }            \
  ROW(set, jcharArray f, J value) { R(r.set(str(e, f), value)); }
// Getters whose value goes to an int[] (a tm or a Guid).
#define INTS(get, V) ROW(get, jcharArray f, jintArray a) { R([&] { V v; jint s = r.get(str(e, f), v); if (s == kOK) toInts(e, a, v); return s; }()); }

ROW(IsNull, jcharArray f, jobject num) { R(NUM(bool, num, r.IsNull(str(e, f), v))); }
ROW(SetNull, jcharArray f) { R(r.SetNull(str(e, f))); }
ROW(GetOID, jobject num) { R(NUM(int32_t, num, r.GetOID(v))); }
ROW(GetGlobalID, jintArray a) { R([&] { Guid g; jint s = r.GetGlobalID(g); if (s == kOK) toInts(e, a, g); return s; }()); }
ROW(GetGeometry, jobject sb) { R(FILL(ShapeBuffer, sb, r.GetGeometry(n))); }
ROW(SetGeometry, jobject sb) { R(call<ShapeBuffer>(e, sb, [&](ShapeBuffer& b) { return r.SetGeometry(b); })); }
NUMS(GetShort, SetShort, int16_t, jshort)
NUMS(GetInteger, SetInteger, int32_t, jint)
NUMS(GetFloat, SetFloat, float, jfloat)
NUMS(GetDouble, SetDouble, double, jdouble)
INTS(GetDate, struct tm)
ROW(SetDate, jcharArray f, jintArray a) { R([&] { struct tm t; toTm(e, a, t); return r.SetDate(str(e, f), t); }()); }
ROW(GetString, jcharArray f, jobject sb) { R(STR(sb, r.GetString(str(e, f), s))); }
ROW(SetString, jcharArray f, jcharArray value) { R(r.SetString(str(e, f), str(e, value))); }
INTS(GetGUID, Guid)
ROW(SetGUID, jcharArray f, jintArray a) { R([&] { Guid g; toGuid(e, a, g); return r.SetGUID(str(e, f), g); }()); }
ROW(GetXML, jcharArray f, jobject sb) { R(STR(sb, r.GetXML(str(e, f), s))); }
ROW(SetXML, jcharArray f, jstring xml) { R(r.SetXML(str(e, f), str(e, xml))); }
ROW(GetBinary, jcharArray f, jobjectArray result) {
  R([&] {
    std::vector<uint8_t> v;
    jint s = r.GetBinary(str(e, f), v);
    if (s != kOK) return s;
    jbyteArray a = e->NewByteArray((jsize)v.size());
    put(e, a, v);
    e->SetObjectArrayElement(result, 0, a);
    return s;
  }());
}
ROW(SetBinary, jcharArray f, jbyteArray a) { R([&] { std::vector<uint8_t> v; get(e, a, v); return r.SetBinary(str(e, f), v); }()); }
ROW(GetFieldInformation, jobject info) { R(FILL(FieldInfo, info, r.GetFieldInformation(n))); }
ROW(GetFields, jobject l) { R(FIELDS(l, r.GetFields(v))); }
