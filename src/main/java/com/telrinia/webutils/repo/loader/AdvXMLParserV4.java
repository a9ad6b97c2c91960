/*
 * Loads an advertiser XML document into the AdvDB indexes by streaming it through one Xerces SAX
 * parser whose content handler is swapped as the parse moves into nested elements. This class
 * handles the root level. It builds AdType objects from "ad-ty" elements. On each "ad" element it
 * records the advertiser name and hands the parser to an AdvNodeHandler, which gets the shared key
 * sets, container pixel holders, path stack and parser. The child handlers below take the parser
 * and push onto the path stack when they go down a level, and pop and return the parser to their
 * parent when their element closes. At document start the key sets are emptied and the container
 * pixel holders are recreated. At document end each non-empty key set goes to its index's
 * deleteOldValues, and the container pixel data goes to ContainerPixelManager. Schema validation
 * is a separate call.
 */
package com.telrinia.webutils.repo.loader;

import com.telrinia.utils.dictionary.Dictionary;
import com.telrinia.utils.dictionary.IDictionary;
import com.telrinia.webutils.containerpixel.pixels.ContainerPixelIdentifier;
import com.telrinia.webutils.containerpixel.pixels.ContainerPixelInterface;
import com.telrinia.webutils.containerpixel.pixels.ContainerPixelManager;
import com.telrinia.webutils.containerpixel.utils.PixelUtils;
import com.telrinia.webutils.repo.AdvDB;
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

import javax.xml.XMLConstants;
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

public class AdvXMLParserV4 extends DefaultHandler implements AdvXMLParser {
 
	/**
	 * One parser is reused by every parse call and shared with all child handlers, which change
	 * its content handler as elements open and close.
	 */
	SAXParser parser = new SAXParser();
	
	/**
	 * Stack of element names shared with every child handler: "ad" is pushed here when control
	 * moves down, and the handlers below pop their own entry when they hand control back.
	 */
	Stack path = new Stack();
	Map params = new HashMap();
	File xmlFile = null;
	File schemaFile = null;
	/**
	 * Directory where validate looks for the schema file named by XSD_FILE_NAME.
	 */
	String schemaFilePath = "/opt/Tumri/ics/current/tomcat5/conf";
	AdvDB.Type currType = null;
	/**
	 * Null for a full parse, or the list given to parseByType; it is passed unchanged to every
	 * AdvNodeHandler created during the parse.
	 */
	List<AdvDB.Type> currTypeList = null;
	private static final Logger log = Logger.getLogger(AdvXMLParserV4.class);
	private List<Integer> advIncList = new ArrayList<Integer>();
	private static final String XSD_FILE_NAME = "ads_4.xsd";

	private String imgHostUrl = null;
	private String tcmUploadTagPattern = null;

	/**
	 * Keys added to each index during this load. They are cleared at document start, the child
	 * handlers fill them, and at document end they are passed to deleteOldValues.
	 */
	private Set<String> advNameIncList = new HashSet<String>();
	/**
	 * Banner keys in the form built by BINodeHandler, for example "AB1-42-LEADERBOARD".
	 */
	private Set<String> biIncList = new HashSet<String>();
	/**
	 * Pixel ids added by PINodeHandler as each "pxl" element closes.
	 */
	private Set<Integer> piIncList = new HashSet<Integer>();
	private Set<Integer> tiIncList = new HashSet<Integer>();
	private Set<String> plIncList = new HashSet<String>();
	
	
	/**
	 * Recreated rather than cleared at each document start, so a new parse fills fresh objects
	 * instead of the ones already handed to ContainerPixelManager.
	 */
	private Map<ContainerPixelIdentifier, ContainerPixelInterface> containerPixelMap = null;
	private IDictionary<String> containerPixelDictionary = null;

	
	public void parse(String xmlFileStr) throws AdvDBLoaderException {
		xmlFile = new File(xmlFileStr);
		// A full parse: no type list of an earlier parseByType applies.
		currTypeList = null;
		parse();
	}

