package com.telrinia.webutils.repo.loader;

import com.telrinia.utils.dictionary.IDictionary;
import com.telrinia.webutils.containerpixel.pixels.ContainerPixelIdentifier;
import com.telrinia.webutils.containerpixel.pixels.ContainerPixelInterface;
import com.telrinia.webutils.repo.AdvDB;
import com.telrinia.webutils.repo.domain.BannerInfo;

import java.io.CharArrayWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for one "ad" element. It hands bi, cbi, pi, pli, ti and cps children to their own
 * handlers, and only for the types requested.
 */
public class AdvNodeHandler extends DefaultHandler {

	private CharArrayWriter text = new CharArrayWriter();
	private Stack path;
	private Map params;
	private DefaultHandler parent;
	private SAXParser parser;
	int advId = 0;
	String advName = "";
	AdvDB.Type currType = null;
	List<AdvDB.Type> currTypeList = null;
	private static final Logger log = Logger.getLogger(AdvNodeHandler.class);
	/**
	 * 25 / 0.75 = 33.33, ceiled to 34 buckets, so 25 entries fit without a resize.
	 */
	private static final int numVals = 25;
	// The following constant is required to initialize the constant size of the set used for - 
	// Included Lists - biIncList, piIncList, tiIncList and plIncList
	// A HashSet is backed by a HashMap instance; the capacity of a hash table 
	// is the number of buckets. The initial capacity and load factor parameters are basically used for performance tuning. 
	// By default, the initial capacity of a HashMap is 16 buckets, and its load factor is 0.75, i.e. the hash table will be resized when 75% of the buckets become filled. 
	// Defining the initial capacity is a good idea, if you want to enhance the performance, as there is an (increasingly expensive) resizing and rehashing process that will occur 
	// whenever the capacity is reached. So if you know how much items you want to put into the HashMap, you should choose an initial capacity that is higher than that number 
	// (according to the load factor; e.g. if you want to put 50 items into the map and the load factor is 0.75f, choose 50/0.75 ~ 67 as initial capacity).
	private static final int setSize = (int)Math.ceil (numVals/0.75); // divide by .75 and ceil, to avoid rehashing
	/**
	 * Both constructors replace these sets with the caller's. The inclusion lists are therefore
	 * shared with the caller and filled by the child handlers.
	 */
	private Set<String> biIncList = new HashSet<String>(setSize);
	private Set<Integer> piIncList = new HashSet<Integer>(setSize);
	private Set<Integer> tiIncList = new HashSet<Integer>(setSize);
	private Set<String> plIncList = new HashSet<String>(setSize);
	private Map <ContainerPixelIdentifier, ContainerPixelInterface> containerPixelMap = null;
	private IDictionary<String> containerPixelDictionary = null;
	private String imgHostUrl = null;
	private String tcmUploadTagPattern = null;

	private boolean isBannerInfoAvailableInTypeList = false;
	private boolean isPixelInfoAvailableInTypeList = false;
	private boolean isPlacementInfoAvailableInTypeList = false;
	private boolean isTagInfoAvailableInTypeList = false;
	private boolean isContainerPixelInfoAvailableInTypeList = false;

	/**
	 * This constructor sets only currType, not currTypeList; start then takes the type flags from
	 * currType.
	 */
	@Deprecated
	public AdvNodeHandler(int advId, String advName, AdvDB.Type type, String imgHostUrl, String imgTagPattern, Set<String> biIncList, Set<Integer> piIncList, Set<Integer> tiIncList, Set<String> plIncList, Stack path, Map params, Attributes attributes, SAXParser parser, DefaultHandler parent) throws SAXException{
		this.advId = advId;
		this.advName = advName;
		this.path = path;
		this.params = params;
		this.parent = parent;
		this.parser = parser;
		this.currType = type;
		this.imgHostUrl = imgHostUrl;
		this.tcmUploadTagPattern = imgTagPattern;
		this.biIncList = biIncList;
		this.piIncList = piIncList;
		this.tiIncList = tiIncList;
		this.plIncList = plIncList;
		start(attributes);
	}

