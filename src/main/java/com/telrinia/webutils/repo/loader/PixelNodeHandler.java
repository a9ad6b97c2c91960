/*
 * Reads the pixel children of a pixels element into pixel objects and appends them to a list that
 * the caller passes in. For each pixel, the opening tag sets its id and type, and each attribute
 * child adds comma-separated values, looked up in the container pixel dictionary, under its type.
 * A tag child supplies the content, and the pixel closing tag builds the pixel from this state
 * through PixelUtils. The pixels closing tag pops the shared path stack and returns events to the
 * parent handler.
 */
package com.telrinia.webutils.repo.loader;

import com.telrinia.utils.dictionary.IDictionary;
import com.telrinia.webutils.containerpixel.pixels.AbstractAttributablePixel;
import com.telrinia.webutils.containerpixel.pixels.PixelType;
import com.telrinia.webutils.containerpixel.utils.PixelUtils;

import java.io.CharArrayWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PixelNodeHandler extends DefaultHandler {
    private CharArrayWriter text = new CharArrayWriter();
    private Stack path;
    private Map params;
    private DefaultHandler parent;
    private SAXParser parser;
    private int advId = 0;
    private int currPixelId;
    private PixelType currPixelType = null;
    private String currTagContent = null;
    /**
     * Caller's list; pixels are appended in document order.
     */
    private List<AbstractAttributablePixel> pixelList = null;
    /**
     * Attribute values per attribute type for the current pixel; if one type repeats within a
     * pixel, only its last values are kept.
     */
    private Map<String, Set<Integer>> tAttributeMap = null;
    private IDictionary<String> containerPixelDictionary = null;
    /**
     * Type of the attribute element now open; its closing tag files the values under it.
     */
    private String currAttributeType = null;
    private static final Logger log = Logger.getLogger(PixelNodeHandler.class);
    private static final String ANY_CHAR = "ANY_CHAR";

    public PixelNodeHandler(int advId, List<AbstractAttributablePixel> pixelList, IDictionary<String> containerPixelDictionary, Stack path, Map params, Attributes attributes, SAXParser parser, DefaultHandler parent) throws SAXException{
        this.advId = advId;
        this.path = path;
        this.params = params;
        this.parent = parent;
        this.parser = parser;
        this.pixelList = pixelList;
        this.containerPixelDictionary = containerPixelDictionary;
        start(attributes);
    }

    public void start(Attributes attributes)throws SAXException {
    }

    public void end() throws SAXException{}

    public String getText() {
        return text.toString().trim();
    }


    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Any exception here, such as a missing or non-numeric id, ends the parse as for an ad.
        try {
            if (qName.equals("pixel")) {
                currPixelId = Integer.parseInt(attributes.getValue("id"));
                currPixelType = getPixelType(attributes.getValue("type"));
                // A fresh map and tag per pixel keep them from carrying over to the next pixel.
                tAttributeMap = new HashMap<String, Set<Integer>>();
                currTagContent = null;
            } else if(qName.equals("attribute")) {
                currAttributeType = attributes.getValue("type");
            }
            // Clearing here means the text read at a closing tag holds only what came after the
            // latest opening tag.
            text.reset();
        }
        catch (Exception e) {
            throw new SAXException("Invalid pixel node", e);
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("pixel")) {
            //Add the finished pixel to the list
            log.debug("Adding pixel into pixel list : ");
            addPixelToList(createPixel());
        }
        else if (qName.equals("pixels")) {
            end();
            path.pop();
            // Later events go back to the parent handler.
            parser.setContentHandler(parent);
        }
        else if(qName.equals("tag")) {
            // Trimmed text gathered since the tag opened; it stays null for a pixel with no tag
            // child.
            currTagContent = getText();
        }
        else if(qName.equals("attribute")) {
            // Example: the text "a, b" splits into "a" and " b", because the trim applies to the
            // whole text and not to each piece; the pieces and ANY_CHAR go to PixelUtils for the
            // lookup.
            tAttributeMap.put(currAttributeType, PixelUtils.getDictionaryValues(getText().trim().split(","), containerPixelDictionary, ANY_CHAR));
        }
    }

    public void characters(char[] ch, int start, int length) {
        text.write(ch, start, length);
    }

    private AbstractAttributablePixel createPixel() {
        // The map size is passed as the attribute count.
        return PixelUtils.createAttributablePixel(tAttributeMap, tAttributeMap.size(), currTagContent, currPixelType, currPixelId, null);
    }

    private void addPixelToList(AbstractAttributablePixel pixel) {
        pixelList.add(pixel);
    }

    private PixelType getPixelType(String pixelType) {
        return PixelUtils.getPixelType(pixelType);
    }
}