	/**
	 * The try-with-resources closes the file stream whether the parse succeeds or not. Any
	 * Throwable is rethrown wrapped in AdvDBLoaderException, whether it is an I/O error, a
	 * SAXException raised by a handler or a runtime error.
	 */
	private void parse() throws AdvDBLoaderException {
		try (FileInputStream fis = new FileInputStream(xmlFile)) {
			parse(fis);
		} catch (Throwable t) {
			throw new AdvDBLoaderException(t);
		}
	}

	
	/**
	 * Checks the file against schemaFilePath/ads_4.xsd with the JDK validation API; when that
	 * schema file does not exist, it logs a warning and returns without validating.
	 */
	public void validate(String xmlFileStr) throws AdvDBLoaderException {
		try {
			xmlFile = new File(xmlFileStr);
			schemaFile = new File(schemaFilePath + File.separator + XSD_FILE_NAME);
			if (schemaFile.exists()) {
		    	SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		    	Schema schema = sf.newSchema(schemaFile);
		    	Validator validator = schema.newValidator();
		    	// External entities and DTDs are not resolved here either, as in parse
		    	SAXParser reader = new SAXParser();
		    	AdvDBLoader.disableExternalEntities(reader);
		    	validator.validate(new SAXSource(reader, new InputSource(xmlFile.toURI().toString())));
			} else {
				log.warn("Schema file not located - validation skipped :" + schemaFile.getAbsolutePath());
			}
		}catch (Throwable t) {
			throw new AdvDBLoaderException(t);
		}
	}
	/**
	 * Single-type loading is rejected outright; only the list overload restricts a load by type.
	 */
	public void parseByType(String xmlFileStr,AdvDB.Type type) throws AdvDBLoaderException {
		throw new AdvDBLoaderException("Operation not supported in V4");
	}

	/**
	 * Same parse as parse(String), except that typeList is kept in currTypeList for the
	 * AdvNodeHandlers; the list is not checked here.
	 */
	public void parseByType(String xmlFileStr, List<AdvDB.Type> typeList) throws AdvDBLoaderException {
		xmlFile = new File(xmlFileStr);
		currTypeList = typeList;
		parse();
	}

    /**
     * Reached at the start of each parse because parse(InputStream) installs this class as the
     * content handler before parsing.
     */
    public void startDocument() throws SAXException {
    	log.info("Starting processing the document");
    	containerPixelMap = new HashMap<ContainerPixelIdentifier, ContainerPixelInterface>();
    	containerPixelDictionary = new Dictionary<String>();
    	// The keep sets hold the keys of this document only.
    	advNameIncList.clear();
    	biIncList.clear();
    	piIncList.clear();
    	tiIncList.clear();
    	plIncList.clear();
    }


