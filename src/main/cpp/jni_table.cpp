// Part of the JNI glue: Table, EnumRows, FieldInfo and FieldDef.
#include "com_esri_filegdbapi_EnumRows.h"
#include "com_esri_filegdbapi_FieldDef.h"
#include "com_esri_filegdbapi_FieldInfo.h"
#include "com_esri_filegdbapi_Table.h"
#include "jni_util.h"

#define TBL(name, ...) JNI(Table, jint, name, ##__VA_ARGS__)
#define T(...) WITH(Table, t, __VA_ARGS__)
TBL(GetDefinition, jobject sb) { T(STR(sb, t.GetDefinition(s))); }
TBL(GetDocumentation, jobject sb) { T(STR(sb, t.GetDocumentation(s))); }
TBL(SetDocumentation, jstring xml) { T(t.SetDocumentation(str(e, xml))); }
TBL(GetFieldInformation, jobject info) { T(FILL(FieldInfo, info, t.GetFieldInformation(n))); }
TBL(GetFields, jobject l) { T(FIELDS(l, t.GetFields(v))); }
TBL(CreateFieldDef, jobject fd) { T(FILL(FieldDef, fd, kOK)); }
TBL(AddField__Ljava_lang_String_2, jstring xml) { T(t.AddField(str(e, xml))); }
TBL(AddField__Lcom_esri_filegdbapi_FieldDef_2, jobject fd) {
  T(call<FieldDef>(e, fd, [&](FieldDef& f) { return t.AddField(f); }));
}
TBL(AlterField, jstring xml) { T(t.AlterField(str(e, xml))); }
TBL(DeleteField, jcharArray name) { T(t.DeleteField(str(e, name))); }
TBL(GetIndexes, jobject l) { T(LIST(l, t.GetIndexes(v))); }
TBL(AddIndex, jstring xml) { T(t.AddIndex(str(e, xml))); }
TBL(DeleteIndex, jcharArray name) { T(t.DeleteIndex(str(e, name))); }
TBL(CreateSubtype, jstring xml) { T(t.CreateSubtype(str(e, xml))); }
TBL(AlterSubtype, jstring xml) { T(t.AlterSubtype(str(e, xml))); }
TBL(DeleteSubtype, jcharArray name) { T(t.DeleteSubtype(str(e, name))); }
TBL(EnableSubtypes, jcharArray field, jstring xml) { T(t.EnableSubtypes(str(e, field), str(e, xml))); }
TBL(GetDefaultSubtypeCode, jobject num) { T(NUM(int, num, t.GetDefaultSubtypeCode(v))); }
TBL(SetDefaultSubtypeCode, jint code) { T(t.SetDefaultSubtypeCode(code)); }
TBL(DisableSubtypes) { T(t.DisableSubtypes()); }
TBL(Search___3C_3CZLcom_esri_filegdbapi_EnumRows_2, jcharArray subfields, jcharArray where, jboolean recycling,
    jobject rows) {
  T(FILL(EnumRows, rows, t.Search(str(e, subfields), str(e, where), recycling, n)));
}
TBL(Search___3C_3CLcom_esri_filegdbapi_Envelope_2ZLcom_esri_filegdbapi_EnumRows_2, jcharArray subfields,
    jcharArray where, jobject env, jboolean recycling, jobject rows) {
  T(call<Envelope>(e, env, [&](Envelope& x) {
    return FILL(EnumRows, rows, t.Search(str(e, subfields), str(e, where), x, recycling, n));
  }));
}
TBL(CreateRowObject, jobject row) { T(FILL(Row, row, t.CreateRowObject(n))); }
TBL(Insert, jobject row) { T(call<Row>(e, row, [&](Row& r) { return t.Insert(r); })); }
TBL(Update, jobject row) { T(call<Row>(e, row, [&](Row& r) { return t.Update(r); })); }
TBL(Delete, jobject row) { T(call<Row>(e, row, [&](Row& r) { return t.Delete(r); })); }
TBL(IsEditable, jobject num) { T(NUM(bool, num, t.IsEditable(v))); }
TBL(GetRowCount, jobject num) { T(NUM(int, num, t.GetRowCount(v))); }
TBL(GetExtent, jobject env) { T(FILL(Envelope, env, t.GetExtent(n))); }
TBL(SetWriteLock) { T(t.SetWriteLock()); }
TBL(FreeWriteLock) { T(t.FreeWriteLock()); }
TBL(LoadOnlyMode, jboolean b) { T(t.LoadOnlyMode(b)); }

JNI(EnumRows, jint, Next, jobject row) { WITH(EnumRows, x, FILL(Row, row, x.Next(n))); }
JNI(EnumRows, void, Close) { if (EnumRows* p = ptr<EnumRows>(e, o)) p->Close(); }
JNI(EnumRows, jint, GetFieldInformation, jobject info) { WITH(EnumRows, x, FILL(FieldInfo, info, x.GetFieldInformation(n))); }
JNI(EnumRows, jint, GetFields, jobject l) { WITH(EnumRows, x, FIELDS(l, x.GetFields(v))); }

#define FI(name, V) JNI(FieldInfo, jint, name, jint i, jobject num) { WITH(FieldInfo, f, NUM(V, num, f.name(i, v))); }
JNI(FieldInfo, jint, GetFieldCount, jobject num) { WITH(FieldInfo, f, NUM(int, num, f.GetFieldCount(v))); }
JNI(FieldInfo, jint, GetFieldName, jint i, jobject sb) { WITH(FieldInfo, f, STR(sb, f.GetFieldName(i, s))); }
FI(GetFieldType, FieldType)
FI(GetFieldLength, int)
FI(GetFieldIsNullable, bool)

#define FD(name, V) JNI(FieldDef, jint, name, jobject num) { WITH(FieldDef, f, NUM(V, num, f.name(v))); }
JNI(FieldDef, jint, GetName, jobject sb) { WITH(FieldDef, f, STR(sb, f.GetName(s))); }
JNI(FieldDef, jint, GetAlias, jobject sb) { WITH(FieldDef, f, STR(sb, f.GetAlias(s))); }
FD(GetType, FieldType)
FD(GetLength, int)
FD(GetIsNullable, bool)
