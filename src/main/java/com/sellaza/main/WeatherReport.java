/*
 * Parses one city's weather JSON into lists that the rest of the app reads through package-private
 * getters. The constructor reads name, id and the shared URLs, and then parseWeather fills five
 * sections in turn: hourly forecasts from real_weather's 7d string entries, daily forecasts from
 * main_weather, index content attached to daily forecasts, life indexes from zhishu, and the urls
 * list. Alarms are parsed last. Each section has its own catch, so a failure stops only that
 * section and keeps whatever it had already added.
 */
package com.sellaza.main;

import android.graphics.Color;

import com.google.gson.Gson;
import com.sellaza.bean.Content;
import com.sellaza.bean.IndexAll;
import com.sellaza.bean.Url;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherReport {
	/**
	 * Holds either an hourly entry, with hour set and tempLow copied from tempHigh, or a daily
	 * entry, where blueLevel, the pm fields and indexes may be set.
	 */
	public static class Forecast {
		String cityName;
		int hour; 	// in 24-hour format, only for real time forecast
		int tempHigh;
		int tempLow;
		String picType;
		int dayType; 				// 1 for day time;2 for night
		String weather;
		String windDirection;
		String windStrength;
		long time;
		String pmDescription;
		String pmValue;
		boolean pmUp;
		List<Content> indexes;
		String blueLevel;
	}

	/**
	 * One zhishu entry; its name has the suffix text removed by replace during parsing.
	 */
	public static class LifeIndex {
		String name;
		String value;
		String description;
	}

	public static class Alarm {
		/**
		 * Color.parseColor throws IllegalArgumentException on a color string it cannot read, and
		 * the constructor's catch absorbs it, so alarms after a bad entry are dropped.
		 */
		Alarm(String text, String color) {
			this.text = text;
			this.color = Color.parseColor(color);
		}

		String text;
		int color;
	}

	/**
	 * "name" and "id" are required; if either is missing, nothing after it is parsed. calendarUrl
	 * and homeUrl are static, so every report overwrites them for all users; an absent key keeps
	 * the current value.
	 */
	WeatherReport(String json) {
		try {
			this.json = new JSONObject(json);
			cityName = this.json.getString("name");
			cityId = this.json.getString("id");
			calendarUrl = this.json.optString("calendar", calendarUrl);
			homeUrl = this.json.optString("home", homeUrl);
			String alarm = this.json.optString("alarm");
			// Must run after this.json is assigned, because parseWeather reads that object and not
			// its string argument.
			parseWeather(json);

			// optString returns an empty string for a missing key, so the length check skips alarm
			// parsing.
			if (alarm != null && alarm.length() > 0) {
				JSONArray array = new JSONArray(alarm);

				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					alarms.add(new Alarm(obj.getString("text"), obj.getString("color")));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the hourly, daily and life-index lists first; urls is cleared only when the report
	 * carries a urls array.
	 */
	private void parseWeather(String json) {
		hourlyForecasts.clear();
		dailyForecasts.clear();
		lifeIndexes.clear();
		JSONObject realWeather = null;
		try {
			realWeather = this.json.optJSONObject("real_weather");
			JSONObject threeHour = realWeather.optJSONObject("threeHours");
			JSONArray sevenDay = threeHour.optJSONArray("7d");

			Calendar cal = Calendar.getInstance();

			// Only day and hour come from the entry's dd日HH时 text; year and month are prepended
			// from cal. The parser is lenient by default, so a month of 13 rolls into January of
			// the next year.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_M_dd日HH时", Locale.getDefault());
			long prev = 0;
			boolean firstItemInMonth = true;

			for (int i = 0; i < sevenDay.length(); i++) {
				JSONArray dayEntries = sevenDay.getJSONArray(i);

				for (int j = 0; j < dayEntries.length(); j++) {
					String entry = dayEntries.getString(j);
					String[] fields = entry.split(",");
					// cal starts at the current time but is moved to each kept entry's time below,
					// so later entries take their year and month from the last kept one.
					Date time = sdf.parse(cal.get(Calendar.YEAR) + "_" + (cal.get(Calendar.MONTH) + 1) + "_" + fields[0]);

					if (prev == 0) {
						prev = time.getTime();
					}

					// entries running past the end of the month belong to the next month
					if (time.getTime() < prev && firstItemInMonth) {
						// The flag allows a single rollover per parse; later entries get the new
						// month through cal once a rolled-over entry is kept.
						firstItemInMonth = false;
						time = sdf.parse(cal.get(Calendar.YEAR) + "_" + (cal.get(Calendar.MONTH) + 2) + "_" + fields[0]);
					}

					prev = time.getTime();

					// Keeps entries that lie ahead or began less than three hours ago: at 14:30 a
					// 12:00 entry (15:00 after adding three hours) stays and an 11:00 entry
					// (14:00) is dropped.
					if (time.getTime() + 3 * 3600 * 1000 >= System.currentTimeMillis()) {
						Forecast forecast = new Forecast();
						// Fields are: 0 time, 1 day/night flag plus picture code, 2 weather text,
						// 3 temperature with ℃, 4 wind direction, 5 wind strength. An entry with
						// fewer than six fields throws and ends the hourly section before the
						// sort.
						if (fields[1].startsWith("d"))
							forecast.dayType = 1;

						cal.setTime(time);

						forecast.cityName = cityName;
						forecast.time = time.getTime();
						forecast.weather = fields[2];
						forecast.tempHigh = Integer.parseInt(fields[3].replace("℃", ""));
						forecast.tempLow = forecast.tempHigh;
						forecast.picType = fields[1].substring(1);
						forecast.hour = cal.get(Calendar.HOUR_OF_DAY);

						// Hours after 18 or before 8 are forced to night (2). From 8 to 18
						// inclusive, dayType stays 1 for a 'd' prefix and 0 otherwise, so 'n' at
						// 15h gives 0.
						if (forecast.hour > (12 + 6) || forecast.hour < (12 - 4))
							forecast.dayType = 2;

						forecast.windDirection = fields[4];
						forecast.windStrength = fields[5];

						if (hourlyForecasts != null) {
							if (!hourlyForecasts.contains(forecast)) {
								hourlyForecasts.add(forecast);
							}
						}
					}
				}
			}

			if (hourlyForecasts != null) {
				// Sorts by time ascending, so the hourly list starts with the nearest slot.
				Collections.sort(hourlyForecasts, new Comparator<Forecast>() {
					public int compare(Forecast a1, Forecast a2) {
						return (int)(a1.time - a2.time);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// main_weather is read as a string and reparsed, which accepts either an array value
			// or a string holding one; a missing key throws and leaves dailyForecasts empty.
			JSONArray array = new JSONArray(this.json.getString("main_weather"));

			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);

				Forecast forecast = new Forecast();
				forecast.cityName = cityName;

				try {
					forecast.blueLevel = obj.optString("blue");
				} catch (Exception e) {
					e.printStackTrace();
				}

				forecast.time = obj.getLong("monthAndDay");
				forecast.picType = obj.getString("picType");

				// Pads one-character codes to two, so "7" becomes "07".
				if (forecast.picType.length() == 1)
					forecast.picType = "0" + forecast.picType;

				forecast.tempHigh = obj.getInt("tempHeight");
				forecast.tempLow = obj.getInt("tempLow");
				forecast.dayType = obj.getInt("dayType");
				forecast.weather = obj.getString("weatherStr");
				forecast.windDirection = obj.getString("windDirection");
				forecast.windStrength = obj.getString("windStrong");

				// When windStrong is empty, windDirection may hold both parts on two lines:
				// "NE\n3" splits into direction "NE" and strength "3". A single line leaves both
				// fields unchanged.
				if (forecast.windStrength.length() == 0) {
					String[] fields = forecast.windDirection.split("\\n");

					if (fields.length > 1) {
						forecast.windDirection = fields[0].trim();
						forecast.windStrength = fields[1].trim();
					}
				}

				// The same top-level pm object is parsed again for each daily forecast and
				// assigned to every one of them.
				String pm = this.json.optString("pm");

				if (pm != null && pm.length() > 0) {
					JSONObject pmJson = new JSONObject(pm);
					forecast.pmValue = pmJson.getString("value");
					forecast.pmDescription = pmJson.getString("description");
					forecast.pmUp = pmJson.optBoolean("up");
				}

				dailyForecasts.add(forecast);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(realWeather!=null)
		try {
			JSONArray array = realWeather.optJSONArray("indexAll");
			if(array!=null) {
				for (int i = 0; i < array.length(); i++) {
				JSONObject obj = (JSONObject)array.get(i);
				Gson gson = new Gson();
				IndexAll indexAll = gson.fromJson(obj.toString(), IndexAll.class );

				if(indexAll!=null){
					// attach to the first daily forecast within one day of the index time
					for(Forecast forecast : dailyForecasts){
						// The test is strictly less than 24 hours, so an index that far or farther
						// from every daily forecast is dropped. Only the first match in list order
						// gets the content, and a later matching index replaces it.
						if( Math.abs(indexAll.getTime()-forecast.time) < 24*3600*1000){
							forecast.indexes = indexAll.getContent();
							break;
						}
					}
				}
				}
			}
		} catch ( Exception e) {
			e.printStackTrace();

		}

		try {
			String zhishu = this.json.optString("zhishu");

			if(zhishu!=null){
				JSONArray array = new JSONArray(zhishu);

				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);

					LifeIndex index = new LifeIndex();
					index.name = obj.getString("name").replace("指数", "");
					index.value = obj.getString("value");
					index.description = obj.getString("description");
					lifeIndexes.add(index);
				}
			}
		}  catch ( Exception e) {
			e.printStackTrace();
		}


		try {
			JSONArray array = this.json.optJSONArray("urls");
			if(array != null){
				urls.clear();
				for (int i = 0; i < array.length(); i++) {
					String obj = (String) array.get(i);
					Url url = new Url();
					// Each entry is split at its first underscore: "help_page" gives name "help"
					// and url "page". An entry without an underscore makes substring throw, which
					// ends the loop but keeps the entries already added.
					int pos = obj.indexOf('_');

					url.setName(obj.substring(0, pos));
					url.setUrl(obj.substring(pos + 1, obj.length()));

					urls.add(url);
				}
			}
		}  catch ( Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The parsed report, kept so every parse step reads from the same object.
	 */
	private JSONObject json;
	public String cityName;
	public String cityId;
	public List<Url> urls = new ArrayList<Url>();

	private List<Forecast> hourlyForecasts = new ArrayList<Forecast>();
	private List<Forecast> dailyForecasts = new ArrayList<Forecast>();
	private List<LifeIndex> lifeIndexes = new ArrayList<LifeIndex>();
	private List<Alarm> alarms = new ArrayList<Alarm>();

	public static String calendarUrl = "http://sellaza.cn/ssllq/ok121calendar.jsp";

	public static String homeUrl = "http://sellaza.cn/ssllq/android_help.jsp";

	/**
	 * These getters return the internal lists themselves, so callers see and share the same
	 * instances.
	 */
	List<Forecast> getHourlyForecasts() {
		return hourlyForecasts;
	}
	List<Forecast> getDailyForecasts() {
		return dailyForecasts;
	}

	List<Alarm> getAlarms() {
		return alarms;
	}

	List<LifeIndex> getLifeIndexes() {
		return lifeIndexes;
	}

}
