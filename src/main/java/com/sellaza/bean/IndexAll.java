/*
 * Plain data holder pairing a long time value with a list of Content items, read and written
 * through getters and setters.
 */
package com.sellaza.bean;

import java.util.List;

public class IndexAll {
	private long time;
	private List<Content> content;

	public List<Content> getContent() {
		return content;
	}

	public long getTime() {
		return time;
	}

	public void setContent(List<Content> content) {
		this.content = content;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
