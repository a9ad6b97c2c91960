/*
 * Completes one banner ("bi" element) in a BannerInfo that was prepared beforehand. Text content
 * is buffered per element. "ttl" sets the title. For "href" and "src", every match of the
 * configured tag pattern is replaced with the image host URL, and the click URL is also
 * URL-encoded. When "bi" closes, a valid banner is added to the BANNER_INFO index under a
 * client/campaign/ad-type key, and that key is recorded in the shared set. The path entry is then
 * popped and the parser handed back to the parent handler.
 */
package com.telrinia.webutils.repo.loader;

import com.telrinia.webutils.repo.AdvDB;
import com.telrinia.webutils.repo.AdvInfoCache;
import com.telrinia.webutils.repo.domain.BannerInfo;

import java.io.CharArrayWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BINodeHandler extends DefaultHandler {
	
	private CharArrayWriter text = new CharArrayWriter();
	private Stack path;
	private Map params;
	private DefaultHandler parent;
	private SAXParser parser;
	private static final Logger log = Logger.getLogger(BINodeHandler.class);
	private BannerInfo bi = null;
    private Set<String> biIncList = null;
    private String imgHostUrl = null;
    private Pattern tcmUploadTagPattern = null;

	public BINodeHandler(BannerInfo bi, Set<String> biIncList, String imgHostUrl, String imgTagPattern, Stack path, Map params, Attributes attributes, SAXParser parser, DefaultHandler parent) throws SAXException {
		this.bi = bi;
		this.path = path;
		this.params = params;
		this.parent = parent;
		this.parser = parser;
		this.biIncList = biIncList;
		this.imgHostUrl = imgHostUrl;
		// The pattern string is compiled once per handler, which means once for each "bi" element.
		this.tcmUploadTagPattern = Pattern.compile(imgTagPattern);
		start(attributes);
	}
	
	public void start(Attributes attributes) throws SAXException {
	}
	
	public void end() throws SAXException {
	}
	
	/**
	 * Returns the text gathered since the last start tag, trimmed; characters can arrive in
	 * several chunks, so they are appended to a buffer rather than taken from a single callback.
	 */
	public String getText() {
		 return text.toString().trim();
	}

	 public void startElement(String uri, String localName,String qName,Attributes attributes) throws SAXException {
		// Resetting on every start tag means the text read at an end tag belongs only to the
		// element just closed, as long as that element has no child elements.
		text.reset();
	 }

	
	 public void endElement(String uri, String localName, String qName) throws SAXException {
		 if (qName.equals("bi")) {
			 addToIndex(bi);
			 end();
			 path.pop();
			 parser.setContentHandler(parent);
		 } 
		 
		 if (qName.equals("ttl")) {
			 if (bi == null) {
				 bi = new BannerInfo();
			 }
			 String title = getText();
			 bi.setTitle(title);
		 }
		 
		 if (qName.equals("href")) {
			 // Macro replacement runs before encoding, so the inserted image host text is encoded
			 // along with the rest of the URL.
			 bi.setClickUrl(encodeUrl(replaceMacro(getText())));
		 }
		 
		 if (qName.equals("src")) {
			 bi.setSrcUrl(replaceMacro(getText()));
		 }

	 }

	 
	 private void addToIndex(BannerInfo currentObj) {
			// Invalid banners are logged and not indexed, so their keys never enter biIncList.
			if (currentObj.isValid()) {
				String key;
				// For example, client "ab1", campaign "42" and ad type "leaderboard" give
				// "AB1-42-LEADERBOARD"; a null campaign drops that segment and its dash, giving
				// "AB1-LEADERBOARD".
				key = currentObj.getClientId().toUpperCase() + ((currentObj.getCampaignId() == null) ? "" :( "-" + currentObj.getCampaignId())) + "-" + currentObj.getAdType().toUpperCase();
				log.debug(key + " - " + currentObj.getClickUrl() + " - " + currentObj.getSrcUrl() + " - " + currentObj.getClientId());
				AdvInfoCache idx = AdvDB.getInstance().getIndex(AdvDB.Type.BANNER_INFO);
				idx.addValue(key,currentObj);
				biIncList.add(key);
			} else {
				log.warn("Skipping invalid banner info: " + currentObj);
			}
		}
	 
	 public void characters(char[] ch, int start, int length) {
		 text.write(ch,start,length);
	 }

	 /**
	  * Uses Matcher.replaceAll, so "$" and "\" in imgHostUrl are read as group references and
	  * escapes; a null url yields an empty string.
	  */
	 private String replaceMacro(String url) {
			String resultUrl = "";
			if (url != null) {
				Matcher m = tcmUploadTagPattern.matcher(url);
				resultUrl = m.replaceAll(imgHostUrl);
			}
			return resultUrl;
		}
		
		public static String encodeUrl(String url) {
			String resultUrl = "";
			if (url != null) {
				try {
					resultUrl = URLEncoder.encode(url, "utf-8");
				} catch (UnsupportedEncodingException ex) {
					// Never thrown for UTF-8
					resultUrl = url;
				}
			}
			return resultUrl;
		}
		
}
