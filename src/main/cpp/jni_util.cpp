// Part of the JNI glue: UTF-16/UTF-8 conversion and access to the binding's Java objects.
#include "jni_util.h"

static std::string utf8(const jchar* c, size_t n) {
  std::string s;
  for (size_t i = 0; i < n; i++) {
    uint32_t u = c[i];
    if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
      u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
    int len = u < 0x80 ? 1 : u < 0x800 ? 2 : u < 0x10000 ? 3 : 4;
    if (len == 1) s += char(u);
    else s += char(((0xFF00 >> len) & 0xFF) | u >> 6 * (len - 1));
    for (int k = len - 2; k >= 0; k--) s += char(0x80 | (u >> 6 * k & 0x3F));
  }
  return s;
}

std::vector<jchar> utf16(const std::string& s) {
  std::vector<jchar> w;
  for (size_t i = 0; i < s.size();) {
    unsigned char c = s[i++];
    int extra = c < 0x80 ? 0 : c < 0xE0 ? 1 : c < 0xF0 ? 2 : 3;
    uint32_t u = c & (0x7F >> extra);
    while (extra-- > 0 && i < s.size()) u = u << 6 | (s[i++] & 0x3F);
    if (u >= 0x10000) {
      w.push_back(jchar(0xD800 + ((u - 0x10000) >> 10)));
      w.push_back(jchar(0xDC00 + (u & 0x3FF)));
    } else w.push_back(jchar(u));
  }
  return w;
}

std::string str(JNIEnv* e, jcharArray a) {
  if (!a) return std::string();
  std::vector<jchar> c(e->GetArrayLength(a));
  e->GetCharArrayRegion(a, 0, (jsize)c.size(), c.data());
  return utf8(c.data(), c.size());
}

std::string str(JNIEnv* e, jstring j) {
  if (!j) return std::string();
  const jchar* c = e->GetStringChars(j, nullptr);
  std::string s = utf8(c, e->GetStringLength(j));
  e->ReleaseStringChars(j, c);
  return s;
}

jstring jstr(JNIEnv* e, const std::string& s) {
  std::vector<jchar> w = utf16(s);
  return e->NewString(w.data(), (jsize)w.size());
}

static jclass objectClass(JNIEnv* e) {
  static jclass c = (jclass)e->NewGlobalRef(e->FindClass("com/esri/filegdbapi/FileGDBObject"));
  return c;
}

jlong handle(JNIEnv* e, jobject o) {
  static jfieldID f = e->GetFieldID(objectClass(e), "handle", "J");
  return e->GetLongField(o, f);
}

void setHandle(JNIEnv* e, jobject o, const void* p) {
  static jmethodID m = e->GetMethodID(objectClass(e), "setHandle", "(J)V");
  e->CallVoidMethod(o, m, (jlong)p);
}

void append(JNIEnv* e, jobject sb, const std::string& s) {
  static jmethodID m = e->GetMethodID(e->FindClass("java/lang/StringBuilder"), "append",
                                      "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
  jstring j = jstr(e, s);
  e->DeleteLocalRef(e->CallObjectMethod(sb, m, j));
  e->DeleteLocalRef(j);
}

void add(JNIEnv* e, jobject list, jobject item) {
  static jmethodID m = e->GetMethodID(e->FindClass("java/util/List"), "add", "(Ljava/lang/Object;)Z");
  e->CallBooleanMethod(list, m, item);
}

void setNum(JNIEnv* e, jobject num, double v) {
  static jfieldID f = e->GetFieldID(e->FindClass("com/esri/filegdb/Num"), "value", "D");
  e->SetDoubleField(num, f, v);
}

void addFields(JNIEnv* e, jobject parent, jobject list, const std::vector<FieldDef>& fields) {
  static jclass c = (jclass)e->NewGlobalRef(e->FindClass("com/esri/filegdbapi/FieldDef"));
  static jmethodID ctor = e->GetMethodID(c, "<init>", "(Lcom/esri/filegdbapi/FileGDBObject;)V");
  for (const FieldDef& f : fields) {
    jobject j = e->NewObject(c, ctor, parent);
    setHandle(e, j, new FieldDef(f));
    add(e, list, j);
    e->DeleteLocalRef(j);
  }
}
