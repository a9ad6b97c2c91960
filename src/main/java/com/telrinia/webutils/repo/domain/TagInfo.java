package com.telrinia.webutils.repo.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * mappings is null until setMappings or addMapping, so getMappings may return null.
 */
public class TagInfo {
	private int id;
	private List<TagMapping> mappings;
	
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * @return the mappings
	 */
	public List<TagMapping> getMappings() {
		return mappings;
	}
	/**
	 * @param mappings the mappings to set
	 */
	public void setMappings(List<TagMapping> mappings) {
		this.mappings = mappings;
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		if (this.mappings != null) {
			for (TagMapping m : mappings) {
				buff.append(m);
				// Line breaks are written as both newline and <BR> so the output reads as text and
				// as HTML.
				buff.append("\n<BR>\n");
			}
		}
		return "TagInfo : " + id + ". <BR>Mapping: " + buff.toString();
	}
	
	/**
	 * After setMappings this appends to the caller's list.
	 */
	public void addMapping(TagMapping mapp) {
		if (mappings == null) {
			mappings = new ArrayList<TagMapping>();
		}
		mappings.add(mapp);
	}
}
