/*
 * Shows one city's multi-day forecast as one row per day, with a block of weather alarms above the
 * rows when the report has any. onCreate reads the city id and calls onTag100Message(null) before
 * the superclass onCreate runs; that call loads the stored WeatherRecord and parses its json into
 * a WeatherReport. A later message with a successful result replaces both and rebuilds the rows.
 * initBodyView pairs consecutive forecast entries into days and colours the weather, temperature
 * and wind text with HTML font tags whose colours come from the static helpers.
 */
package com.sellaza.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellaza.R;
import com.sellaza.provider.WeatherRecord;
import com.sellaza.util.DateUtil;

import java.util.Calendar;
import java.util.List;

/**
 * 显示 n 日天气, 每天一栏
 */
public class DetailedActivity extends NewsActivity {
	/**
	 * Parsed from cityInfo.json each time cityInfo changes; initBodyView reads both the alarms and
	 * the daily forecasts from it.
	 */
	private WeatherReport weatherData;
	private WeatherRecord cityInfo;
	/**
	 * Comes from the launching intent or the saved bundle, and is written back in
	 * onSaveInstanceState; it is used only when no message data is present.
	 */
	private String cityId;
	/**
	 * Reused by every row to hold that day entry's time for the relative label.
	 */
	private Calendar calendar;

	/**
	 * Returns a hex colour without '#': below 0 gives 66ccff, 30 or more gives ffcc00, and 0 to 29
	 * stays ffffff; for example -1 gives 66ccff and 29 gives ffffff.
	 */
	static String colorForTemperature(int t) {
		String code = "ffffff";
		if (t < 0)
			code = "66ccff";
		else if (t >= 30) {
			code = "ffcc00";
		}
		return code;
	}

	/**
	 * The three checks are not exclusive and later ones win, so text matching both the first and
	 * the second keyword group ends as 66ccff, and any third-group keyword overrides both; text
	 * with no keyword stays ffffff.
	 */
	static String colorForWeather(String weather) {
		String code = "ffffff";
		if (weather.contains("晴") || weather.contains("多云"))
			code = "ffcc00";
		if (weather.contains("雨") || weather.contains("雪")
				|| weather.contains("冰") || weather.contains("雷"))
			code = "66ccff";
		if (weather.contains("沙") || weather.contains("霾")
				|| weather.contains("尘") || weather.contains("雾"))
			code = "cccc99";
		return code;
	}

	/**
	 * Empty text or text containing 微 gives white; otherwise any '2' or '3' digit gives ffff99,
	 * and anything else falls back to ffcc00. A strength of 3-4 matches '3' and so gives ffff99,
	 * while 4-5 gives ffcc00.
	 */
	static String colorForWind(String wind) {
		String code = "ffcc00";
		if (wind.length() == 0 || wind.indexOf('微') >= 0)
			code = "ffffff";
		else if (wind.indexOf('2') >= 0 || wind.indexOf('3') >= 0) {// 二三级风
			code = "ffff99";
		}
		return code;
	}

	// 风向为"无"时不显示
	static String emptyIfNoData(String value) {
		// The value must not be null, because equals is called on it.
		if (value.equals("无"))
			return "";
		return value;
	}

	@Override
	protected void onTag100Message(Intent data) {
		// Recreated on each call, so a calendar exists before any rows are built.
		calendar = Calendar.getInstance();
		// A null intent is the startup path from onCreate: the stored record for cityId is loaded,
		// and if there is none the method returns without reaching the superclass handler.
		if (data == null) {
			cityInfo = CityStore.loadCity(this, cityId);
			if (cityInfo == null) {
				return;
			}
			weatherData = new WeatherReport(cityInfo.json);
		} else {
			// A missing extra counts as failure, which leaves the current record and the rows
			// untouched.
			boolean success = data.getBooleanExtra("succes", false);

			if (success) {
				String json = data.getStringExtra("result");
				cityInfo = new WeatherRecord(json);
				weatherData = new WeatherReport(cityInfo.json);
				// Only the message path rebuilds the rows here.
				initBodyView();
			}
		}
		// Reached after both success and failure of a message, but on the startup path only when a
		// stored record was found.
		super.onTag100Message(data);
	}
	
	
	@Override
	protected String buildShareText() {
		// The share text comes from the widget text for this context, not from the forecast shown
		// on this screen.
		return WidgetUpdater.getWidgetText(this);
	}

