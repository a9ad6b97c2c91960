/*
 * A name and value set separately; toString joins them with '=' and prints an unset field as
 * "null", for example "size=null".
 */
package com.telrinia.webutils.repo.domain;

/**
 * One name=value mapping of a tag.
 */
public class TagMapping {
	private String name;
	private String value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
