/*
 * Fills a ListView with one row per saved city, each built from that record's stored JSON, and
 * routes taps and long-press menus back to MainActivity. populateList takes each row's fields from
 * WeatherWidget.computeState. A city whose state has no entry is shown blank and flagged as
 * expired (已过期). The inner adapter sizes each row and its fonts as fractions of viewHeight, and
 * highlights the row whose cityId matches selectedCode. The host context must be a MainActivity
 * that is also a BaseActivity, because the handlers and the adapter cast it to both.
 */
package com.sellaza.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sellaza.R;
import com.sellaza.provider.WeatherRecord;
import com.sellaza.util.AppUtils;
import com.sellaza.util.DateUtil;
import com.sellaza.util.IconCodeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityListView {
	private ListView listView;
	private List<WeatherRecord> cities;
	/**
	 * Reference height in pixels. Rows take 40% of it, the weather glyph 23%, the city name 14%
	 * and the remaining texts 10%.
	 */
	private int viewHeight;
	/**
	 * City id whose row gets the grey highlight. When it is null, no row is highlighted.
	 */
	private String selectedCode;
	
	public CityListView(ListView listView, List<WeatherRecord> cities, int viewHeight, String selectedCode) {
		this.cities = cities;
		this.listView = listView;
		this.viewHeight = viewHeight;
		this.selectedCode = selectedCode;
	}

	void populateList() {
		WeatherAdapter adapter;
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < cities.size(); i++) {
			Map<String, Object> view = new HashMap<String, Object>();
			WeatherRecord record = cities.get(i);
			// Taken for each city and compared with the record's own timestamp to decide whether
			// the flag glyph is shown.
			long timestamp = System.currentTimeMillis();
			WeatherReport weather = new WeatherReport(record.json);
			WeatherWidget.DisplayState state = WeatherWidget.computeState(weather.getDailyForecasts());
			if (state.entry == null) {
				view.put("menu_city_name", "");
				view.put("menu_temp", "");
				view.put("menu_wind", "");
				view.put("menu_wt_pic", "");
				view.put("menu_wt_flag", "已过期");
			} else {
				view.put("menu_city_name", state.entry.cityName);
				view.put("menu_temp", String.valueOf(state.entry.tempHigh) + "°");
				String wind = state.entry.windStrength;
				// Non-empty wind text without 微 gets one glyph. Empty text, or text containing 微,
				// gets the other.
				if (wind.length() > 0 && wind.indexOf('微') < 0) {
					view.put("menu_wind", "\ue84a");
				} else {
					view.put("menu_wind", "\ue84f");
				}
				// dayType 2 selects the alternate glyph set; every other value uses the primary
				// set.
				String wt_pic = String.valueOf((state.entry.dayType == 2 ?
						IconCodeMap.alternateIcons : IconCodeMap.primaryIcons).get(state.entry.picType));
				view.put("menu_wt_pic", wt_pic + ' ');
				// When isBeforeTimeSlot returns true for now against the record's timestamp, the
				// flag glyph is shown; otherwise the flag stays blank.
				if(DateUtil.isBeforeTimeSlot(timestamp, record.timestamp)){
					view.put("menu_wt_flag", "\ue847");
				}else{
					view.put("menu_wt_flag", "");
				}
			}
			list.add(view);
		}
		adapter = new WeatherAdapter(listView.getContext(), list, R.layout.day_single,
				new String[] { "menu_city_name", "menu_temp", "menu_wind", "menu_wt_pic", "menu_wt_flag" },
				new int[] { R.id.menu_city_name, R.id.menu_temp, R.id.menu_wind, R.id.menu_wt_pic, R.id.menu_wt_flag });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// Subtracts one from the list position to get the index into cities.
				WeatherRecord city = cities.get(position - 1);
				String defaultCode = AppPrefs.getDefaultCityId(listView.getContext());
				// Acts only when no default is stored or the tapped city differs from it, so
				// tapping the current default does nothing.
				if (null == defaultCode || (!city.cityId.equals(defaultCode))) {
					AppPrefs.setDefaultCityId(listView.getContext(), city.cityId);
					// Reloads the menu only if cityMenuLayout exists. It then toasts that the city
					// is now the default and refreshes the main views with it.
					if(((MainActivity)listView.getContext()).cityMenuLayout != null){
						((MainActivity)listView.getContext()).cityMenuLayout.reloadMenu();
					}
					AppUtils.showToast(listView.getContext(), city.name + "已经设置为默认",
							Toast.LENGTH_SHORT);
					((MainActivity)listView.getContext()).updateViews(city, false);
				}
			}

		});
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// Uses the same minus-one shift as the click handler to find the pressed city.
				WeatherRecord city = cities.get(info.position - 1);
				((MainActivity)listView.getContext()).selectedCity = city.cityId;
				menu.setHeaderTitle("选中:" + city.name);
				// Item id 1 is delete (删除) and id 2 is back (返回); the order argument lists delete
				// first.
				menu.add(0, 1, 0, "删除");
				menu.add(0, 2, 1, "返回");
			}

		});
	}
	
	private class WeatherAdapter extends SimpleAdapter{

		public WeatherAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Both layouts are forced to 40% of viewHeight on every bind, so recycled views are
			// resized the same way.
			RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.menu_rl);
			rl.getLayoutParams().height = (int) (viewHeight * 0.4f);
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.menu_ll);
			ll.getLayoutParams().height = (int) (viewHeight * 0.4f);
			TextView wt_pic = (TextView) view.findViewById(R.id.menu_wt_pic);
			wt_pic.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight * 0.23f);
			// The custom typeface is applied to the glyph, wind and flag texts, which hold icon
			// characters rather than plain words.
			wt_pic.setTypeface(((BaseActivity)listView.getContext()).app.getTypeface());
			TextView city_name = (TextView) view.findViewById(R.id.menu_city_name);
			city_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight * 0.14f);
			TextView temp = (TextView) view.findViewById(R.id.menu_temp);
			temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight * 0.1f);
			TextView wind = (TextView) view.findViewById(R.id.menu_wind);
			wind.setTypeface(((BaseActivity)listView.getContext()).app.getTypeface());
			wind.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight * 0.1f);
			TextView flag = (TextView) view.findViewById(R.id.menu_wt_flag);
			flag.setTypeface(((BaseActivity)listView.getContext()).app.getTypeface());
			flag.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight * 0.1f);
			// The selected row gets a translucent grey fill. Every other row gets the drawable
			// back, which is reset on each bind so a recycled view does not keep the highlight.
			if (selectedCode != null && selectedCode.equals(cities.get(position).cityId)) {
				rl.setBackgroundColor(0x66666666);
			} else {
				Drawable drawable = listView.getContext().getResources().getDrawable(R.drawable.list_item_drawable_bg);
				rl.setBackgroundDrawable(drawable);
			}
			return view;
		}
		
		
	}
}
