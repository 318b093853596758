// Part of the FileGDBAPI stand-in: spatial references, looked up in PROJ's database.
#include "FileGDBAPI.h"

#include <proj.h>

#include <cstdlib>
#include <initializer_list>
#include <utility>

namespace FileGDBAPI {
namespace {

PJ_CONTEXT* Context() {
  static PJ_CONTEXT* context = [] {
    PJ_CONTEXT* c = proj_context_create();
    proj_log_level(c, PJ_LOG_NONE);
    return c;
  }();
  return context;
}

// Fills info from a CRS; false, with info untouched, where it has no code or no ESRI WKT.
bool Fill(PJ* crs, SpatialReferenceInfo& info) {
  const char* auth = proj_get_id_auth_name(crs, 0);
  const char* code = proj_get_id_code(crs, 0);
  const char* wkt = proj_as_wkt(Context(), crs, PJ_WKT1_ESRI, nullptr);
  if (!auth || !code || !wkt) return false;
  std::string text = wkt;
  size_t open = text.find('"'), close = text.find('"', open + 1);
  info.authName = auth;
  info.authSRID = std::atoi(code);
  info.srText = text;
  info.srName = close == std::string::npos ? "" : text.substr(open + 1, close - open - 1);
  return true;
}

} // namespace

namespace SpatialReferences {

fgdbError FindSpatialReferenceBySRID(int srid, SpatialReferenceInfo& info) {
  std::string code = std::to_string(srid);
  for (const char* auth : {"EPSG", "ESRI"}) {
    PJ* crs = proj_create_from_database(Context(), auth, code.c_str(), PJ_CATEGORY_CRS, false, nullptr);
    bool found = crs && Fill(crs, info);
    proj_destroy(crs);
    if (found) return kOK;
  }
  return Fail(kNotFound, "no spatial reference with SRID " + code);
}

// Of the CRSs that carry the name, as their own or as an alias, takes the one whose own name it is,
// then one that isn't deprecated, then an EPSG one.
fgdbError FindSpatialReferenceByName(const std::string& name, SpatialReferenceInfo& info) {
  PJ_TYPE type = PJ_TYPE_CRS;
  PJ* best = nullptr;
  int bestScore = -1;
  for (const char* auth : {"EPSG", "ESRI"}) {
    PJ_OBJ_LIST* list = proj_create_from_name(Context(), auth, name.c_str(), &type, 1, false, 0, nullptr);
    for (int i = 0, n = list ? proj_list_get_count(list) : 0; i < n; i++) {
      PJ* crs = proj_list_get(Context(), list, i);
      const char* own = proj_get_name(crs);
      int score = (own && name == own) * 4 + !proj_is_deprecated(crs) * 2 + (auth[1] == 'P');
      if (score > bestScore) std::swap(best, crs), bestScore = score;
      proj_destroy(crs);
    }
    proj_list_destroy(list);
  }
  bool found = best && Fill(best, info);
  proj_destroy(best);
  return found ? kOK : Fail(kNotFound, "no spatial reference named " + name);
}

} // namespace SpatialReferences
} // namespace FileGDBAPI
