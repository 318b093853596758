// Part of the JNI glue: FileGDBObject, Driver and Geodatabase.
#include "com_esri_filegdbapi_Driver.h"
#include "com_esri_filegdbapi_FileGDBObject.h"
#include "com_esri_filegdbapi_Geodatabase.h"
#include "jni_util.h"

template <class T> static void del(jlong h) { delete reinterpret_cast<T*>(h); }

extern "C" JNIEXPORT void JNICALL Java_com_esri_filegdbapi_FileGDBObject_Dispose(JNIEnv*, jclass, jint type, jlong h) {
  switch (type) {
  case 2: case 3: case 4: case 5: case 6: del<ShapeBuffer>(h); break;
  case 7: del<Row>(h); break;
  case 8: del<EnumRows>(h); break;
  case 9: del<Envelope>(h); break;
  case 10: del<FieldInfo>(h); break;
  case 11: del<FieldDef>(h); break;
  case 12: del<Table>(h); break;
  case 13: del<Geodatabase>(h); break;
  case 14: del<SpatialReferenceInfo>(h); break;
  }
}

extern "C" JNIEXPORT jcharArray JNICALL Java_com_esri_filegdbapi_FileGDBObject_GetErrorDescription(JNIEnv* e, jclass, jint code) {
  std::string s;
  if (!GetErrorDescription(code, s)) return nullptr;
  std::vector<jchar> w = utf16(s);
  jcharArray a = e->NewCharArray((jsize)w.size());
  e->SetCharArrayRegion(a, 0, (jsize)w.size(), w.data());
  return a;
}

extern "C" JNIEXPORT jint JNICALL Java_com_esri_filegdbapi_Driver_ClearErrors(JNIEnv*, jclass) {
  ClearErrors();
  return kOK;
}

JNI(Driver, jint, CreateGeodatabase, jcharArray path, jobject g) { return FILL(Geodatabase, g, CreateGeodatabase(str(e, path), n)); }
JNI(Driver, jint, OpenGeodatabase, jcharArray path, jobject g) { return FILL(Geodatabase, g, OpenGeodatabase(str(e, path), n)); }
JNI(Driver, jint, CloseGeodatabase, jobject g) { return call<Geodatabase>(e, g, [](Geodatabase& x) { return CloseGeodatabase(x); }); }
JNI(Driver, jint, DeleteGeodatabase, jcharArray path) { return DeleteGeodatabase(str(e, path)); }

#define GDB(name, ...) JNI(Geodatabase, jint, name, ##__VA_ARGS__)
GDB(GetDatasetTypes, jobject l) { WITH(Geodatabase, g, LIST(l, g.GetDatasetTypes(v))); }
GDB(GetDatasetRelationshipTypes, jobject l) { WITH(Geodatabase, g, LIST(l, g.GetDatasetRelationshipTypes(v))); }
GDB(GetChildDatasets, jcharArray parent, jcharArray type, jobject l) {
  WITH(Geodatabase, g, LIST(l, g.GetChildDatasets(str(e, parent), str(e, type), v)));
}
GDB(GetRelatedDatasets, jcharArray origin, jcharArray type, jcharArray rel, jobject l) {
  WITH(Geodatabase, g, LIST(l, g.GetRelatedDatasets(str(e, origin), str(e, type), str(e, rel), v)));
}
GDB(GetDatasetDefinition, jcharArray type, jcharArray path, jobject sb) {
  WITH(Geodatabase, g, STR(sb, g.GetDatasetDefinition(str(e, type), str(e, path), s)));
}
GDB(GetChildDatasetDefinitions, jcharArray type, jcharArray parent, jobject l) {
  WITH(Geodatabase, g, LIST(l, g.GetChildDatasetDefinitions(str(e, type), str(e, parent), v)));
}
GDB(GetRelatedDatasetDefinitions, jcharArray type, jcharArray origin, jcharArray rel, jobject l) {
  WITH(Geodatabase, g, LIST(l, g.GetRelatedDatasetDefinitions(str(e, type), str(e, origin), str(e, rel), v)));
}
GDB(GetDatasetDocumentation, jcharArray type, jcharArray path, jobject sb) {
  WITH(Geodatabase, g, STR(sb, g.GetDatasetDocumentation(str(e, type), str(e, path), s)));
}
GDB(CreateFeatureDataset, jstring def) { WITH(Geodatabase, g, g.CreateFeatureDataset(str(e, def))); }
GDB(CreateTable, jstring def, jcharArray type, jobject t) {
  WITH(Geodatabase, g, FILL(Table, t, g.CreateTable(str(e, def), str(e, type), n)));
}
GDB(OpenTable, jcharArray path, jobject t) { WITH(Geodatabase, g, FILL(Table, t, g.OpenTable(str(e, path), n))); }
GDB(CloseTable, jobject t) { WITH(Geodatabase, g, call<Table>(e, t, [&](Table& x) { return g.CloseTable(x); })); }
GDB(Rename, jcharArray type, jcharArray path, jcharArray name) {
  WITH(Geodatabase, g, g.Rename(str(e, type), str(e, path), str(e, name)));
}
GDB(Move, jcharArray path, jcharArray parent) { WITH(Geodatabase, g, g.Move(str(e, path), str(e, parent))); }
GDB(Delete, jcharArray type, jcharArray path) { WITH(Geodatabase, g, g.Delete(str(e, type), str(e, path))); }
GDB(GetDomains, jobject l) { WITH(Geodatabase, g, LIST(l, g.GetDomains(v))); }
GDB(CreateDomain, jstring def) { WITH(Geodatabase, g, g.CreateDomain(str(e, def))); }
GDB(AlterDomain, jstring def) { WITH(Geodatabase, g, g.AlterDomain(str(e, def))); }
GDB(DeleteDomain, jcharArray name) { WITH(Geodatabase, g, g.DeleteDomain(str(e, name))); }
GDB(GetDomainDefinition, jcharArray name, jobject sb) { WITH(Geodatabase, g, STR(sb, g.GetDomainDefinition(str(e, name), s))); }
GDB(GetQueryName, jcharArray path, jobject sb) { WITH(Geodatabase, g, STR(sb, g.GetQueryName(str(e, path), s))); }
GDB(ExecuteSQL, jcharArray sql, jboolean prefix, jobject rows) {
  WITH(Geodatabase, g, FILL(EnumRows, rows, g.ExecuteSQL(str(e, sql), prefix, n)));
}
