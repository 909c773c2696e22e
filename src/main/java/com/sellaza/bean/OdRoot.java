/*
 * Wrapper holding a single Od instance behind a getter and setter.
 */
package com.sellaza.bean;

public class OdRoot {

	private Od od;

	public Od getOd() {
		return od;
	}

	public void setOd(Od od) {
		this.od = od;
	}
}