    /**
     * The index deletes run before the container pixel data is published. Each delete helper does
     * nothing when its key set is empty, so a document with no pixel elements, for example, leaves
     * the pixel index unchanged at this step.
     */
    public void endDocument() throws SAXException {
    	// Delete old entries.
    	deleteOldBannerEntries();
    	deleteOldPixelEntries();
    	deleteOldPlacementEntries();
    	deleteOldTagEntries();
    	deleteOldAdvNameEntries();
        if (log.isDebugEnabled()) {
        	PixelUtils.printContainerPixelMap(containerPixelMap);
        }
        // Now set the container pixel data to the manager
        ContainerPixelManager.getInstance().setContainerPixelData(containerPixelMap, containerPixelDictionary);
        log.info("Finished processing the document");
    }
    
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Ad type element: id, ht and wd must each parse as integers. A missing attribute fails
		// too, because Integer.parseInt(null) throws NumberFormatException, and the SAXException
		// thrown in its place propagates out of the parse.
		if (qName.equals("ad-ty")) {
			Integer adTypeId = null;
			Integer adHeight = null;
			Integer adWidth = null;
			try {
				adTypeId = Integer.parseInt(attributes.getValue("id"));
			} catch (NumberFormatException e) {
				throw new SAXException("Invalid Id for the ad type - skipping ad type node");
			}
			try {
				adHeight = Integer.parseInt(attributes.getValue("ht"));
			} catch (NumberFormatException e) {
				throw new SAXException("Invalid ht for the ad type - skipping ad type node");
			}
			try {
				adWidth = Integer.parseInt(attributes.getValue("wd"));
			} catch (NumberFormatException e) {
				throw new SAXException("Invalid wd for the ad type - skipping ad type node");
			}
			String adTypeStr = attributes.getValue("name");
			// The AdType is built from the name and the three parsed numbers; this class keeps no
			// reference to it.
			new AdType(adTypeStr,adTypeId,adHeight,adWidth);
		} else if (qName.equals("ad")) {
			Integer advId = null;

			try {
				// Same integer rule as for ad types: a missing or non-numeric id throws a
				// SAXException before anything for this advertiser is indexed.
				advId = Integer.parseInt(attributes.getValue("id"));
			} catch (NumberFormatException e) {
				throw new SAXException("Invalid Id for the adpod - skipping adpod node");
			}
			String advName = attributes.getValue("name");
			advIncList.add(advId);
			
    		log.debug("Now processing advertiser id : " + advId);
    		// Add to the index
    		addToIndex(advName,advId);
			// The child is constructed with the start tag's attributes and with this class as its
			// parent. "ad" is then pushed and the parser switched, so every following event goes
			// to the child until it hands control back.
			DefaultHandler handler = new AdvNodeHandler(advId.intValue(),advName,currTypeList,imgHostUrl,tcmUploadTagPattern,biIncList,piIncList,tiIncList, plIncList, containerPixelMap, containerPixelDictionary, path, params, attributes, parser, this);
			path.push("ad");
			parser.setContentHandler(handler);
		}

	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
	}

	/**
	 * Both parse paths end here. It reinstalls this class as content handler on the shared parser,
	 * so a parse that failed inside a child handler does not make the next parse start in that
	 * child. It returns the params map that is shared with the child handlers.
	 */
	public Map parse(InputStream is) throws SAXException, IOException {
		// Do not resolve external entities or DTDs referenced by the document
		AdvDBLoader.disableExternalEntities(parser);
		parser.setContentHandler(this);
		parser.parse(new InputSource(is));
		return this.params;
	}

	public String getImgHostUrl() {
		return imgHostUrl;
	}

	public void setImgHostUrl(String imgHostUrl) {
		this.imgHostUrl = imgHostUrl;
	}

	public String getTcmUploadTagPattern() {
		return tcmUploadTagPattern;
	}

	public void setTcmUploadTagPattern(String tcmUploadTagPattern) {
		this.tcmUploadTagPattern = tcmUploadTagPattern;
	}
	
	/**
	 * Maps the advertiser name to its id in the ADVNAME_INFO index and remembers the name. A name
	 * seen twice reaches addValue twice but is held once in the set.
	 */
	private void addToIndex(String advName,Integer advId) {
		AdvInfoCache idx =  AdvDB.getInstance().getIndex(AdvDB.Type.ADVNAME_INFO);
		idx.addValue(advName,advId);
		advNameIncList.add(advName);
	}

	/**
	 * Only names added during this document are passed on; the step is skipped when no "ad"
	 * element was read.
	 */
	private void deleteOldAdvNameEntries() {
    	// Delete old entries.
    	if (!advNameIncList.isEmpty()) {
	    	AdvInfoCache index = AdvDB.getInstance().getIndex(AdvDB.Type.ADVNAME_INFO);
	    	index.deleteOldValues(advNameIncList);
    	}
	}
	/**
	 * Banner keys arrive through the biIncList that BINodeHandler fills.
	 */
	private void deleteOldBannerEntries() {
    	// Delete old entries.
    	if (!biIncList.isEmpty()) {
	    	AdvInfoCache index = AdvDB.getInstance().getIndex(AdvDB.Type.BANNER_INFO);
	    	index.deleteOldValues(biIncList);
    	}
	}
	

	/**
	 * Tag ids arrive through the tiIncList given to each AdvNodeHandler.
	 */
	private void deleteOldTagEntries() {
    	// Delete old entries.
    	if (!tiIncList.isEmpty()) {
	    	AdvInfoCache index = AdvDB.getInstance().getIndex(AdvDB.Type.TAG_INFO);
	    	index.deleteOldValues(tiIncList);
    	}
	}


	private void deleteOldPixelEntries() {
    	// Delete old entries.
    	if (!piIncList.isEmpty()) {
	    	AdvInfoCache index = AdvDB.getInstance().getIndex(AdvDB.Type.PIXEL_INFO);
	    	index.deleteOldValues(piIncList);
    	}
	}
	
	/**
	 * Placement keys arrive through the plIncList given to each AdvNodeHandler.
	 */
	private void deleteOldPlacementEntries() {
    	// Delete old entries.
    	if (!plIncList.isEmpty()) {
	    	AdvInfoCache index = AdvDB.getInstance().getIndex(AdvDB.Type.PLACEMENT_INFO);
	    	index.deleteOldValues(plIncList);
    	}
	}
	
}
