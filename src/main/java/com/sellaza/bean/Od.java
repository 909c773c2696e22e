/*
 * Mutable holder for two strings and a list of Od2 entries, each exposed by a plain getter and
 * setter with no checks.
 */
package com.sellaza.bean;

import java.util.List;

public class Od {
	private String od0;
	private String od1;
	private List<Od2> od2;

	public String getOd0() {
		return od0;
	}

	public String getOd1() {
		return od1;
	}

	public List<Od2> getOd2() {
		return od2;
	}

	public void setOd0(String od0) {
		this.od0 = od0;
	}

	public void setOd1(String od1) {
		this.od1 = od1;
	}

	public void setOd2(List<Od2> od2) {
		this.od2 = od2;
	}
}
