/*
 * Mutable holder that keeps every value as a String, including ones that look numeric such as
 * temp, aqi or rain24h, so any parsing is left to callers. Accessors are plain gets and sets with
 * no conversion or validation, and two fields, SD and sd, differ only in letter case.
 */
package com.sellaza.bean;

public class Real {

	private String city;
	private String weather;
	private String temp;
	private String tempf;
	/**
	 * WD and wde are separate fields, so setting one leaves the other untouched; the same holds
	 * for WS and wse.
	 */
	private String WD;
	private String wde;
	private String WS;
	private String wse;
	/**
	 * SD and sd are distinct fields. getSD and setSD reach the uppercase one, and getSd and setSd
	 * reach the lowercase one, so mixing the accessors up reads a field that was never set.
	 */
	private String SD;
	private String sd;
	private String qy;
	private String njd;
	private String time;
	private String rain;

	private String aqi;
	private String aqi_pm25;

	private String date;
	private String weathercode;
	private String rain24h;
	private String weathere;
	private String cityname;

	private String nameen;
	private String limitnumber;

	public String getAqi() {
		return aqi;
	}

	public String getAqi_pm25() {
		return aqi_pm25;
	}

	public String getCity() {
		return city;
	}

	public String getCityname() {
		return cityname;
	}

	public String getDate() {
		return date;
	}

	public String getLimitnumber() {
		return limitnumber;
	}

	public String getNameen() {
		return nameen;
	}

	public String getNjd() {
		return njd;
	}

	public String getQy() {
		return qy;
	}

	public String getRain() {
		return rain;
	}

	public String getRain24h() {
		return rain24h;
	}


	public String getSD() {
		return SD;
	}

	public String getSd() {
		return this.sd;
	}

	public String getTemp() {
		return temp;
	}

	public String getTempf() {
		return tempf;
	}

	public String getTime() {
		return time;
	}

	public String getWD() {
		return WD;
	}

	public String getWS() {
		return WS;
	}
	public String getWde() {
		return this.wde;
	}

	public String getWeather() {
		return weather;
	}

	public String getWeathercode() {
		return weathercode;
	}

	public String getWeathere() {
		return weathere;
	}
	public String getWse() {
		return this.wse;
	}

	public void setAqi(String aqi) {
		this.aqi = aqi;
	}

	public void setAqi_pm25(String aqi_pm25) {
		this.aqi_pm25 = aqi_pm25;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCityname(String cityname) {
		this.cityname = cityname;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setLimitnumber(String limitnumber) {
		this.limitnumber = limitnumber;
	}

	public void setNameen(String nameen) {
		this.nameen = nameen;
	}

	public void setNjd(String njd) {
		this.njd = njd;
	}

	public void setQy(String qy) {
		this.qy = qy;
	}

	public void setRain(String rain) {
		this.rain = rain;
	}

	public void setRain24h(String rain24h) {
		this.rain24h = rain24h;
	}

	/**
	 * The parameter is named sD, so the bare name SD here is the field and not the parameter.
	 */
	public void setSD(String sD) {
		SD = sD;
	}

	public void setSd(String sd) {
		this.sd = sd;
	}

	public void setTemp(String temp) {
		this.temp = temp;
	}

	public void setTempf(String tempf) {
		this.tempf = tempf;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Same pattern as setSD: the bare WD is the field, assigned from the parameter wD.
	 */
	public void setWD(String wD) {
		WD = wD;
	}

	/**
	 * The bare WS is the field, and the parameter wS holds the new value.
	 */
	public void setWS(String wS) {
		WS = wS;
	}

	public void setWde(String wde) {
		this.wde = wde;
	}

	public void setWeather(String weather) {
		this.weather = weather;
	}

	public void setWeathercode(String weathercode) {
		this.weathercode = weathercode;
	}

	public void setWeathere(String weathere) {
		this.weathere = weathere;
	}

	public void setWse(String wse) {
		this.wse = wse;
	}
}
