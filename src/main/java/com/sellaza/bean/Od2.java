/*
 * Mutable holder for eight string fields, od21 through od28, each with a matching getter and
 * setter that pass values through unchanged.
 */
package com.sellaza.bean;

public class Od2 {
	/**
	 * All fields start null and stay null until their setter runs; setters accept null or any
	 * string without validation.
	 */
	private String od21;
	private String od22;
	private String od23;
	private String od24;
	private String od25;
	private String od26;
	private String od27;
	private String od28;

	public String getOd21() {
		return od21;
	}

	public String getOd22() {
		return od22;
	}

	public String getOd23() {
		return od23;
	}

	public String getOd24() {
		return od24;
	}

	public String getOd25() {
		return od25;
	}

	public String getOd26() {
		return od26;
	}

	public String getOd27() {
		return od27;
	}

	public String getOd28() {
		return od28;
	}

	public void setOd21(String od21) {
		this.od21 = od21;
	}

	public void setOd22(String od22) {
		this.od22 = od22;
	}

	public void setOd23(String od23) {
		this.od23 = od23;
	}

	public void setOd24(String od24) {
		this.od24 = od24;
	}

	public void setOd25(String od25) {
		this.od25 = od25;
	}

	public void setOd26(String od26) {
		this.od26 = od26;
	}

	public void setOd27(String od27) {
		this.od27 = od27;
	}

	public void setOd28(String od28) {
		this.od28 = od28;
	}
}
