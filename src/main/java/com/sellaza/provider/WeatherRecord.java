/*
 * Holds one weather report's raw JSON with its city id and name extracted; timestamp is never set
 * here and is left to callers.
 */
package com.sellaza.provider;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherRecord {
	public long timestamp;
	public String cityId;
	public String name;
	public String json;
	
	public WeatherRecord(){}

    /**
     * json is assigned only after both keys are read, so a missing name or id leaves json null.
     */
    public WeatherRecord(String json) {
        try {
            JSONObject weatherJson = new JSONObject(json);
            this.name = weatherJson.getString("name");
            this.cityId = weatherJson.getString("id");
            this.json = json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
