// Part of the FileGDBAPI stand-in: creating, opening, closing and deleting geodatabases.
#include "internal.h"

#include <cstdlib>
#include <filesystem>

namespace fs = std::filesystem;

namespace FileGDBAPI {

namespace {
const int kApplicationId = 0x46474442; // "FGDB": marks a database that this library made

const char* const kSchema =
  "PRAGMA application_id = 1179075650;"
  "CREATE TABLE GDB_Items(id INTEGER PRIMARY KEY, path TEXT NOT NULL UNIQUE COLLATE NOCASE,"
  " name TEXT NOT NULL UNIQUE COLLATE NOCASE, type TEXT NOT NULL, definition TEXT,"
  " documentation TEXT);"
  "CREATE TABLE GDB_Relationships(origin INTEGER NOT NULL, destination NOT NULL, type TEXT NOT NULL);"
  "CREATE TABLE GDB_Domains(name TEXT PRIMARY KEY COLLATE NOCASE, definition TEXT);";

// Opens <path>/gdb.sqlite, or makes it with the catalog schema, and checks that this library made it.
fgdbError Connect(const std::string& path, bool create, std::shared_ptr<Store>& store) {
  std::error_code error;
  if (!fs::is_directory(path, error)) return Fail(kNotGeodatabase, path + " is no folder");
  auto opened = std::make_shared<Store>();
  opened->folder = path;
  std::string file = (fs::path(path) / "gdb.sqlite").string();
  int flags = SQLITE_OPEN_READWRITE | (create ? SQLITE_OPEN_CREATE : 0);
  if (sqlite3_open_v2(file.c_str(), &opened->db, flags, nullptr) != SQLITE_OK)
    return Fail(create ? kIOError : kNotGeodatabase, file + ": " + sqlite3_errmsg(opened->db));
  if (create) {
    fgdbError code = Exec(*opened, kSchema);
    if (code) return code;
  }
  int id = 0;
  sqlite3_exec(opened->db, "PRAGMA application_id", [](void* id, int, char** values, char**) {
    *static_cast<int*>(id) = values[0] ? std::atoi(values[0]) : 0;
    return 0;
  }, &id, nullptr);
  if (id != kApplicationId) return Fail(kNotGeodatabase, path + " holds no geodatabase of this library");
  store = opened;
  return kOK;
}
}

Geodatabase::Geodatabase() = default;
Geodatabase::~Geodatabase() = default;

fgdbError CreateGeodatabase(const std::string& path, Geodatabase& geodatabase) {
  std::error_code error;
  if (fs::exists(path, error)) return Fail(kExists, path + " exists already");
  if (!fs::create_directory(path, error)) return Fail(kIOError, path + ": " + error.message());
  fgdbError code = Connect(path, true, geodatabase.store);
  if (code) fs::remove_all(path, error);
  return code;
}

fgdbError OpenGeodatabase(const std::string& path, Geodatabase& geodatabase) {
  return Connect(path, false, geodatabase.store);
}

fgdbError CloseGeodatabase(Geodatabase& geodatabase) {
  if (!geodatabase.store) return Fail(kInvalidHandle, "the geodatabase is closed");
  geodatabase.store.reset();
  return kOK;
}

fgdbError DeleteGeodatabase(const std::string& path) {
  std::shared_ptr<Store> store;
  fgdbError code = Connect(path, false, store);
  if (code) return code;
  store.reset();
  std::error_code error;
  fs::remove_all(path, error);
  return error ? Fail(kIOError, path + ": " + error.message()) : kOK;
}

} // namespace FileGDBAPI
