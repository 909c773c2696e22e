/*
 * Fills home-screen widget views from the stored weather JSON of the default city.
 * buildWeatherInfo turns a WeatherReport into a WidgetData. buildForecastLines writes per-day text
 * into the static tipLines array, which both updateWidget and getWidgetText rewrite in place and
 * read back. updateWidget picks texts, colours and backgrounds by layout id. It then attaches
 * click intents for the main screen, the calendar and an alarm-clock app, and pushes the views to
 * every instance of the matching widget provider.
 */
package com.sellaza.main;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.AlarmClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.sellaza.IperWidget;
import com.sellaza.IperWidgetResize;
import com.sellaza.IperWidgetSmall;
import com.sellaza.R;
import com.sellaza.provider.WeatherRecord;
import com.sellaza.util.AppUtils;
import com.sellaza.util.ClockHelper;
import com.sellaza.util.DateUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**widget更新器,用于更新大小widget,闹铃及日历等点击开启app*/ 
@SuppressLint("NewApi")
public class WidgetUpdater {
	/**
	 * Each row is a label, a package and an activity class; only indexes 1 and 2 are read. Rows
	 * are probed in order and the first installed activity wins, so row order sets priority.
	 */
	private static final String[][] alarmClockApps = {
			{
					"HTC Alarm Clock",
					"com.htc.android.worldclock",
					"com.htc.android.worldclock.WorldClockTabControl",
			}, {
					"Standar Alarm Clock",
					"com.android.deskclock",
					"com.android.deskclock.AlarmClock",
			}, {
					"Froyo Nexus Alarm Clock",
					"com.google.android.deskclock",
					"com.android.deskclock.DeskClock",
			}, {
					"Moto Blur Alarm Clock",
					"com.motorola.blur.alarmclock",
					"com.motorola.blur.alarmclock.AlarmClock"
			}, {
					"7 Alarm Clock",
					"com.android.deskclock",
					"com.android.deskclock.DeskClock"
			}, {
					"8 Alarm Clock",
					"com.google.android.deskclock",
					"com.android.deskclock.DeskClock"
			}, {
					"6 Alarm Clock",
					"com.android.alarmclock",
					"com.android.alarmclock.AlarmClock"
			}, {
					"zte Alarm Clock",
					"zte.com.cn.alarmclock",
					"zte.com.cn.alarmclock.AlarmClock"}, {
					"XTime Alarm Clock",
					"com.yulong.android.xtime",
					"yulong.xtime.ui.main.XTimeActivity"
			}, {
					"SM_P7510",
					"com.android.deskclock",
					"com.android.deskclock.AlarmClock",
			}, {
					"SM_N810",
					"com.sec.android.app.clockpackage",
					"com.sec.android.app.clockpackage.alarm.Alarm"
			}, {
					"Xiaomi_V5",
					"com.android.deskclock",
					"com.android.deskclock.DeskClockTabActivity"
			}, {
					"lenovo Alarm Clock",
					"com.lenovo.app.Calendar",
					"com.lenovo.app.Calendar.Calendar"
			}
	};

	/** 当前显示的消息 */
	private static String[] tipLines = {
			"请点此刷新天气",
			"", "", "",
			"", "", "",
			"", ""
	};

