package com.telrinia.webutils.repo.loader;

import com.telrinia.webutils.repo.AdvDB;
import com.telrinia.webutils.repo.AdvDB.Type;
import com.telrinia.webutils.repo.AdvInfoCache;
import com.telrinia.webutils.repo.domain.AdType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is the parser for version v2 xml files. The xml files should conform to the schema xsd files.
 */
public class AdvXMLParserV2 extends DefaultHandler implements AdvXMLParser {
	/**
	 * One parser per instance. It is handed to each AdvNodeHandler, and startElement swaps its
	 * content handler, so events after an ad start go to that handler until something sets the
	 * content handler again.
	 */
	SAXParser parser = new SAXParser();
	/**
	 * This element path is shared with each AdvNodeHandler, and "ad" is pushed on it just before
	 * handing over.
	 */
	Stack path = new Stack();
	/**
	 * Shared with each AdvNodeHandler and returned by parse(InputStream). It is never cleared, so
	 * repeated parses on one instance add to the same map.
	 */
	Map params = new HashMap();
	//The file currently being processed
	File xmlFile = null;
	//The schema file to be used for validation
	File schemaFile = null;
	//Hard coding the schema file location for now
	String schemaFilePath = "/opt/Tumri/ics/current/tomcat5/conf";
	//The type to process - set by parseByType, reset by a full parse
	AdvDB.Type currType = null;	
	//Our logger	
	private static final Logger log = Logger.getLogger(AdvXMLParserV2.class);
	//Advertiser Ids to keep a list of things to be included for deletion
	private List<Integer> advIncList = new ArrayList<Integer>();
	//The schema to be used
	private static final String XSD_FILE_NAME = "ads_2.xsd";
	
	//The image host url
	private String imgHostUrl = null;
	
	//The tcm upload tag url fragment
	private String tcmUploadTagPattern = null;
	
	//The list of adv names which should not be deleted from the db
	private Set<String> advNameIncList = new HashSet<String>();
	//The list of banner ids which should not be deleted from the db
	private Set<String> biIncList = new HashSet<String>();
	//The list of pixel ids which should not be deleted from the db
	private Set<Integer> piIncList = new HashSet<Integer>();
	//The list of tag ids which should not be deleted from the db
	private Set<Integer> tiIncList = new HashSet<Integer>();
	//The list of placement ids which should not be deleted from the db
	private Set<String> plIncList = new HashSet<String>();

	/* (non-Javadoc)
	 * @see com.telrinia.webutils.repo.loader.AdvXMLParser#parse()
	 */
	public void parse(String xmlFileStr) throws AdvDBLoaderException {
		// parse() opens its stream from this field, so the field must be set first.
		xmlFile = new File(xmlFileStr);
		// A full parse: no type of an earlier parseByType applies.
		currType = null;
		parse();
	}

	/**
	 * Common method invoked by others to perform the parse operation
	 * @throws AdvDBLoaderException
	 */
	private void parse() throws AdvDBLoaderException {
		// The stream is closed whether parsing finishes or fails. Any Throwable, including a
		// SAXException from a bad attribute, reaches callers as AdvDBLoaderException.
		try (FileInputStream fis = new FileInputStream(xmlFile)) {
			parse(fis);
		} catch (Throwable t) {
			throw new AdvDBLoaderException(t);
		}
	}

