/*
 * Contract for versioned ad XML parsers; the loader picks one by the version in the file's xsd
 * name, calls both setters, then calls parse, parseByType or validate.
 */
package com.telrinia.webutils.repo.loader;

import com.telrinia.webutils.repo.AdvDB;

import java.util.List;

public interface AdvXMLParser {

  void parse(String str) throws AdvDBLoaderException;

  void validate(String str) throws AdvDBLoaderException;

  @Deprecated
  void parseByType(String str, AdvDB.Type type) throws AdvDBLoaderException;

  void parseByType(String str, List<AdvDB.Type> typeList) throws AdvDBLoaderException;

  void setTcmUploadTagPattern(String imgTagPattern);

  void setImgHostUrl(String imgHostUrl);
}
