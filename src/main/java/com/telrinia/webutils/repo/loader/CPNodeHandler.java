/*
 * Builds container pixels for one advertiser from a "cps" element. Each "cp" start tag resets the
 * per-pixel collections and reads the cp id and name. Each "attribute" element adds an
 * alias-to-name entry and appends the alias in document order. "pixels" hands the parser to a
 * PixelNodeHandler that gets this cp's pixelList. When "cp" closes,
 * PixelUtils.createContainerPixel combines the collected values, and the result goes into the
 * shared container pixel map under the cp id and advertiser id. The closing "cps" returns the
 * parser to the parent.
 */
package com.telrinia.webutils.repo.loader;

import com.telrinia.utils.dictionary.IDictionary;
import com.telrinia.webutils.containerpixel.pixels.AbstractAttributablePixel;
import com.telrinia.webutils.containerpixel.pixels.ContainerPixelIdentifier;
import com.telrinia.webutils.containerpixel.pixels.ContainerPixelInterface;
import com.telrinia.webutils.containerpixel.pixels.PixelType;
import com.telrinia.webutils.containerpixel.utils.PixelUtils;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CPNodeHandler extends DefaultHandler {

	private CharArrayWriter text = new CharArrayWriter();
	private Stack path;
	private Map params;
	private DefaultHandler parent;
	private SAXParser parser;
	private int advId = 0;
	private String advName = null;
	private ContainerPixelInterface cpi = null;
    private Map<ContainerPixelIdentifier, ContainerPixelInterface> containerPixelMap = null;
	private IDictionary<String> containerPixelDictionary = null;
	/**
	 * Replaced at each "cp" start, so each container pixel gets its own list rather than one
	 * shared across cps.
	 */
	private List<AbstractAttributablePixel> pixelList = null;
	private Map<String, String> aliasAttributeMap = null;
	/**
	 * Aliases in the order their "attribute" elements appear; this order becomes the order of the
	 * array passed to createContainerPixel.
	 */
	private List<String> attributeArrayList = null;
	private int currCPId;
	private String currCPName = null;
	private static final Logger log = Logger.getLogger(CPNodeHandler.class);

	public CPNodeHandler(int advId, String advName, Map<ContainerPixelIdentifier, ContainerPixelInterface> containerPixelMap, IDictionary<String> containerPixelDictionary, Stack path, Map params, Attributes attributes, SAXParser parser, DefaultHandler parent) throws SAXException {
		this.advId = advId;
		this.advName = advName;
		this.path = path;
		this.params = params;
		this.parent = parent;
		this.parser = parser;
		this.containerPixelMap = containerPixelMap;
		this.containerPixelDictionary = containerPixelDictionary;
		start(attributes);
	}

	public void start(Attributes attributes) throws SAXException {
	}

	public void end() throws SAXException {
	}

	public String getText() {
		return text.toString().trim();
	}

	public void startElement(String uri, String localName,String qName,Attributes attributes) throws SAXException {
		if (qName.equals("cp")) {
			// Create a new pixel list for this container pixel
			pixelList = new ArrayList<AbstractAttributablePixel>();
			aliasAttributeMap = new HashMap<String, String>();
			attributeArrayList = new ArrayList<String>();
			int cpId = 0;
			// currCPId is zeroed first, so a missing or non-numeric id leaves it at 0 when the
			// SAXException ends the parse.
			currCPId = 0;
			try {
				cpId = Integer.parseInt(attributes.getValue("id"));
				currCPId = cpId;
			} catch (NumberFormatException e) {
				throw new SAXException("Invalid Id for the cp - skipping cp node");
			}
			currCPName = attributes.getValue("name");
		} else if (qName.equals("attribute")) {
			// Create a map of alias to attribute name for use
			aliasAttributeMap.put(attributes.getValue("alias"), attributes.getValue("name"));
			attributeArrayList.add(attributes.getValue("alias"));
		} else if (qName.equals("pixels")) {
			// PixelNodeHandler shares the same path and parser and gets this handler as parent, so
			// control returns here for the rest of the cp.
			DefaultHandler handler = new PixelNodeHandler(advId,pixelList,containerPixelDictionary,path,params,attributes,parser,this);
			path.push("pixels");
			parser.setContentHandler(handler);

		} 
		text.reset();
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName.equals("cp")) {
			// end of a container pixel - create the container pixel from the collected values and add it to the map
			log.info("adding container pixel to the Map");
			// Uses currCPId and currCPName from the latest "cp" start tag, which is why they are
			// kept in fields between the two events.
			addToMap(createContainerPixel());
		}
		else if (qName.equals("cps")) {
			end();
			path.pop();
			parser.setContentHandler(parent);
		}
	}
	
	public void characters(char[] ch, int start, int length) {
		text.write(ch,start,length);
	}
	
	private ContainerPixelInterface createContainerPixel() {
		// Form the container object from the values in the node.
		return PixelUtils.createContainerPixel(advId, advName,
							null, PixelType.CONTAINER, 
							pixelList, attributeArrayList.toArray(new String[0]), attributeArrayList.size(),
							aliasAttributeMap, currCPId, currCPName);
	}

	private void addToMap(ContainerPixelInterface cp) {
		// For example, cp id 7 under advertiser 12 is stored under the identifier built from (7,
		// 12).
		ContainerPixelIdentifier cpIdentifier = new ContainerPixelIdentifier(currCPId, advId);
		containerPixelMap.put(cpIdentifier,cp);
	}
}