	/* (non-Javadoc)
	 * @see com.telrinia.webutils.repo.loader.AdvXMLParser#validate()
	 */
	public void validate(String xmlFileStr) throws AdvDBLoaderException {
		try {
			xmlFile = new File(xmlFileStr);
			// The schema is ads_2.xsd inside schemaFilePath, joined with the platform separator.
			schemaFile = new File(schemaFilePath + File.separator + XSD_FILE_NAME);
			if (schemaFile.exists()) {
				// created a SchemaFactory that can parse schema for W3C XML Schemas
				SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
				// load a WXS schema, represented by a Schema instance
				Schema schema = sf.newSchema(schemaFile);
				// create a Validator instance, which can be used to validate an instance
				// document
				Validator validator = schema.newValidator();
				// validate the xml file
				// External entities and DTDs are not resolved here either, as in parse
				SAXParser reader = new SAXParser();
				AdvDBLoader.disableExternalEntities(reader);
				validator.validate(new SAXSource(reader, new InputSource(xmlFile.toURI().toString())));
			} else {
				// A missing schema only logs a warning and validate returns normally, so callers
				// cannot tell a skipped validation from a passed one.
				log.warn("Schema file not located - validation skipped :" + schemaFile.getAbsolutePath());
			}			
		} catch (Throwable t) {
			throw new AdvDBLoaderException(t);
		}
	}	

	/* (non-Javadoc)
	 * @see com.telrinia.webutils.repo.loader.AdvXMLParser#parseByType()
	 */
	public void parseByType(String xmlFileStr, Type type) throws AdvDBLoaderException {
		xmlFile = new File(xmlFileStr);
		currType = type; 
		parse();
	}