	/**
	 * Fetch weather information and alerts from the given weather report
	 * @param weatherReport The weather report to be parsed
	 * @return The information extracted from the weather report
	 */
	private WidgetData buildWeatherInfo(WeatherReport weatherReport) {
		// When the display state has no entry, the WidgetData defaults are returned unchanged,
		// including the refresh prompt as weather text.
		WidgetData data = new WidgetData();
		WeatherWidget.DisplayState state = WeatherWidget.computeState(weatherReport.getDailyForecasts());

		if (state.entry != null) {
			List<WeatherReport.Alarm> alarms = weatherReport.getAlarms();
			if (alarms.size() > 0) {
				data.warningPrefix = "警-";
				StringBuilder sb = new StringBuilder();
				for (WeatherReport.Alarm alarm : alarms) {
					sb.append(alarm.text);
					sb.append('、');
				}
				// Drops the trailing separator after the last alarm; this is reached only with at
				// least one alarm. Alarms "A" and "B" give "A、B预警   ".
				sb.deleteCharAt(sb.length() - 1);
				data.warnings = sb.append("预警   ").toString();
			}
			data.cityName = weatherReport.cityName;
			try {
				// Names of up to 7 characters are kept. An 8-character name becomes its first 6
				// characters plus "…".
				if (data.cityName.length() > 7) {
					data.cityName = data.cityName.substring(0, 6) + "…";
				}/**名字过长则自动调整*/
			} catch (Exception e) {
				e.printStackTrace();
			}
			data.temperature = String.valueOf(state.entry.tempHigh) + '°';
			data.weather = state.entry.weather;
			data.period = getPeriodLabel(state);/**获取时段*/

			if (!TextUtils.isEmpty(state.entry.pmValue) &&
					TextUtils.isDigitsOnly(state.entry.pmValue)) {
				// pmLevel stays 0 below 100, is 1 for 100–199 and 2 from 200 up; 150 gives 1. A
				// digit string that fails to parse, such as one too long for an int, leaves 0. A
				// missing or non-digit value sets -1.
				int pmValue = 0;
				try {
					pmValue = Integer.parseInt(state.entry.pmValue);
				} catch (Exception e) {
				}

				if (pmValue >= 100 && pmValue < 200) {
					data.pmLevel = 1;
				} else if (pmValue >= 200) {
					data.pmLevel = 2;
				}
				data.pmVisible = state.entry.pmUp;
			} else {
				data.pmLevel = -1;
			}

			// A strength containing "微" leaves wind empty. One containing "2" or "3" gives "有风",
			// and any other, such as "5", gives "大风".
			if (!state.entry.windStrength.contains("微")) {
				if (state.entry.windStrength.contains("2") || state.entry.windStrength.contains("3")) {
					data.wind = "有风";
				} else {
					data.wind = "大风";
				}
			}
		}
		return data;
	}