	@Override
	protected void initBodyView() {
		// cityInfo and weatherData must already be set. Clearing the old rows first keeps repeated
		// calls from stacking duplicate rows.
		scrollLayout.removeAllViews();
		titleView.setText(cityInfo.name);
		LayoutInflater inflater = LayoutInflater.from(this);
		TextView dateView, weatherView, tempView, weekView, windView;
		StringBuilder builder = new StringBuilder();
		// 布局参数
		LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Used for each alarm text, so every alarm keeps its natural size inside the alarm row.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// 气象预警
		if (weatherData.getAlarms().size() > 0) {
			// A single container holds all the alarms; each alarm gets its own inflated TextView
			// with the alarm's colour as its background.
			LinearLayout ll = (LinearLayout) inflater.inflate(
					R.layout.detailed_alarm_single, null);
			LinearLayout detail = (LinearLayout) ll
					.findViewById(R.id.alarm_ll);
			for (WeatherReport.Alarm a : weatherData.getAlarms()) {
				TextView tv = (TextView) inflater.inflate(R.layout.detailed_alarm_one, null);
				tv.setBackgroundColor(a.color);
				tv.setText(a.text);
				detail.addView(tv, layoutParams);
			}
			scrollLayout.addView(ll, mainParams);
		}

		// 至少有4条预报才显示
		if (weatherData.getDailyForecasts().size() > 3) {
			List<WeatherReport.Forecast> forecasts = weatherData
					.getDailyForecasts();
			// Entries are read in pairs; when the first entry has dayType 2, it is skipped so that
			// pairing starts at index 1.
			WeatherReport.Forecast today = forecasts.get(0);
			int pos = 0;
			int count = forecasts.size();
			// 第一条类型为2时跳过
			if (today.dayType == 2) {
				pos = 1;
			}
			// 保证条数为偶数, 每两条为一天
			if (((count - pos) & 1) == 1) {
				count--;
			}

			// Each pair is one day. The low temperature comes from the day entry and the high from
			// the night entry.
			for (; pos < count; pos += 2 /* 每组两个天气 */) {
				WeatherReport.Forecast day = forecasts.get(pos);
				WeatherReport.Forecast night = forecasts.get(pos + 1);

				// 动态添加xml布局
				LinearLayout ll = (LinearLayout) inflater.inflate(
						R.layout.detailed_single, null);
				LinearLayout detail = (LinearLayout) ll
						.findViewById(R.id.detailed_ll);

				// 设置当天背景色
				calendar.setTimeInMillis(day.time);
				// The label is relative to the day entry's time. A label starting with "今" highlights
				// that row, and an empty label leaves the date without parentheses.
				String todayString = DateUtil.relativeDayLabel(calendar);
				if (todayString.startsWith("今")) {
					detail.setBackgroundColor(getResources().getColor(
							R.color.detail_today));
				}
				if (todayString.length() > 0)
					todayString = "(" + todayString + ")";

				dateView = (TextView) ll.findViewById(R.id.date);
				// The label is joined into the format pattern itself, so its text goes through
				// formatTime together with the month and day fields.
				dateView.setText(DateUtil.formatTime("MM月dd日" + todayString,
						day.time));
				weekView = (TextView) ll.findViewById(R.id.week);
				weekView.setText(DateUtil.formatTime("E", day.time));

				weatherView = (TextView) ll.findViewById(R.id.wt);
				// One builder is shared by every field of every row, so each field clears it
				// before appending.
				builder.delete(0, builder.length());
				builder.append("<font color='#")
						.append(colorForWeather(day.weather)).append("'>");
				builder.append(day.weather).append("</font>");
				// The night weather is appended after 转 only when it differs, so identical halves
				// are shown once.
				if (!day.weather.equals(night.weather)) {// 后一天气不同
					builder.append('转');
					builder.append("<font color='#")
							.append(colorForWeather(night.weather))
							.append("'>");
					builder.append(night.weather).append("</font>");
				}
				weatherView.setText(Html.fromHtml(builder.toString()));

				// 温度
				tempView = (TextView) ll.findViewById(R.id.temp);
				builder.delete(0, builder.length());
				// 第1天 - 第2天
				builder.append("<font color='#")
						.append(colorForTemperature(day.tempLow))
						.append("'>");
				builder.append(day.tempLow);
				builder.append("</font>");
				builder.append("°").append("~");

				builder.append("<font color='#")
						.append(colorForTemperature(night.tempHigh))
						.append("'>");
				builder.append(night.tempHigh);
				builder.append("</font>");
				builder.append('°');
				tempView.setText(Html.fromHtml(builder.toString()));

				windView = (TextView) ll.findViewById(R.id.wind);
				builder.delete(0, builder.length());
				builder.append("<font color='#")
						.append(colorForWind(day.windStrength))
						.append("'>");
				// Directions go through emptyIfNoData. The night part is added only when the
				// strength differs, so a change of direction alone is not shown.
				builder.append(emptyIfNoData(day.windDirection))
						.append(day.windStrength).append("</font>");
				if (!day.windStrength.equals(night.windStrength)) {
					builder.append('转');
					builder.append("<font color='#")
							.append(colorForWind(night.windStrength))
							.append("'>");
					builder.append(emptyIfNoData(night.windDirection))
							.append(night.windStrength).append("</font>");
				}
				windView.setText(Html.fromHtml(builder.toString()));
				scrollLayout.addView(ll, mainParams);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		// On first launch the id comes from the cityId extra; after recreation it comes from the
		// saved bundle.
		if (savedInstanceState == null) {
			cityId = getIntent().getStringExtra("cityId");
		} else {
			cityId = savedInstanceState.getString("cityId");
		}
		// Loads the data before super.onCreate, so the fields are filled by the time the
		// superclass runs its setup.
		onTag100Message(null);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written only when known; a restore without it leaves cityId null, and loadCity then
		// receives null.
		if (cityId != null) {
			outState.putString("cityId", cityId);
		}
		super.onSaveInstanceState(outState);
	}
}
