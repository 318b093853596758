// Helpers of the JNI glue: text conversion, wrapper handles and the output holders of the binding.
#pragma once

#include <jni.h>

#include <algorithm>
#include <string>
#include <vector>

#include "FileGDBAPI.h"

using namespace FileGDBAPI;

std::string str(JNIEnv* e, jcharArray a);
std::string str(JNIEnv* e, jstring s);
jstring jstr(JNIEnv* e, const std::string& s);
std::vector<jchar> utf16(const std::string& s);
jlong handle(JNIEnv* e, jobject o);
void setHandle(JNIEnv* e, jobject o, const void* p);
void append(JNIEnv* e, jobject sb, const std::string& s);
void add(JNIEnv* e, jobject list, jobject item);
void setNum(JNIEnv* e, jobject num, double v);
// Adds to list one com.esri.filegdbapi.FieldDef per field, each with parent and its own native copy.
void addFields(JNIEnv* e, jobject parent, jobject list, const std::vector<FieldDef>& fields);

template <class T> T* ptr(JNIEnv* e, jobject o) { return o ? reinterpret_cast<T*>(handle(e, o)) : nullptr; }

// Runs f on the wrapper's native object, or gives kInvalidHandle when it has none.
template <class T, class F> jint call(JNIEnv* e, jobject o, F f) {
  T* p = ptr<T>(e, o);
  return p ? f(*p) : kInvalidHandle;
}

// Lets f fill a new native T and hands it to the wrapper w on success; frees it otherwise.
template <class T, class F> jint fill(JNIEnv* e, jobject w, F f) {
  if (!w) return kInvalidHandle;
  T* p = new T;
  jint r = f(*p);
  if (r == kOK) setHandle(e, w, p);
  else delete p;
  return r;
}

#define PUT(J, C, T)                                                                                 \
  inline void put(JNIEnv* e, J##Array a, const C* v, size_t n) {                                   \
    if (a) e->Set##T##ArrayRegion(a, 0, (jsize)std::min<size_t>(n, e->GetArrayLength(a)), (const J*)v); \
  }                                                                                                  \
  inline void get(JNIEnv* e, J##Array a, std::vector<C>& v) {                                      \
    v.resize(a ? e->GetArrayLength(a) : 0);                                                          \
    if (!v.empty()) e->Get##T##ArrayRegion(a, 0, (jsize)v.size(), (J*)v.data());                     \
  }
PUT(jdouble, double, Double)
PUT(jint, int, Int)
PUT(jfloat, float, Float)
PUT(jbyte, uint8_t, Byte)
#undef PUT
template <class A, class C> void put(JNIEnv* e, A a, const std::vector<C>& v) { put(e, a, v.data(), v.size()); }

// The JNI function of a native instance method: e is the environment, o the Java object.
#define JNI(cls, ret, name, ...) \
  extern "C" JNIEXPORT ret JNICALL Java_com_esri_filegdbapi_##cls##_##name(JNIEnv* e, jobject o, ##__VA_ARGS__)
// Returns expr, evaluated with x bound to the native T of o, or kInvalidHandle.
#define WITH(T, x, ...) return call<T>(e, o, [&](T & x) -> jint { return __VA_ARGS__; })
// Status calls whose output goes to a StringBuilder, a Num or a List<String>.
#define STR(sb, expr) [&] { std::string s; jint r_ = expr; if (r_ == kOK) append(e, sb, s); return r_; }()
#define NUM(V, n, expr) [&] { V v{}; jint r_ = expr; if (r_ == kOK) setNum(e, n, (double)v); return r_; }()
#define LIST(l, expr)                                          \
  [&] {                                                        \
    std::vector<std::string> v;                                \
    jint r_ = expr;                                            \
    if (r_ == kOK)                                             \
      for (auto& s : v) {                                      \
        jstring j = jstr(e, s);                                \
        add(e, l, j);                                          \
        e->DeleteLocalRef(j);                                  \
      }                                                        \
    return r_;                                                 \
  }()
#define FIELDS(l, expr) [&] { std::vector<FieldDef> v; jint r_ = expr; if (r_ == kOK) addFields(e, o, l, v); return r_; }()
// Fills the wrapper w with a new native T named n.
#define FILL(T, w, expr) fill<T>(e, w, [&](T & n) -> jint { return expr; })
