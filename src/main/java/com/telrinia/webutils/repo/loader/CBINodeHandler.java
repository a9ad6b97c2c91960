/*
 * Handles a "cbi" element. For each nested "bi" start tag it builds a BannerInfo with the
 * advertiser and campaign ids and names given to its constructor, plus the banner's own name and
 * ad-ty attributes. It then hands the parser to a BINodeHandler, with itself as parent. When "cbi"
 * closes, it pops the path and returns the parser to its own parent.
 */
package com.telrinia.webutils.repo.loader;

import com.telrinia.webutils.repo.domain.BannerInfo;

import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CBINodeHandler extends DefaultHandler {
	
	private Stack path;
	private Map params;
	private DefaultHandler parent;
	private SAXParser parser;
    private Set<String> biIncList = null;

    private String advId, advName, campaignId, campaignName;
    private String imgHostUrl = null;
    /**
     * Kept as the raw pattern string; each BINodeHandler compiles its own copy.
     */
    private String imgTagPattern = null;

	public CBINodeHandler(String advId, String advName, String campaignId, String campaignName, Set<String> biIncList, String imgHostUrl, String imgTagPattern, Stack path, Map params, Attributes attributes, SAXParser parser, DefaultHandler parent) throws SAXException {
		this.advId = advId;
		this.advName = advName;
		this.campaignId = campaignId;
		this.campaignName = campaignName;
		this.path = path;
		this.params = params;
		this.parent = parent;
		this.parser = parser;
		this.biIncList = biIncList;
		this.imgHostUrl = imgHostUrl;
		this.imgTagPattern =  imgTagPattern;
		start(attributes);
	}
	
	public void start(Attributes attributes) throws SAXException {
	}
	
	public void end() throws SAXException {
	}
	
	public void startElement(String uri, String localName,String qName,Attributes attributes) throws SAXException {
	      	if (qName.equals("bi")) {
	    		 BannerInfo bi = new BannerInfo(); 
	    		 String name = attributes.getValue("name");
	    		 String adType = attributes.getValue("ad-ty");
	    		 
	    		 bi.setClientId(advId);
	    		 bi.setClientName(advName);
	    		 bi.setCampaignId(campaignId);
	    		 bi.setCampaignName(campaignName);
	    		 bi.setName(name);
	    		 bi.setAdType(adType);

	    		 // With this handler as parent, control comes back here after each "bi" closes, so
	    		 // the next "bi" start tag is picked up by this method again.
	    		 DefaultHandler handler = new BINodeHandler(bi,biIncList,imgHostUrl,imgTagPattern,path,params,attributes,parser,this);
	    		 path.push("bi");
	    		 parser.setContentHandler(handler);
	    	 }

	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		 // Other end tags at this level are ignored; only the closing "cbi" returns control
		 // upward.
		 if (qName.equals("cbi")) {
			 end();
			 path.pop();
			 parser.setContentHandler(parent);
		 } 
	}

}
