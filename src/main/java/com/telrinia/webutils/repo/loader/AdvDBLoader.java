package com.telrinia.webutils.repo.loader;

import com.telrinia.webutils.repo.AdvDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.SAXException;

/**
 * Static entry points that pick a parser by the XSD version named in the file, then load or
 * validate it.
 */
public class AdvDBLoader {

	private static final Logger log = Logger.getLogger(AdvDBLoader.class);
	
	public static void loadData(File adInfoFile, String imgHostUrl, String tcmUploadTagPattern, AdvDB.Type type) throws AdvDBLoaderException {
		log.info("Now loading  :" + adInfoFile.getAbsolutePath());
		AdvXMLParser parserImpl =  getParserImpl(adInfoFile);
		try {
			parserImpl.setImgHostUrl(imgHostUrl);
			parserImpl.setTcmUploadTagPattern(tcmUploadTagPattern);
			// A null type or ANY runs a full parse. Any other type parses only that type.
			if (type == null || type == AdvDB.Type.ANY) {
				parserImpl.parse(adInfoFile.getAbsolutePath());
			} else {
				parserImpl.parseByType(adInfoFile.getAbsolutePath(), type);
			}
		} catch (AdvDBLoaderException e) {
			throw new AdvDBLoaderException("ad info load failed", e);
		}
	}
	
	public static void loadData(File adInfoFile, String imgHostUrl, String tcmUploadTagPattern, List<AdvDB.Type> typeList) throws AdvDBLoaderException {
		log.info("Now loading  :" + adInfoFile.getAbsolutePath());
		AdvXMLParser parserImpl =  getParserImpl(adInfoFile);
		try {
			parserImpl.setImgHostUrl(imgHostUrl);
			parserImpl.setTcmUploadTagPattern(tcmUploadTagPattern);
			// ANY anywhere in the list wins over the other types. A null or empty list is only
			// logged, nothing is loaded and no exception is thrown.
			if (typeList != null && typeList.contains(AdvDB.Type.ANY)) {
				parserImpl.parse(adInfoFile.getAbsolutePath());
			} else if (typeList != null && typeList.size() > 0) {
				parserImpl.parseByType(adInfoFile.getAbsolutePath(), typeList);
			} else {
				log.error("List of AdvDB.Type is empty or null");
			}
		} catch (AdvDBLoaderException e) {
			throw new AdvDBLoaderException("ad info load failed", e);
		}
	}
	
	public static void validateXML(File adInfoFile) throws AdvDBLoaderException {
		log.info("Now validating  :" + adInfoFile.getAbsolutePath());
		AdvXMLParser parserImpl =  getParserImpl(adInfoFile);
		try {
			parserImpl.validate(adInfoFile.getAbsolutePath());
		} catch (AdvDBLoaderException e) {
			throw new AdvDBLoaderException("ad info xml validation failed", e);
		}
	}
	
	/**
	 * Stops the parser from reading external entities or an external DTD, so a document loads no
	 * other file.
	 */
	static void disableExternalEntities(SAXParser parser) throws SAXException {
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	/**
	 * Failures here are thrown before the try in loadData, so they are not wrapped with "ad info
	 * load failed".
	 */
	private static AdvXMLParser getParserImpl(File xmlFile) throws AdvDBLoaderException {
		AdvXMLParser defImpl = null;
		String version = ""; 
		//Calling the function that will return the name of the xsd. The xml which have versions associated with them are of of
		// ads_v1 that needs to have a suffix as 1 (ads_v1.xml) 
		//If the function get null value, then it returns with initiated init version value
		String campaign_xsd = getXSDFile(xmlFile);
		if(campaign_xsd.contains("_")){
		 //Extracting the version(a string with format as .. _(version number) ), from the last underscore to the dot after it
		 int start = campaign_xsd.lastIndexOf("_")+1;
		 int end = campaign_xsd.indexOf(".", start);
		 version = campaign_xsd.substring(start, end < 0 ? campaign_xsd.length() : end);
		}else {
			version = "";
		}
		//Building the class name of the parser for the version.
		String versionParserClass = "com.telrinia.webutils.repo.loader.AdvXMLParserV";
		// Files naming no versioned XSD fall back to AdvXMLParserV1.
		if (version == null || version.equals("")) {
			versionParserClass += "1";
		} else {
			versionParserClass += version;
		}
		try {
			// The class must implement AdvXMLParser and have a public no-arg constructor. Any
			// failure, including a missing class, becomes AdvDBLoaderException.
			Class parserClass = Class.forName(versionParserClass);
			defImpl = (AdvXMLParser)parserClass.newInstance();
		} catch (Throwable e) {
			throw new AdvDBLoaderException(e);
		}
		return defImpl;
	}	
	/**
	 * Returns "" when the file ends before a line containing ".xsd". Otherwise returns the
	 * matching token cut just after ".xsd".
	 */
	private static String getXSDFile( File adsXmlFile) throws AdvDBLoaderException {

		String ads_xsd=null;

		try (BufferedReader br = new BufferedReader(new FileReader(adsXmlFile))) {
			String line=null;
			int cnt=0;
			// the xsd reference is looked for in the first five lines only
			while (cnt<5 && (line = br.readLine()) != null) {

				cnt++;
				if(line.contains(".xsd")){
					break;
				}
			}
			// line is null only if the file ended. With five or more lines and no match, the fifth
			// line is tokenized.
			if (line==null) {
				return "";
			}

			StringTokenizer tokenizer = new StringTokenizer(line, " ");

			// take the first token that references an xsd
			while(tokenizer.hasMoreTokens()){
				ads_xsd = tokenizer.nextToken();
				if(ads_xsd.contains(".xsd")){
					break;
				}
			}
			if (ads_xsd == null) {
				return "";
			}
			if (!ads_xsd.contains(".xsd")) {
				return ads_xsd;
			}

			ads_xsd = ads_xsd.substring(0, ads_xsd.indexOf(".xsd")+".xsd".length());
			return ads_xsd;
		} catch (FileNotFoundException e) {
			throw new AdvDBLoaderException("Error reading ads xml file");
		} catch (IOException e) {
			throw new AdvDBLoaderException("Error reading ads xml file");
		}


	}	
}
