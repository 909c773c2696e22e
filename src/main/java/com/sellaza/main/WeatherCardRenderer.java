/*
 * Renders a weather report into a container. It first picks a background from the computed display
 * state, then lays out the report's life indexes as cards, two per row, or shows a placeholder
 * when there are none. height is read from the container once, at construction, so a container
 * that has not been laid out yet gives zero and zero-size text. Card text scales with height
 * divided by rowCount, so showWeather must set rowCount before it calls buildItemView.
 */
package com.sellaza.main;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellaza.R;
import com.sellaza.provider.WeatherRecord;
import com.sellaza.util.AppUtils;

public class WeatherCardRenderer {
	private ViewGroup container;
	private LayoutInflater inflater;
	private int height;
	/**
	 * Number of card rows. showWeather sets it and buildItemView reads it.
	 */
	private int rowCount;
	
	WeatherCardRenderer(ViewGroup container) {
		this.container = container;
		this.height = container.getHeight();
		this.inflater = LayoutInflater.from(container.getContext());
	}
	
	private View buildItemView(WeatherReport weather, int index) {
		final WeatherReport.LifeIndex lifeIndex = weather.getLifeIndexes().get(index);
		View itemView = inflater.inflate(R.layout.index_single_child, null);
		TextView name = (TextView) itemView.findViewById(R.id.name);
		// height / rowCount is integer division. For example, height 600 with 5 rows gives 120 px
		// per row, so names are 18 px and values 12 px.
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, .15F * (height / rowCount));
		// Changes the name on the report's own object, so the toast also shows the replaced text
		// 空气质量.
		lifeIndex.name = lifeIndex.name.replace("空气污染", "空气质量");
		name.setText(lifeIndex.name);
		TextView value = (TextView) itemView.findViewById(R.id.value);
		value.setTextSize(TypedValue.COMPLEX_UNIT_PX, .1F * (height / rowCount));
		value.setText(lifeIndex.value);
		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.showToast(container.getContext(), lifeIndex.name + "指数:" + lifeIndex.value + "\n" + lifeIndex.description);
			}
		});
		// Colour the card by whether the index value reads as favourable, unfavourable or neutral
		if ((!lifeIndex.value.contains("不易")) && (!lifeIndex.value.contains("少发"))
				&& (!lifeIndex.value.contains("不带"))) {
			// Among the remaining values, the bad words are checked before the good ones, and a
			// value matching neither list gets the medium background. For example, 较适宜 contains 适宜
			// and no bad word, so it is good.
			if (lifeIndex.value.contains("差") || lifeIndex.value.contains("不") ||
					lifeIndex.value.contains("强") || lifeIndex.value.contains("带伞") ||
					lifeIndex.value.contains("易发") || lifeIndex.value.contains("热") || 
					lifeIndex.value.contains("冷")) {
				itemView.setBackgroundResource(R.drawable.index_bg_bad);
			} else if (lifeIndex.value.contains("弱") || lifeIndex.value.contains("适宜") ||
					lifeIndex.value.contains("好") || lifeIndex.value.contains("舒适")){
				itemView.setBackgroundResource(R.drawable.index_bg_good);
			} else {
				itemView.setBackgroundResource(R.drawable.index_bg_medium);
			}
		} else {
			itemView.setBackgroundResource(R.drawable.index_bg_good);
		}
		return itemView;
	}
	
	public void showWeather(WeatherReport weather) {
		if (null == weather) {
			return;
		}
		container.removeAllViews();
		WeatherWidget.DisplayState state = WeatherWidget.computeState(weather.getDailyForecasts());
		container.setBackgroundResource(state.icon);
		try {
			if (state.entry != null) {
				// isDigitsOnly passes long values like "99999999999", so parseInt can still throw.
				// aqi then stays 0 and the haze background is not used.
				if (state.entry.pmValue != null && !TextUtils.isEmpty(state.entry.pmValue) && TextUtils.isDigitsOnly(state.entry.pmValue)) {
					int aqi = 0;
					try {
						aqi = Integer.parseInt(state.entry.pmValue);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Heavy pollution switches to the haze background
					if (aqi >= 200) {
						// dayType 1 picks day haze; any other value picks night haze.
						if (state.entry.dayType == 1) {
							container.setBackgroundResource(R.drawable.haze);
						} else {
							container.setBackgroundResource(R.drawable.night_haze);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (weather.getLifeIndexes() != null && weather.getLifeIndexes().size() != 0) {
			// Rows are the count divided by two, rounded up. For example, 5 indexes give 2, then 3
			// rows.
			rowCount = weather.getLifeIndexes().size() / 2;
			if (weather.getLifeIndexes().size() % 2 != 0) {
				rowCount++;
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
			LinearLayout row = null;
			for (int i = 0; i < weather.getLifeIndexes().size(); i++) {
				row = (LinearLayout) inflater.inflate(R.layout.index_single, null);
				View child1 = buildItemView(weather, i);
				View child2 = null;
				// i also advances inside the body, so each pass uses two indexes. With an odd
				// count, the last pass adds one card alone.
				i++;
				if (i < weather.getLifeIndexes().size()) {
					child2 = buildItemView(weather, i);
					// Both cards have zero width and weight 1, so they split the row equally, and
					// a lone card fills it.
					row.addView(child1, params);
					row.addView(child2, params);
				} else {
					row.addView(child1, params);
				}
				container.addView(row, rowParams);
			}
		} else {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			TextView view = (TextView) inflater.inflate(R.layout.index_no, null);
			container.addView(view, params);
		}
	}
	
	public void showCity(WeatherRecord city) {
		// Parses the record's stored JSON into a report and renders it through showWeather.
		WeatherReport weatherReport = new WeatherReport(city.json);
		showWeather(weatherReport);
	}

}