	/**
	 * Returns a header line of city, date, lunar date and weekday, then every tipLines entry, each
	 * followed by a newline. With no default city, no stored record or any throwable, the fixed
	 * no-information text is returned instead.
	 */
	static String getWidgetText(Context context){
		try {
			String cityId = AppPrefs.getDefaultCityId(context);
			long todayTime = System.currentTimeMillis();

			if (cityId != null) {
				WeatherRecord weatherRecord = CityStore.loadCity(context, cityId);
				if (weatherRecord != null) {
					WeatherReport weatherReport = new WeatherReport(weatherRecord.json);/**从 city的json类中获取各项预报数据，为widget显示做准备*/
					tipLines = buildForecastLines(weatherReport, tipLines);
					StringBuilder sb = new StringBuilder(weatherReport.cityName +
							"："+ DateUtil.formatTime("M月d日(", todayTime)+new ClockHelper().getLunarDate()+")" + DateUtil.formatTime("E", todayTime));
					sb.append('\n');
					for (String s : tipLines) {
						sb.append(s);
						sb.append('\n');
					}

					return sb.toString();/**将line每行存入一个字符串*/
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return "没有可用的信息";
	}
	/**根据天气显示状态给出时段文字*/
	static String getPeriodLabel(WeatherWidget.DisplayState state) {
		final String label;
		// Kinds 0, 1 and 2 map to morning, today and tonight; any other kind is labelled as
		// expired.
		switch (state.kind) {
		case 0:
			label = "今晨";
			break;
		case 1:
			label = "今日";
			break;
		case 2:
			label = "今晚";
			break;
		default:
			label = "(过期)";
		}
		return label;
	}

	/**建立widget要显示的逐日预报信息，每天由相邻的两条预报合并而成*/
	private static String[] buildForecastLines(final WeatherReport weatherReport, final String[] lines) {/**获取第一天的预报*/
		// Lines from an earlier report are cleared first; an empty forecast list leaves them all
		// empty.
		Arrays.fill(lines, "");
		if (weatherReport.getDailyForecasts().isEmpty()) {
			return lines;
		}
		WeatherReport.Forecast first = weatherReport.getDailyForecasts().get(0);/**拿到返回的第一个计数，时间最接近的*/
		int count = weatherReport.getDailyForecasts().size();
		// A leading entry with dayType 2 has no partner, so pairing starts at index 1. end drops
		// a trailing unpaired entry. With 7 entries starting at 1, end is 7 and the pairs are
		// (1,2),(3,4),(5,6). With 7 starting at 0, end is 6.
		int i = (first.dayType == 2) ? 1 : 0, end = (count - i) % 2 == 1 ? count - 1 : count;
		// The loop stops at whichever comes first: the last complete pair, or the end of lines (9
		// slots for tipLines). Because end excludes an unpaired tail, i + 1 is always a valid
		// index.
		for (int line = 0; i < end && line < lines.length; i += 2, line++) {
			WeatherReport.Forecast day = weatherReport.getDailyForecasts().get(i);
			WeatherReport.Forecast night = weatherReport.getDailyForecasts().get(i + 1);
			String weather = day.weather.equals(night.weather) ? day.weather : (day.weather + '转' + night.weather);/**天气状况是否相同*/

			Calendar dayTime = Calendar.getInstance();
			dayTime.setTimeInMillis(day.time);/**准备当天的日期*/
			String dateLabel = DateUtil.relativeDayLabel(dayTime);
			// Only today's label carries the warning marker, and only when the report has at least
			// one alarm; dates beyond tomorrow use the MM-dd form.
			if (dateLabel.startsWith("今")) {
				boolean hasWarn = weatherReport.getAlarms().size() > 0;
				dateLabel = hasWarn ? "今天：(警)" : "今天：";
			} else if (dateLabel.startsWith("明")) {/**如果是明天，则对明天建立数据并显示*/
				dateLabel = "明天：";
			} else {
				dateLabel = DateUtil.formatTime("MM-dd：", day.time);/**如果超过两天，则显示日期*/
			}

			// Both temperatures use tempHigh, from the day entry and then the night entry, e.g.
			// "明天：晴转多云25°/18°".
			lines[line] = dateLabel + weather + day.tempHigh + '°' + '/' + night.tempHigh + '°';
		}
		return lines;/**返回预报线*/
	}

	/** 更新小Widget */
	public void updateWidget(Context context,int layoutId){
        boolean transparentBackground = AppPrefs.isWidgetBgEnabled(context);
		boolean onlyWeather = AppPrefs.isWidgetOnlyWeather(context);
		long todayTime = System.currentTimeMillis();/**获得现在的时间戳*/
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		// widget and widget_resize get six forecast lines and calendar clicks. Other layouts get two
		// lines and a plain date.
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);/**一个类，用于在不同的进程中，描述应用的层叠结构。RemoteViews对象能够被其他进程指定的方法调用，例如AppWidgetManager,以及NotificationManager*/
		// When there is no default city or stored record, these defaults are shown and tipLines
		// keeps its previous contents.
		WidgetData data = new WidgetData();/**实例化一个用于建立widget数据的类*/
		String cityId = AppPrefs.getDefaultCityId(context);/**拿到默认城市id*/
		if (cityId != null) {
			WeatherRecord weatherRecord = CityStore.loadCity(context, cityId);
			if (weatherRecord != null) {
				WeatherReport weatherReport = new WeatherReport(weatherRecord.json);/**从 city的json类中获取各项预报数据，为widget显示做准备*/
				data = buildWeatherInfo(weatherReport);
				tipLines = buildForecastLines(weatherReport, tipLines);
			}
		}
		
		// Every layout shows the first two forecast lines. Only widget and widget_resize show four
		// more; the rest show a formatted date instead.
		views.setTextViewText(R.id.w_t02, tipLines[0]);
		views.setTextViewText(R.id.w_t03, tipLines[1]);
		if(layoutId == R.layout.widget || layoutId == R.layout.widget_resize){/**大widget与可调整大小的widget*/
			views.setTextViewText(R.id.w_t04, tipLines[2]);
			views.setTextViewText(R.id.w_t05, tipLines[3]);
			views.setTextViewText(R.id.w_t06, tipLines[4]);
			views.setTextViewText(R.id.w_t07, tipLines[5]);
		}else{/**其他的subWidget*/
			views.setTextViewText(R.id.date, DateUtil.formatTime("MM月dd日 E", todayTime));/**具体日期显示*/
		}

		/** 显示样式 */
		if(onlyWeather){
			views.setInt(R.id.style01, "setVisibility", View.GONE);/**显示标记*/
			views.setInt(R.id.style02, "setVisibility", View.VISIBLE);
		}else{
			views.setInt(R.id.style01, "setVisibility", View.VISIBLE);/**显示标记*/
			views.setInt(R.id.style02, "setVisibility", View.GONE);
		}
		
		/**时间*/
		views.setTextViewText(R.id.time, DateUtil.formatTime("HH:mm", todayTime));

		/** 设置透明背景或普通背景 */
		if (transparentBackground) {
			views.setInt(R.id.w_ll, "setBackgroundResource", android.R.color.transparent);
			// widget_resize never has its wt_rl background changed, in either branch.
			if(layoutId != R.layout.widget_resize){/**不是resize的widget*/
				views.setInt(R.id.wt_rl, "setBackgroundResource", android.R.color.transparent);
			}
		} else {
			views.setInt(R.id.w_ll, "setBackgroundResource", R.drawable.shape_widget_good_bg);
			if(layoutId != R.layout.widget_resize){
				views.setInt(R.id.wt_rl, "setBackgroundResource", R.drawable.shape_widget_good_bg);
			}
		}
		// The first forecast line's background is made transparent regardless of the background
		// setting.
		views.setInt(R.id.w_t02, "setBackgroundResource", android.R.color.transparent);

		
		if(layoutId == R.layout.widget_resize){/**resize的widget显示风力*/
			views.setTextViewText(R.id.wind, data.wind);
		}
		
		if (data.weather != null) {
			// Full-width colons become ASCII colons before the weather text is placed in any view.
			data.weather = data.weather.replace('：', ':');
		}
	
		/** 天气文字*/
		if(layoutId == R.layout.widget || layoutId == R.layout.widget_resize){
			if(layoutId == R.layout.widget_resize){
				// Spaces become line breaks so the resizable layout shows the weather over several
				// lines. Only this layout shows the joined alarm text, while widget shows just the
				// warning prefix before the city.
				data.weather = data.weather.replace(' ', '\n');
				views.setTextViewText(R.id.cityname, data.cityName);
				views.setTextViewText(R.id.weather, data.warnings + data.period + data.weather);/**只有resize的widget才显示预警*/
			}else{
				views.setTextViewText(R.id.cityname, data.warningPrefix + data.cityName);
				views.setTextViewText(R.id.weather, data.period + data.weather);
			}
			views.setTextViewText(R.id.temp, data.temperature);
			views.setTextViewText(R.id.date, DateUtil.formatTime("M月d日 ", todayTime));
			views.setTextViewText(R.id.week, DateUtil.formatTime(" E", todayTime));
			views.setTextViewText(R.id.lunar,new ClockHelper().getLunarDate());
		}else{
			// An empty city name means no forecast entry was built, so only the weather text, by
			// default the refresh prompt, is shown.
			if (data.cityName.length() == 0) {
				views.setTextViewText(R.id.weather, data.weather);
			} else {
				views.setTextViewText(R.id.weather, data.warningPrefix + data.cityName + ':' + data.period +
						data.weather + data.temperature);
			}
		}
		
		/** 根据PM值设置文字颜色 */
		if (data.pmLevel == 1) {
			if(layoutId == R.layout.widget || layoutId == R.layout.widget_resize){
				views.setTextColor(R.id.cityname, context.getResources().getColor(R.color.text_pm_1));
				views.setTextColor(R.id.pm, context.getResources().getColor(R.color.text_pm_1));
			}else{
				views.setTextColor(R.id.weather, context.getResources().getColor(R.color.text_pm_1));
			}
			views.setTextColor(R.id.w_t02, context.getResources().getColor(R.color.text_pm_1));
		} else if (data.pmLevel == 2) {
			if(layoutId == R.layout.widget || layoutId == R.layout.widget_resize){
				views.setTextColor(R.id.cityname, context.getResources().getColor(R.color.text_pm_2));
				views.setTextColor(R.id.pm, context.getResources().getColor(R.color.text_pm_2));
			}else{
				views.setTextColor(R.id.weather, context.getResources().getColor(R.color.text_pm_2));
			}
			views.setTextColor(R.id.w_t02, context.getResources().getColor(R.color.text_pm_2));
		} else {
			if(layoutId == R.layout.widget || layoutId == R.layout.widget_resize){
				views.setTextColor(R.id.cityname, context.getResources().getColor(R.color.text));
				views.setTextColor(R.id.pm, context.getResources().getColor(R.color.text));
			}else{
				views.setTextColor(R.id.weather, context.getResources().getColor(R.color.text));
			}
			views.setTextColor(R.id.w_t02, context.getResources().getColor(R.color.text));
		}
		// The header uses the same city, date, lunar and weekday format as getWidgetText.
		views.setTextViewText(R.id.w_t01, data.cityName +"："
				+DateUtil.formatTime("M月d日(", todayTime)
				+new ClockHelper().getLunarDate()+")"
				+ DateUtil.formatTime("E", todayTime));
		
		Intent tipIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		tipIntent.setClass(context, MainActivity.class);/**点击启动到主界面*/
		PackageManager pm = context.getPackageManager();

		Intent alarmClockIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);/**设置点击闹钟时间所执行的操作*/
		boolean hasAlarmClock = false;
		// On API 19 and up, the show-alarms action is used directly. Below that, each table row is
		// probed, where getActivityInfo throws for a missing component, then a name-based search
		// is tried, then the show-alarms action on API 11 and up. If all fail, the time view gets
		// no click handler.
		if (AppUtils.isSdkAtLeast(19) /**4.4*/) {
			alarmClockIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
			hasAlarmClock = true;
		} else {
			for (String[] app : alarmClockApps) {
				String packageName = app[1];
				String className = app[2];
				try {
					ComponentName comp = new ComponentName(packageName, className);
					pm.getActivityInfo(comp, PackageManager.GET_META_DATA);
					alarmClockIntent.setComponent(comp);
					hasAlarmClock = true;
					break;
				} catch (Exception e) {
				}
			}
			if (!hasAlarmClock) {
				try {
					ComponentName comp = AppUtils.findLaunchComponent(context, "clock",
							"Alarm", "DeskClock");
					pm.getActivityInfo(comp, PackageManager.GET_META_DATA);
					alarmClockIntent.setComponent(comp);
					hasAlarmClock = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!hasAlarmClock && AppUtils.isSdkAtLeast(11)) {
				alarmClockIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
				hasAlarmClock = true;
			}
		}

		// The whole weather area, both w_ll and wt_rl, opens MainActivity as a launcher entry.
		PendingIntent mainIntent = PendingIntent.getActivity(context, 0, tipIntent, PendingIntent.FLAG_UPDATE_CURRENT);/**设计点击后的操作*/
		views.setOnClickPendingIntent(R.id.w_ll, mainIntent);/**天气数据部分开启进程*/
		views.setOnClickPendingIntent(R.id.wt_rl, mainIntent);
		if (layoutId == R.layout.widget || layoutId == R.layout.widget_resize) {
			// If the Qiku calendar package is installed, its activity is targeted directly.
			// Otherwise the calendar content URI is viewed, and the in-app WebCalendar is used
			// when no activity can resolve it.
			Uri calendarUri = Uri.parse("content://com.android.calendar/time/");
			Intent calendarIntent = new Intent(Intent.ACTION_VIEW, calendarUri);
			PackageInfo qikuCal = null;

			// 判断并调用奇酷日历
			try {
				qikuCal = context.getPackageManager().getPackageInfo(
						"com.qiku.android.calendar", 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (qikuCal == null) {
				if(!AppUtils.canResolveIntent(context, calendarIntent)){/**判断公历的intent是否可以被处理*/
					calendarIntent.setClass(context, WebCalendar.class);
				}
			} else {
				calendarIntent.setComponent(new ComponentName(
						"com.qiku.android.calendar",
						"com.qiku.android.calendar.ui.MenuAnimationActivity2"));
			}

			PendingIntent calendar = PendingIntent.getActivity(context, 0,
					calendarIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.date, calendar);
			views.setOnClickPendingIntent(R.id.lunar, calendar);
			views.setOnClickPendingIntent(R.id.week, calendar);
		}
		
		if (hasAlarmClock) {
			views.setOnClickPendingIntent(R.id.time, PendingIntent.getActivity(context, 0,
					alarmClockIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		// Any layout other than widget_resize and widget_small maps to IperWidget. Every placed
		// instance of the chosen provider receives the same views.
		Class<?> providerClass = IperWidget.class;/**默认的一个widget*/
		if (layoutId == R.layout.widget_resize) {
			providerClass = IperWidgetResize.class;
		}else if(layoutId == R.layout.widget_small){
			providerClass = IperWidgetSmall.class;/**小widget*/
		}
		ComponentName thisWidget = new ComponentName(context, providerClass);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(thisWidget);/**获取已添加的widget并更新*/
		widgetManager.updateAppWidget(appWidgetIds, views);
	}
	
	/**
	 * Holds the texts and PM state for one update. pmLevel starts at 0 and the weather text starts
	 * as the refresh prompt, so an update without data still shows something.
	 */
	private class WidgetData {/**widget的数据*/
		String cityName = "";
		String period = "";
		String weather = "请点此刷新天气";
		String temperature = "";
		String warningPrefix = "";
		String warnings = "";
		String wind = "";
		int pmLevel;
		boolean pmVisible;
	}
}
