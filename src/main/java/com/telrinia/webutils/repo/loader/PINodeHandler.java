/*
 * Reads tracking pixels for one advertiser from a "pi" element. Each "pxl" start tag creates a
 * PixelInfo with its id and the advertiser id. Each "lbw" inside it adds a log type and an integer
 * value to that pixel. Each "pxl" end tag stores the pixel in the PIXEL_INFO index, keyed by pixel
 * id, and records the id in the shared set. The closing "pi" pops the path and returns the parser
 * to the parent.
 */
package com.telrinia.webutils.repo.loader;

import com.telrinia.webutils.repo.AdvDB;
import com.telrinia.webutils.repo.AdvInfoCache;
import com.telrinia.webutils.repo.domain.LogsType;
import com.telrinia.webutils.repo.domain.PixelInfo;

import java.io.CharArrayWriter;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PINodeHandler extends DefaultHandler {
	
	private CharArrayWriter text = new CharArrayWriter();
	private Stack path;
	private Map params;
	private DefaultHandler parent;
	private SAXParser parser;
	int advId = 0;
	private PixelInfo pi = null;
    private Set<Integer> piIncList = null;
	private static final Logger log = Logger.getLogger(PINodeHandler.class);
    
	public PINodeHandler(int advId, Set<Integer> piIncList, Stack path, Map params, Attributes attributes, SAXParser parser, DefaultHandler parent) throws SAXException {
		this.advId = advId;
		this.path = path;
		this.params = params;
		this.parent = parent;
		this.parser = parser;
		this.piIncList = piIncList;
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
			if (qName.equals("pxl")) {
				 int pxlId = 0;
				 try {
					 // The id must be an integer; a missing or non-numeric value throws a
					 // SAXException, which propagates out of the parse.
					 pxlId = Integer.parseInt(attributes.getValue("id"));
				 } catch (NumberFormatException e) {
					 throw new SAXException("Invalid Id for the pxl - skipping pxl node");
				 }
				 pi = new PixelInfo();
				 pi.setPxlId(pxlId);
				 pi.setAdvertiserId(advId);
			} 
			if (qName.equals("lbw")) {
				 String type = attributes.getValue("type");
				 LogsType lt = null;
				 // The type must match one of the three names exactly, case included; "clicks" or
				 // a missing type is rejected just like an unknown one.
				 if (type != null) {
					 if ("CLICKS".equals(type)) {
						 lt = LogsType.CLICKS;
					 } else if ("IMPRESSIONS".equals(type)) {
						 lt = LogsType.IMPRESSIONS;
					 } else if ("ENGAGEMENT".equals(type)) {
						 lt = LogsType.ENGAGEMENT;
					 } 
				}
				 if (lt == null) {
						 throw new SAXException("Invalid logstype - skipping pxl node");
				 }
				 int win = 0;
				 try {
					 win = Integer.parseInt(attributes.getValue("val"));
				 } catch (NumberFormatException e) {
					 throw new SAXException("Invalid Id for the pxl - skipping pxl node");
				 }
				 // For example, type="CLICKS" val="30" calls addLbw(LogsType.CLICKS, 30) on the
				 // pixel opened by the enclosing "pxl".
				 pi.addLbw(lt,win);
			}
			text.reset();
		 }



	 public void endElement(String uri, String localName, String qName) throws SAXException {
		 if (qName.equals("pxl")) {
			 // end of a pixel  - add it to the repo
			 log.info("Adding pixel info : " + pi.toString());
			 // The pixel is indexed only after its whole "pxl" element, with all its "lbw"
			 // children, has been read.
			 addToIndex(pi);
		 }
		 if (qName.equals("pi")) {
			 end();
			 path.pop();
			 parser.setContentHandler(parent);
		 } 
	 }
	 
	 public void characters(char[] ch, int start, int length) {
		 text.write(ch,start,length);
	 }
	 
	 private void addToIndex(PixelInfo currentObj) {
			AdvInfoCache idx = AdvDB.getInstance().getIndex(AdvDB.Type.PIXEL_INFO);
			// A second "pxl" with the same id calls addValue again with that key, while piIncList,
			// being a set, holds the id once.
			idx.addValue(currentObj.getPxlId(), currentObj);
			piIncList.add(currentObj.getPxlId());
		}

}
