package com.sellaza.bean;

/**
 * One life index entry of an IndexAll: name, value and description, filled by Gson.
 */
public class Content {
	private String name;
	private String value;
	private String description;

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
