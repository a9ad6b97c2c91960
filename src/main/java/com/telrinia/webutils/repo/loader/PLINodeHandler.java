/*
 * Turns the pl children of a pli element into PlacementInfo objects and stores them in the shared
 * placement index. The key is built from each object's upper-cased id, type and campaign id. While
 * this handler gets the parser's events, a pl opening tag starts a new object and each oob child
 * adds one log URL to it under the pl's adty. The pl closing tag indexes the object, and the pli
 * closing tag pops the shared path stack and hands events back to the parent handler.
 */
package com.telrinia.webutils.repo.loader;

import com.telrinia.webutils.repo.AdvDB;
import com.telrinia.webutils.repo.AdvInfoCache;
import com.telrinia.webutils.repo.domain.LogsType;
import com.telrinia.webutils.repo.domain.PlacementInfo;

import java.io.CharArrayWriter;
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
 * Parser for PlacementInfo
 */
public class PLINodeHandler extends DefaultHandler {
    /**
     * Collects character data; it is cleared at every opening tag, so getText holds only the text
     * since the latest one.
     */
    private CharArrayWriter text = new CharArrayWriter();
    private Stack path;
    private Map params;
    private DefaultHandler parent;
    private SAXParser parser;
    int advId = 0;
    /**
     * Placement being built between a pl opening and closing tag; each oob tag adds to it.
     */
    private PlacementInfo pl = null;
    /**
     * adty of the current pl, or "" when the attribute is absent; oob URLs are filed under it.
     */
    private String currAdty = null;

    /**
     * Keys indexed so far through this set, shared with the caller; it tells a repeat key in this
     * load apart from an entry left from earlier.
     */
    private Set<String> plIncList = null;

    private static final Logger log = Logger.getLogger(PLINodeHandler.class);

    /**
     * Keeps the parser and the parent so that the pli closing tag can hand control back.
     */
    public PLINodeHandler(int advId, Set<String> plIncList, Stack path, Map params, Attributes attributes, SAXParser parser, DefaultHandler parent) throws SAXException{
        this.advId = advId;
        this.path = path;
        this.params = params;
        this.parent = parent;
        this.parser = parser;
        this.plIncList = plIncList;
        start(attributes);
    }

    public void start(Attributes attributes)throws SAXException {
    }

    public void end() throws SAXException{}

    public String getText() {
        return text.toString().trim();
    }


    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Missing attributes become empty strings, so the key built in addToIndex simply drops
        // those parts.
        if (qName.equals("pl")) {
            String plId = attributes.getValue("id");
            if (plId == null) {
                plId = "";
            }

            String type = attributes.getValue("type");
            if (type == null) {
                type  = "";
            }

            String campId = attributes.getValue("cid");
            if (campId == null) {
                campId = "";
            }

            String adTy = attributes.getValue("adty");
            if (adTy == null) {
                adTy = "";
            }
            pl = new PlacementInfo();
            pl.setId(plId);
            pl.setType(type);
            pl.setCampId(campId);
            currAdty = adTy;
        }

        if (qName.equals("oob")) {
            String type = attributes.getValue("type");

            String url = attributes.getValue("url");

            LogsType lt = null;
            if (type != null) {
                if ("CLICKS".equals(type)) {
                    lt = LogsType.CLICKS;
                }
                else if ("IMPRESSIONS".equals(type)) {
                    lt = LogsType.IMPRESSIONS;
                }
                else if ("ENGAGEMENT".equals(type)) {
                    lt = LogsType.ENGAGEMENT;
                }

            }
            // A missing type attribute, or any value other than the three exact upper-case names,
            // ends the parse with an exception.
            if (lt == null) {
                throw new SAXException ("Invalid logstype - skipping pxl node");
            }
            // The url attribute is stored as given, even when it is absent.
            pl.addUrl(currAdty, lt, url);
        }
        text.reset();
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("pl")) {
            //Add the placement info to the index
            log.info("Adding placement info : " + pl.toString());
            addToIndex(pl);
            // Cleared only after indexing, because addToIndex reads it for the merge.
            currAdty = null;
        }

        if (qName.equals("pli")) {
            end();
            path.pop();
            // From here on the parent handler receives the parser's events.
            parser.setContentHandler(parent);
        }
    }

    public void characters(char[] ch, int start, int length) {
        text.write(ch, start, length);
    }


    private void addToIndex(PlacementInfo currentObj) {
        String type = currentObj.getType();
        if (type != null && !type.isEmpty()) {
            type = "-" + type.toUpperCase();
        }
        else {
            type = "";
        }
        String campId = currentObj.getCampId();
        if(campId != null && !campId.isEmpty()) {
            campId = "-" + campId.toUpperCase();
        }
        else {
            campId = "";
        }

        // Example: id "ab1", type "vid" and cid "c9" give "AB1-VID-C9"; with no type and no cid
        // the key is just "AB1".
        String key = currentObj.getId().toUpperCase() + type + campId;

        //Check if we have already indexed the placement info for this key in this load. If yes, then just merge the 2.
        AdvInfoCache idx = AdvDB.getInstance().getIndex(AdvDB.Type.PLACEMENT_INFO);
        PlacementInfo pinfo = (PlacementInfo)idx.getValue(key);

        // A key with no stored entry, or one not yet seen in this load, stores this object and
        // replaces any entry left from before; a key already stored in this load keeps the first
        // object and merges into it.
        if (pinfo == null || !plIncList.contains(key)) {
            idx.addValue(key, currentObj);
        }
        else {
            //Here we get the adty from the currObj and merge it into plInfo.
            Map<String, Map<LogsType, List<String>>> adTyMap  = currentObj.getAdTypeMap();
            if (adTyMap != null && !adTyMap.isEmpty()) {
                // A pl without adty merges the URLs filed under "DEFAULT".
                if (currAdty == null || currAdty.isEmpty()) {
                    currAdty = "DEFAULT";
                }
                //Only the current adty is merged.
                Map<LogsType, List<String>> urlMap = adTyMap.get(currAdty);

                pinfo.addAdTypeMap(currAdty, urlMap);
            }
        }

        // Recorded even after a merge, so that later repeats of the key also merge.
        plIncList.add(key);

    }
}
