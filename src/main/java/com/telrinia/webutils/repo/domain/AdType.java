/*
 * Fixed after construction and read only through toString, which puts width before height: id 3,
 * "leader", height 90, width 728 prints "AdType : 3 leader 728x90".
 */
package com.telrinia.webutils.repo.domain;

/**
 * An ad type with its size.
 */
public class AdType {
	private String name;
	private Integer id;
	private Integer height;
	private Integer width;

	public AdType(String name, Integer id, Integer height, Integer width) {
		this.name = name;
		this.id = id;
		this.height = height;
		this.width = width;
	}

	@Override
	public String toString() {
		return "AdType : " + id + " " + name + " " + width + "x" + height;
	}
}
