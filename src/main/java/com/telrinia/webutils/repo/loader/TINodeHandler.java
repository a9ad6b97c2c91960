/*
 * Reads the tag children of a ti element into TagInfo objects and stores each one in the shared
 * tag index under its integer id. A tag opening tag starts a new TagInfo, and each m child adds
 * one name/value mapping parsed from its text. The tag closing tag indexes the object and records
 * its id. The ti closing tag pops the shared path stack and returns events to the parent handler.
 */
package com.telrinia.webutils.repo.loader;

import com.telrinia.webutils.repo.AdvDB;
import com.telrinia.webutils.repo.AdvInfoCache;
import com.telrinia.webutils.repo.domain.TagInfo;
import com.telrinia.webutils.repo.domain.TagMapping;

import java.io.CharArrayWriter;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for TagInfo
 */
public class TINodeHandler extends DefaultHandler {
    private CharArrayWriter text = new CharArrayWriter();
    private Stack path;
    private Map params;
    private DefaultHandler parent;
    private SAXParser parser;
    int advId = 0;
    private static final Logger log = Logger.getLogger(TINodeHandler.class);
    /**
     * TagInfo being built between a tag opening and closing tag; each m child adds a mapping to
     * it.
     */
    private TagInfo ti = null;
    /**
     * Ids indexed through this handler; the set is shared with the caller.
     */
    private Set<Integer> tiIncList = null;

    public TINodeHandler(int advId, Set<Integer> tiIncList, Stack path, Map params, Attributes attributes, SAXParser parser, DefaultHandler parent) throws SAXException{
        this.advId = advId;
        this.path = path;
        this.params = params;
        this.parent = parent;
        this.parser = parser;
        this.tiIncList = tiIncList;
        start(attributes);
    }

    public void start(Attributes attributes)throws SAXException {
    }

    public void end() throws SAXException{}

    public String getText() {
        return text.toString().trim();
    }


    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (qName.equals("tag")) {
            Integer tagId = null;
            try {
                // A missing id reaches parseInt as null and also throws NumberFormatException, so
                // it gets the same SAXException.
                tagId = Integer.parseInt(attributes.getValue("id"));
            }
            catch (NumberFormatException e) {
                throw new SAXException("Invalid tagId for the tag - skipping adpod node");
            }
            ti = new TagInfo();
            ti.setId(tagId);
        }
        // Clearing here means an m closing tag sees only its own trimmed text.
        text.reset();
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("m")) {
             String details = getText();
             int idx = details.indexOf("=");
            // Text with no '=' ends the parse.
            if (idx == -1) {
                throw new SAXException("Invalid value for the mapping : " + details);
            }
            // The split is at the first '=': "k=a=b" gives name "k" and value "a=b", while "=x"
            // gives an empty name.
            String name = details.substring(0, idx);
            String val = details.substring(idx + 1, details.length());
            if (name == null) {
                throw new SAXException("Empty name value for map - skiping the tag");
            }
            if (val == null) {
                throw new SAXException("Empty val value for map - skiping the tag");
            }
            TagMapping tm = new TagMapping();
            tm.setName(name);
            tm.setValue(val);
            ti.addMapping(tm);
        }
        if (qName.equals("tag")) {
            //Add the tag info to the index
            log.info("Adding tag info = " + ti.toString());
            addToIndex(ti);
        }

        if (qName.equals("ti")) {
            end();
            path.pop();
            // Later events go back to the parent handler.
            parser.setContentHandler(parent);
        }
    }

    public void characters(char[] ch, int start, int length) {
        text.write(ch, start, length);
    }


    private void addToIndex(TagInfo currentObj){

        AdvInfoCache idx = AdvDB.getInstance().getIndex(AdvDB.Type.TAG_INFO);
        // Every tag closing tag stores its object here directly, with no merge step as in the
        // placement handler.
        idx.addValue(currentObj.getId(), currentObj);

        // The id is recorded after the store, so the caller's set lists every id indexed in this
        // load.
        tiIncList.add(currentObj.getId());
    }

}