	/* (non-Javadoc)
	 * @see com.telrinia.webutils.repo.loader.AdvXMLParser#parseByType(java.util.List)
	 */
	public void parseByType(String xmlFileStr, List<Type> typeList)	throws AdvDBLoaderException {
		// Every type list is rejected in this version, including an empty one.
		throw new AdvDBLoaderException("Not Supported in version V2");
	}	


	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
		log.info("Starting processing the document");
		// The keep sets hold the keys of this document only.
		advNameIncList.clear();
		biIncList.clear();
		piIncList.clear();
		tiIncList.clear();
		plIncList.clear();
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
		//Delete old entries from DB if required
		deleteOldBannerEntries();
		deleteOldPixelEntries();
		deleteOldPlacementEntries();
		deleteOldTagEntries();		
		deleteOldAdvNameEntries();
		log.info("Finished processing the document");
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Only ad-ty and ad are acted on; every other element is ignored while this class is the
		// content handler.
		if (qName.equals("ad-ty")) {
			Integer adTypeId = null;
			Integer adHeight = null, adWidth = null;
			try {
				// Integer.parseInt throws NumberFormatException for a missing attribute (null) as
				// well as for text like "12px". Signed values such as "-1" pass.
				adTypeId = Integer.parseInt(attributes.getValue("id"));
			} catch (NumberFormatException e1) {
				// The SAXException ends the whole parse, not just this node, and no later element
				// is read.
				throw new SAXException("Invalid Id for the ad type - skipping ad type node");
			}
			try {
				adHeight = Integer.parseInt(attributes.getValue("ht"));
			} catch (NumberFormatException e1) {
				throw new SAXException("Invalid ht for the ad type - skipping ad type node");
			}
			try {
				adWidth = Integer.parseInt(attributes.getValue("wd"));
			} catch (NumberFormatException e1) {
				throw new SAXException("Invalid wd for the ad type - skipping ad type node");
			}
			String adTypeStr = attributes.getValue("name");
			// This AdType is built only for the log line below.
			AdType at = new AdType(adTypeStr, adTypeId, adHeight, adWidth);
			log.info("Now processing ad type id : " + at.toString());
		} else if (qName.equals("ad")) {
			Integer advId = null;
			try {
				// A missing or non-numeric id aborts the parse before anything for this ad is
				// recorded.
				advId = Integer.parseInt(attributes.getValue("id"));
			} catch (NumberFormatException e) {
				throw new SAXException("Invalid Id for the adpod - skipping adpod node");
			}
			// A missing name gives null, which is passed on to the index and the keep set
			// unchanged.
			String advName = attributes.getValue("name");
			advIncList.add(advId);
			log.info("Now processing advertiser id : " + advId);
			// The name goes into ADVNAME_INFO and advNameIncList before handing over, so it is in
			// the keep set even if the handler records nothing else.
			addToIndex(advName, advId);
			// The keep sets, path, params and parser are the same instances this class holds, so
			// anything the handler adds to them is what endDocument works from.
			DefaultHandler handler = new AdvNodeHandler(advId, advName, currType, imgHostUrl, tcmUploadTagPattern, biIncList, piIncList, tiIncList, plIncList, path, params, attributes, parser, this);
			// Pushed before the switch so the handler starts with "ad" already on the path.
			path.push("ad");
			parser.setContentHandler(handler);
		}		
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
	}    

	/**
	 * Parses the given stream with this handler and returns the collected params
	 */
	public Map parse(InputStream is) throws SAXException, IOException {
		// Reset to this on every call, because an earlier parse may have left an AdvNodeHandler
		// installed.
		parser.setContentHandler(this);
		//Do not resolve external entities or DTDs referenced by the document
		AdvDBLoader.disableExternalEntities(parser);
		parser.parse(new InputSource(is));
		// The same map on every call, still holding results of earlier parses on this instance.
		return params;
	}
	
	/**
	 * @return the imgHostUrl
	 */
	public String getImgHostUrl() {
		return imgHostUrl;
	}

	/**
	 * @param imgHostUrl the imgHostUrl to set
	 */
	public void setImgHostUrl(String imgHostUrl) {
		this.imgHostUrl = imgHostUrl;
	}

	/**
	 * @return the tcmUploadTagPattern
	 */
	public String getTcmUploadTagPattern() {
		return tcmUploadTagPattern;
	}

	/**
	 * @param tcmUploadTagPattern the tcmUploadTagPattern to set
	 */
	public void setTcmUploadTagPattern(String tcmUploadTagPattern) {
		this.tcmUploadTagPattern = tcmUploadTagPattern;
	}	
	
	/**
	 * Utility to add into the ADVNAME_INFO index
	 * @param advName
	 * @param advId
	 */
	private void addToIndex(String advName, Integer advId) {
		//First get the ADVNAME_INFO index
		AdvInfoCache idx = AdvDB.getInstance().getIndex(Type.ADVNAME_INFO);
		// addValue runs once per ad, so a repeated name is added each time while the set holds it
		// once.
		idx.addValue(advName, advId);
		//Also add value to the advNameIncLIst
		advNameIncList.add(advName);
	}
	
	/**
	 * Utility to delete old entries from the advname index
	 */
	private void deleteOldAdvNameEntries() {
		if (!advNameIncList.isEmpty()) {
			AdvInfoCache index = AdvDB.getInstance().getIndex(Type.ADVNAME_INFO);
			index.deleteOldValues(advNameIncList);
		}
	}
	
	/*
	 * Utility to delete old entries (based on banner id) from the banner index
	 */
	private void deleteOldBannerEntries() {
		// Skipped when the set is empty, so a document that yields no banners leaves the banner
		// index alone. The other four deletes follow the same rule.
		if (!biIncList.isEmpty()) {
			AdvInfoCache index = AdvDB.getInstance().getIndex(Type.BANNER_INFO);
			index.deleteOldValues(biIncList);
		}
	}

	/*
	 * Utility to delete old entries (based on tag id) from the tag index
	 */
	private void deleteOldTagEntries() {
		if (!tiIncList.isEmpty()) {
			AdvInfoCache index = AdvDB.getInstance().getIndex(Type.TAG_INFO);
			index.deleteOldValues(tiIncList);
		}		
	}

	/*
	 * Utility to delete old entries (based on pixel id) from the pixel index
	 */
	private void deleteOldPixelEntries() {
		if (!piIncList.isEmpty()) {
			AdvInfoCache index = AdvDB.getInstance().getIndex(Type.PIXEL_INFO);
			index.deleteOldValues(piIncList);
		}				
	}

	/*
	 * Utility to delete old entries (based on placement id) from the placement index
	 */
	private void deleteOldPlacementEntries() {
		if (!plIncList.isEmpty()) {
			AdvInfoCache index = AdvDB.getInstance().getIndex(Type.PLACEMENT_INFO);
			index.deleteOldValues(plIncList);
		}						
	}
}
