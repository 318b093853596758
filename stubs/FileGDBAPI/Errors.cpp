// Part of the FileGDBAPI stand-in: the error codes' texts and the failures recorded with them.
#include "FileGDBAPI.h"

#include <map>

namespace FileGDBAPI {

namespace {
// Indexed by kEndOfRows - code.
const char* const kTexts[] = {
  "No more rows", "Success", "The object is closed, disposed or was never filled",
  "An argument is empty, out of range or of the wrong kind",
  "No dataset, domain, field, index or subtype of that name",
  "The geodatabase, dataset or domain already exists",
  "The folder is missing or holds no geodatabase of this library", "SQLite refused the statement",
  "The XML is malformed or lacks an element that is needed",
  "The value's type does not match the field's type",
  "A file or folder could not be made, read or removed", "The geodatabase can't be written",
  "The field holds no value", "The shape buffer lacks the part asked for, or is too short"};

std::map<fgdbError, std::string> details;
}

fgdbError Fail(fgdbError code, const std::string& detail) {
  details[code] = detail;
  return code;
}

bool GetErrorDescription(fgdbError code, std::string& description) {
  if (code > kEndOfRows || code < kGeometryError) return false;
  description = kTexts[kEndOfRows - code];
  auto found = details.find(code);
  if (found != details.end() && !found->second.empty()) description += ": " + found->second;
  return true;
}

void ClearErrors() { details.clear(); }

} // namespace FileGDBAPI
