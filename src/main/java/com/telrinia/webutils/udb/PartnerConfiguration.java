/*
 * Reads an XML partner list with a SAX parser and keeps one PartnerConfigurationData per partner,
 * keyed by the partner id in upper case. Each load call runs a new PartnerConfigurationFileParser
 * over the stream. The handler builds its own map as elements arrive, and load swaps that map into
 * partnerMappings only after the parse finishes.
 */
package com.telrinia.webutils.udb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PartnerConfiguration
{
	/**
	 * Null until a parse completes, so getMapping and the full-map getter both return null before
	 * the first successful load.
	 */
	Map<String, PartnerConfigurationData> partnerMappings = null;
	
	public PartnerConfiguration(InputStream is) throws IOException
	{
		load(is);
	}
	
	public PartnerConfiguration(File f) throws IOException
	{
		load(f);
	}
	
	public PartnerConfiguration(String filename) throws IOException
	{
		load(new File(filename));
	}
	
	public void load(File f) throws IOException
	{
		try (FileInputStream fis = new FileInputStream(f)) {
			load(fis);
		}
	}
	
	public void load(InputStream is) throws IOException
	{
		try 
		{
			// The parser and handler are created on every call, so each load starts from an empty
			// map rather than merging with earlier loads.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Do not resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();
			
			PartnerConfigurationFileParser handler = new PartnerConfigurationFileParser();
			sp.parse(is, handler);
			// Reached only when parse returns normally. Parser and XML errors are rethrown as
			// IOException below, and the previous mappings are left untouched.
			partnerMappings = handler.partnerMappings;
		} 
		catch (ParserConfigurationException e) 
		{
			throw new IOException("Invalid Parser Configuration", e);
		} 
		catch (SAXException e) 
		{
			throw new IOException("Invalid XML file", e);
		}
	}
	
	/**
	 * Keys were stored in upper case and this lookup does not change case, so "abc" finds the
	 * entry stored as "ABC" only if the caller upper-cases it first.
	 */
	public PartnerConfigurationData getMapping(String partnerName)
	{
		if(partnerMappings != null)
		{
			return partnerMappings.get(partnerName);
		}
		return null;
	}
	
	/**
	 * Returns the map held by this object itself, or null before any successful load.
	 */
	public Map<String, PartnerConfigurationData> getAllPartnerConfigurationData()
	{
		return partnerMappings;
	}
	
	/**
	 * SAX callback that turns partner, data and params elements into PartnerConfigurationData
	 * entries. Element names are matched without regard to case, but attribute names must match
	 * exactly.
	 */
	class PartnerConfigurationFileParser extends DefaultHandler
	{
		private static final String PARTNERS_NODE = "partners";
		private static final String PARTNER_NODE = "partner";
		private static final String DATA_NODE = "data";
		private static final String PARAMS_NODE = "params";
		private static final String PARTNER_NODE_ATTRIB_ENABLE = "enable";
		private static final String PARTNER_NODE_ATTRIB_ID = "id";
		private static final String PARTNER_NODE_ATTRIB_IDSYNC = "idsync";
		private static final String PARTNER_NODE_ATTRIB_IDSYNC_INIT = "idsyncinit";
		private static final String PARTNER_NODE_ATTRIB_IDSYNCURL = "idsyncurl";
		private static final String PARTNER_NODE_ATTRIB_IDSYNCREPEATINTERVAL = "idsyncRepeatInterval";
		private static final String PARTNER_NODE_ATTRIB_IDSYNCURLRESETDATESTR = "idsyncResetDate";
		private static final String PARTNER_NODE_ATTRIB_IDSRC = "idsrc";
		private static final String DATA_NODE_ATTRIB_SRC = "src";
		private static final String PARAMS_NODE_ATTRIB_CAMPAIGN = "campaign";
		private static final String PARAMS_NODE_ATTRIB_PIXEL = "pixel";
		private static final String PARAMS_NODE_ATTRIB_USER = "userId";
		private static final String PARAMS_NODE_ATTRIB_ENSEMBLEUSER = "ensembleUserId";
		
		Map<String, PartnerConfigurationData> partnerMappings = null;
		/**
		 * The partner most recently opened. Data and params elements write into it, so they must
		 * follow a partner element in the document.
		 */
		PartnerConfigurationData currPartnerConfigData = null;
		
		public PartnerConfigurationFileParser()
		{
			super();
		}
		
		@Override
		public void startDocument() throws SAXException 
		{
			super.startDocument();
			partnerMappings = new HashMap<String, PartnerConfigurationData>();
		}
		
		@Override
		public void endDocument() throws SAXException 
		{
			super.endDocument();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if(!qName.toLowerCase().equals(PARTNERS_NODE))
			{
				// This is a partner node
				if(qName.toLowerCase().equals(PARTNER_NODE))
				{
					String id = attributes.getValue(PARTNER_NODE_ATTRIB_ID);
					// Upper-casing makes ids that differ only in case, such as "abc" and "ABC",
					// share one entry.
					id = id.toUpperCase();
					// A repeated id reuses the earlier entry, and the attributes below overwrite
					// its values, so the last element wins.
					currPartnerConfigData = partnerMappings.get(id);
					if(currPartnerConfigData == null)
					{
						currPartnerConfigData = new PartnerConfigurationData();
						currPartnerConfigData.setPartnerId(id);
						partnerMappings.put(id, currPartnerConfigData);
					}
					
					
					// Boolean.parseBoolean yields true only for "true" in any case, so a missing
					// or misspelled flag is read as false.
					currPartnerConfigData.setEnable(Boolean.parseBoolean(attributes.getValue(PARTNER_NODE_ATTRIB_ENABLE)));
					currPartnerConfigData.setIdSync(Boolean.parseBoolean(attributes.getValue(PARTNER_NODE_ATTRIB_IDSYNC)));
					currPartnerConfigData.setIdSyncInit(Boolean.parseBoolean(attributes.getValue(PARTNER_NODE_ATTRIB_IDSYNC_INIT)));
					currPartnerConfigData.setIdSyncUrl(attributes.getValue(PARTNER_NODE_ATTRIB_IDSYNCURL));
					currPartnerConfigData.setIdSrc(attributes.getValue(PARTNER_NODE_ATTRIB_IDSRC));
					try
					{
						// A missing or non-numeric interval falls back to Integer.MAX_VALUE; for
						// example, "7" gives 7 but "seven" gives the maximum.
						if(attributes.getValue(PARTNER_NODE_ATTRIB_IDSYNCREPEATINTERVAL) != null)
						{
							currPartnerConfigData.setIdSyncInterval(Integer.parseInt(attributes.getValue(PARTNER_NODE_ATTRIB_IDSYNCREPEATINTERVAL)));
						}
						else
						{
							currPartnerConfigData.setIdSyncInterval(Integer.MAX_VALUE);
						}
					}
					catch(Throwable t)
					{
						currPartnerConfigData.setIdSyncInterval(Integer.MAX_VALUE);
					}
					// Unlike the other fields, the reset date is set only when present, so a
					// repeated partner that omits it keeps the earlier value.
					if(attributes.getValue(PARTNER_NODE_ATTRIB_IDSYNCURLRESETDATESTR) != null)
					{
						currPartnerConfigData.setIdSyncResetDateStr(attributes.getValue(PARTNER_NODE_ATTRIB_IDSYNCURLRESETDATESTR));
					}
				}
				
				else if(qName.toLowerCase().equals(DATA_NODE))
				{
					currPartnerConfigData.setDataSrc(attributes.getValue(DATA_NODE_ATTRIB_SRC));
				}
					
				else if(qName.toLowerCase().equals(PARAMS_NODE))
				{
					currPartnerConfigData.setCampaignIdParamName(attributes.getValue(PARAMS_NODE_ATTRIB_CAMPAIGN));
					currPartnerConfigData.setPixelIdParamName(attributes.getValue(PARAMS_NODE_ATTRIB_PIXEL));
					currPartnerConfigData.setUserIdParamName(attributes.getValue(PARAMS_NODE_ATTRIB_USER));
					currPartnerConfigData.setEnsembleUserIdParamName(attributes.getValue(PARAMS_NODE_ATTRIB_ENSEMBLEUSER));
				} 
				else
				{
					// Any other element, such as a wrapper, is ignored.
				}
			}
		}
	}
}
