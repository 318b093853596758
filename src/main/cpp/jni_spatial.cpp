// Part of the JNI glue: SpatialReferences and SpatialReferenceInfo.
#include "com_esri_filegdbapi_SpatialReferenceInfo.h"
#include "com_esri_filegdbapi_SpatialReferences.h"
#include "jni_util.h"

// Copies a found reference into the info's native object, making one if it has none.
template <class F> static jint find(JNIEnv* e, jobject info, F f) {
  if (!info) return kInvalidHandle;
  SpatialReferenceInfo found;
  jint r = f(found);
  if (r != kOK) return r;
  if (SpatialReferenceInfo* p = ptr<SpatialReferenceInfo>(e, info)) *p = found;
  else setHandle(e, info, new SpatialReferenceInfo(found));
  return r;
}

extern "C" JNIEXPORT jint JNICALL Java_com_esri_filegdbapi_SpatialReferences_FindSpatialReferenceBySRID(JNIEnv* e, jclass, jint srid, jobject info) {
  return find(e, info, [&](SpatialReferenceInfo& i) { return SpatialReferences::FindSpatialReferenceBySRID(srid, i); });
}

extern "C" JNIEXPORT jint JNICALL Java_com_esri_filegdbapi_SpatialReferences_FindSpatialReferenceByName(JNIEnv* e, jclass, jcharArray name, jobject info) {
  std::string n = str(e, name);
  return find(e, info, [&](SpatialReferenceInfo& i) { return SpatialReferences::FindSpatialReferenceByName(n, i); });
}

#define SRI(name, field) \
  JNI(SpatialReferenceInfo, void, name, jobject sb) { if (auto p = ptr<SpatialReferenceInfo>(e, o)) append(e, sb, p->field); }
SRI(GetAuthName, authName)
SRI(GetSRText, srText)
SRI(GetSRName, srName)
JNI(SpatialReferenceInfo, jint, GetAuthSRID) { auto p = ptr<SpatialReferenceInfo>(e, o); return p ? p->authSRID : 0; }