	public AdvNodeHandler(int advId, String advName, List<AdvDB.Type> typeList, String imgHostUrl, String imgTagPattern, Set<String> biIncList, Set<Integer> piIncList, Set<Integer> tiIncList,
			Set<String> plIncList, Map<ContainerPixelIdentifier, ContainerPixelInterface> containerPixelMap, IDictionary<String> containerPixelDictionary,
			Stack path, Map params, Attributes attributes, SAXParser parser, DefaultHandler parent) throws SAXException {
		this.advId = advId;
		this.advName = advName;
		this.path = path;
		this.params = params;
		this.parent = parent;
		this.parser = parser;
		this.currTypeList = typeList;
		this.imgHostUrl = imgHostUrl;
		this.tcmUploadTagPattern = imgTagPattern;
		this.biIncList = biIncList;
		this.piIncList = piIncList;
		this.tiIncList = tiIncList;
		this.plIncList = plIncList;
		this.containerPixelMap = containerPixelMap;
		this.containerPixelDictionary = containerPixelDictionary;
		start(attributes);
	}

	/**
	 * Flags are read once here; later changes to the type list have no effect. Without a list they
	 * follow currType, where null or ANY means every type.
	 */
	public void start(Attributes attributes) throws SAXException {
		if (currTypeList == null) {
			currTypeList = (currType == null || currType == AdvDB.Type.ANY) ? Arrays.asList(AdvDB.Type.values()) : Arrays.asList(currType);
		}
		isBannerInfoAvailableInTypeList = currTypeList.contains(AdvDB.Type.BANNER_INFO);
		isPixelInfoAvailableInTypeList = currTypeList.contains(AdvDB.Type.PIXEL_INFO);
		isPlacementInfoAvailableInTypeList = currTypeList.contains(AdvDB.Type.PLACEMENT_INFO);
		isTagInfoAvailableInTypeList = currTypeList.contains(AdvDB.Type.TAG_INFO);
		isContainerPixelInfoAvailableInTypeList = currTypeList.contains(AdvDB.Type.CONTAINER_PIXEL_INFO);
	}

	public void end() throws SAXException {
	}

	public String getText() {
		return text.toString().trim();
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
	throws SAXException {
		// Logged for visibility only. The handler itself is created by its parent for the "ad"
		// element.
		if (qName.equals("ad")) {
			log.info("Processing Adv = " + attributes.getValue("id"));
		}

		if (qName.equals("bi") && isBannerInfoAvailableInTypeList) {
			BannerInfo bi = new BannerInfo();
			String name = attributes.getValue("name");
			String adType = attributes.getValue("ad-ty");
			bi.setClientId(Integer.toString(advId));
			bi.setClientName(advName);
			bi.setName(name);
			bi.setAdType(adType);

			// The child handler is given this handler as its parent. The path push must match the
			// pop done when that element ends.
			DefaultHandler handler = new BINodeHandler(bi,biIncList,imgHostUrl,tcmUploadTagPattern,path, params, attributes, parser, this);
			path.push("bi");
			// From here on the parser sends events to the child handler instead of this one.
			parser.setContentHandler(handler);
		} else if (qName.equals("cbi") && isBannerInfoAvailableInTypeList) {
			String campaignId = attributes.getValue("id");
			String campaignName = attributes.getValue("name");
			DefaultHandler handler = new CBINodeHandler(Integer.toString(advId), advName, campaignId,campaignName, biIncList,imgHostUrl,tcmUploadTagPattern, path, params, attributes, parser, this);
			path.push("cbi");
			parser.setContentHandler(handler);

		} else if (qName.equals("pi") && isPixelInfoAvailableInTypeList) {
			DefaultHandler handler = new PINodeHandler(advId, piIncList, path, params, attributes, parser, this);
			path.push("pi");
			parser.setContentHandler(handler);
		} else if (qName.equals("pli") && isPlacementInfoAvailableInTypeList) {
			DefaultHandler handler = new PLINodeHandler(advId, plIncList, path, params, attributes, parser, this);
			path.push("pli");
			parser.setContentHandler(handler);
		} else if(qName.equals("ti") && isTagInfoAvailableInTypeList) {
			DefaultHandler handler = new TINodeHandler(advId, tiIncList, path, params, attributes, parser, this);
			path.push("ti");
			parser.setContentHandler(handler);
		} else if(qName.equals("cps") && isContainerPixelInfoAvailableInTypeList) {
			DefaultHandler handler = new CPNodeHandler(advId, advName, containerPixelMap, containerPixelDictionary, path, params, attributes, parser, this);
			path.push("cps");
			parser.setContentHandler(handler);
		}
		// Text is kept only from the most recent start element.
		text.reset();
	}

	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		// Pops the "ad" entry pushed by the parent and returns control to it. Other end tags
		// change nothing here.
		if (qName.equals("ad")) {
			end();
			path.pop();
			parser.setContentHandler(parent);
		}
	}

	/**
	 * SAX may split text over several calls, so chunks are appended until the next reset.
	 */
	public void characters(char[] ch, int start, int length) {
		text.write(ch, start, length);
	}
}
