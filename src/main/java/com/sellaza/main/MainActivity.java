/*
 * Drives the main screen. It inserts a sliding page layout once the start layout has been
 * measured, runs a background thread that updates the clock and rotates the headlines, and sends
 * HttpClientTask requests whose responses come back as tagged messages. Tags 100, 106 and 107
 * carry a city forecast: it is stored through CityStore, may become the default city, and redraws
 * the views. Tag 800 carries real-time weather, which is cached and can patch the index value in
 * the stored forecast; tag 1000 carries headlines. The thread is started in onResume and stopped
 * in onPause.
 */
package com.sellaza.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.sellaza.R;
import com.sellaza.bean.Real;
import com.sellaza.net.HttpClientTask;
import com.sellaza.provider.WeatherRecord;
import com.sellaza.util.AppUtils;
import com.sellaza.util.ClockHelper;
import com.sellaza.util.DateUtil;
import com.sellaza.util.DialogHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    public static String apiUrl = "http://app.example/ssllq/ok121hk.jsp?k=";
	/**
	 * Zero until the first global layout pass; the layout listener uses it as a one-time guard, so
	 * the sliding layout is added only once.
	 */
	private int layoutWidth;
	private LinearLayout startLayout;
	private Animation repeatAnimation;
	SharedPreferences prefs;

	/** 时间 */
	TextView timeText, newsText, weatherPicText;
	/**
	 * Static so that the static showNextText can use it; it is reloaded in every onCreate.
	 */
	private static Animation fadeAnimation;

	/** 显示天气 */
	FrameLayout realContainer;
	/** 显示多日天气 */
	LinearLayout forecastContainer;
	/** 把实时天气显示到 real */
	WeatherViewBinder realWeatherBinder = new WeatherViewBinder();

	protected WeatherWidget weatherWidget;
	SlidingPageLayout slidingLayout;
	SlidingPageLayout cityMenuLayout;
	/**
	 * City acted on by context-menu item 1; while it is null, that item does nothing.
	 */
	String selectedCity;

	/** 更新天气时显示加载框 */
	private LinearLayout loadingLayout;
	/** 自动定位失败时显示的对话框 */
	private AlertDialog retryDialog;
	
	
	/**
	 * A new thread is created in each onResume; onPause clears its running flag and interrupts it.
	 */
	private RefreshThread refreshThread;
	@SuppressLint("NewApi")
	public static void applyFadeTransition(Activity activity) {
		activity.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	private Handler handler = new Handler();

	public static ArrayList<String> texts = new ArrayList<String>();
	/**
	 * Index of the next headline. It is reset to 0 whenever it is out of range, so a list that
	 * shrank or an index that ran past the end simply wraps.
	 */
	private static int textIndex;

	/**
	 * Synchronized on the class, so the bounds check, the display and the increment happen as one
	 * step. Example with three texts: index 2 shows the third text and becomes 3, and the next
	 * call resets it to 0 and shows the first. Any error is printed and swallowed.
	 */
	public static synchronized void showNextText(TextView newsText) {
		try {
			if (texts.size() == 0) {
				return;
			}
			newsText.startAnimation(fadeAnimation);
			if (textIndex < 0 || textIndex >= texts.size()) {
				textIndex = 0;
			}
			newsText.setText(texts.get(textIndex));
			textIndex++;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}


	/**
	 * The dialog is built once and reused on later failures. One button shows the loading view and
	 * starts location with request code 107, whose result arrives in onTag107Message; the other
	 * button finishes the activity.
	 */
	private void showLocationFailedDialog() {
		if (retryDialog == null) {
			retryDialog = new AlertDialog.Builder(this)
					.setTitle("\u81ea\u52a8\u5b9a\u4f4d\u5931\u8d25")
					.setMessage("\u8bf7\u786e\u8ba4\u624b\u673a\u4fe1\u53f7\u6b63\u5e38\u540e\u91cd\u8bd5")
					.setPositiveButton("\u91cd\u8bd5",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									showLoadingView();
									SelectActivity.locateCity(MainActivity.this,
											107);
								}
							})
					.setNegativeButton("\u9000\u51fa",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							}).create();
		}
		// Reflection replaces the handler held inside the dialog's mAlert object with a
		// DialogHandler for this dialog. If a field is missing or inaccessible, the exception is
		// ignored and the dialog keeps its own handler.
		try {
			// 替换对话框内部的 Handler
			Field field = retryDialog.getClass().getDeclaredField("mAlert");
			field.setAccessible(true);
			Object obj = field.get(retryDialog); // mAlert
			field = obj.getClass().getDeclaredField("mHandler");
			field.setAccessible(true);
			field.set(obj, new DialogHandler(retryDialog));
		} catch (Exception e) {
		}
		retryDialog.show();
	}

	@Override
	protected void onAppFinished() {
		// Shutdown waits 500 ms, then the process ends with System.exit(0); an error from the call
		// before it is printed, so the exit still happens.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					com.b.a.b.c(getApplication());
				} catch (Throwable t) {
					t.printStackTrace();
				}
				System.exit(0);
			}
		}, 500);
	}

	@Override
	protected void onTag100Message(Intent data) {
		// Hides the loading view and any retry dialog before the result is checked. Unlike the
		// DetailedActivity override, this one needs a non-null intent.
		dismissLoadingDialog();
		if (retryDialog != null) {
			retryDialog.dismiss();
		}
		boolean success = data.getBooleanExtra("succes", false);

		if (!success) {
			AppUtils.showToast(this, R.string.net_error);
		} else {
			String json = data.getStringExtra("result");
			json = ActionNotificationService.stripNoWindDirection(json);
			WeatherRecord newCity = new WeatherRecord(json);
			// The default city can change only when saveCity returns a positive count; the new
			// city then becomes the default if no default is set or the default differs.
			int saved = CityStore.saveCity(this, newCity);
			AppUtils.showToast(this, "成功刷新:" + newCity.name, Toast.LENGTH_SHORT);
			if (saved > 0) {
				String defaultCity = AppPrefs.getDefaultCityId(this);
				// 设为默认城市
				if (defaultCity == null || !defaultCity.equals(newCity.cityId)) {
					AppPrefs.setDefaultCityId(this, newCity.cityId);
				}
			}
			// The views are rebuilt from what CityStore now holds rather than from newCity, with
			// netLoad true so real-time weather is requested again.
			updateViews(CityStore.loadCity(this, newCity.cityId), true);

			if (cityMenuLayout != null) {
				cityMenuLayout.reloadMenu();
			}
		}
	}
	
	/**
	 * netLoad true makes loadWeather request fresh real-time data; false lets it bind a cached
	 * record younger than 15 minutes. New WeatherWidget and WeatherCardRenderer instances are
	 * created for the containers on every call.
	 */
	public void updateViews(WeatherRecord cityInfo, boolean netLoad) {
		
		// update views
		new WeatherWidget(realContainer).onDataUpdate(cityInfo);
		if (realWeatherBinder != null)
			loadWeather(netLoad);
		new WeatherCardRenderer(forecastContainer).showCity(cityInfo);
	}

	public void refreshRealtime(String cityId) {
		// Only ids of at most 9 characters that start with 101 are requested; any other id is
		// ignored without a dialog or toast. The R.string.replaceA placeholder in both templates
		// is replaced by the id, and the current time in milliseconds is appended to the first
		// URL.
		if (cityId != null && cityId.length() <= 9 && cityId.startsWith("101")) {
			showLoadingDialog();
			HttpClientTask task = new HttpClientTask(this);
			String url = "http://d1.weather.com.cn/sk_2d/AAAAAAAA.html?_=".replace(
					getString(R.string.replaceA), cityId)
					+ System.currentTimeMillis();
			String normalUrl = "http://baidu.weather.com.cn/mweather/AAAAAAAA.shtml"
					.replace(getString(R.string.replaceA), cityId);
			// Request tag 800 routes the response to onTag800Message.
			task.requestFull(800, url, null, app.handler, false, normalUrl);
			AppUtils.showToast(this, "正在更新实时天气");
		}
	}

	public void loadWeather(boolean refresh) {
		String cityId = AppPrefs.getDefaultCityId(this);
		if (cityId != null) {
			RealWeatherHolder data = CityStore.loadWeather(this, cityId);
			View real = findViewById(R.id.real_ll);
			/* 时间超过 15 分钟才刷新 */
			if (refresh
					|| data == null
					|| System.currentTimeMillis() - data.timestamp > 15 * 60 * 1000) {
				real.setVisibility(View.INVISIBLE);
				refreshRealtime(cityId);
				requestNews();
			} else {
				// Fresh cached data is bound directly, with false, so no network request is made.
				realWeatherBinder.bindWeather(realContainer, data, false);
			}
		}
	}

	void cancelNotification() {
		((NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE))
				.cancel(0);
	}

	@Override
	protected void onTag1000Message(Intent data) {
		// The superclass handles the message before this class parses the headlines.
		super.onTag1000Message(data);
		boolean success = data.getBooleanExtra("succes", false);
		String result = data.getStringExtra("result");
		if (success) {// handle success
			try {
				// Only the title and url of each data item are kept; the new array is saved
				// through setDfJson and loaded before the next headline is shown. A missing key or
				// a malformed result aborts the whole update, and the error is printed.
				JSONArray hotkeys = new JSONArray();
				JSONArray array = new JSONObject(result).getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					JSONObject obj = new JSONObject();
					obj.put("title", item.getString("title"));
					obj.put("url", item.getString("url"));
					hotkeys.put(obj);
				}
				AppPrefs.setDfJson(getApplicationContext(), hotkeys.toString());
				HotkeyLoader.loadHotkeysFromArray(hotkeys);
				showNextText(newsText);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	@Override
	protected void onTag800Message(Intent data) {
		dismissLoadingDialog();
		boolean success = data.getBooleanExtra("succes", false);
		if (success) {
			String realWeather = data.getStringExtra("result");
			// Text before the first brace is dropped. Only an offset above 0 takes this path, so a
			// response that starts directly with { or has no brace at all takes the empty-record
			// path below.
			int offset = realWeather.indexOf("{");
			try {
				RealWeatherHolder weatherData = new RealWeatherHolder();
				// The time is set before parsing, so even the empty record cached below carries a
				// timestamp, and loadWeather then waits 15 minutes before asking again.
				weatherData.timestamp = System.currentTimeMillis();
				if (offset > 0) {// 非标准的 json 格式, 需要处理
					realWeather = realWeather.substring(offset);
					if (realWeatherBinder != null && realContainer != null) {
						Gson parser = new Gson();
						weatherData.weather = parser.fromJson(realWeather,
								Real.class);
						String city = weatherData.weather.getCity();
						realWeatherBinder.bindWeather(realContainer, weatherData, true);
						// cache weather
						CityStore.saveWeather(this, city, weatherData);
						AppUtils.showToast(this, R.string.net_real_ok);
						
						// 用实时数据替换缓存中的指数
						String aqi = weatherData.weather.getAqi();
						// Only a non-empty, all-digit aqi is spliced into the stored forecast.
						if (!TextUtils.isEmpty(aqi)
								&& TextUtils.isDigitsOnly(aqi)) {
							WeatherRecord cityInfo = CityStore.loadCity(
									this, city);
							if (cityInfo != null) {
								// Worked example of the splice: if "value" starts at 100 and the
								// next quote searched from 110 is at 113, the text keeps
								// characters 0 to 109, then the aqi, then everything from 112 on.
								// The 15-character limit rejects matches that are farther apart.
								int aindex = cityInfo.json.indexOf("value"); // 指数开始
								int aEnd = cityInfo.json.indexOf("\"",
										aindex + 10); // 指数结束
								if (aindex > 0 && aEnd > 0 && aEnd > aindex
										&& aEnd - aindex <= 15) {
									String sb = cityInfo.json.substring(0,
											aindex + 10)
											+ weatherData.weather.getAqi()
											+ cityInfo.json.substring(aEnd - 1);
									cityInfo.json = sb;
									WeatherReport report = new WeatherReport(
											cityInfo.json);
									// The patched json is stored only when reparsing it still
									// yields at least one daily forecast; a parse exception falls
									// through to the silent catch.
									if (report.getDailyForecasts().size() > 0) {
										CityStore.saveCity(this, cityInfo);
									}
								}
							}
						}
						// Returning here skips the empty-record path.
						return;
					}
				}
				// 没有可用数据, 按请求地址中的城市缓存空记录
				String requestUrl = data.getStringExtra("url");
				int cityStart = requestUrl.indexOf("sk_2d/");
				int dotHtml = requestUrl.indexOf(".html");
				String cityId = requestUrl.substring(cityStart
						+ "sk_2d/".length(), dotHtml);
				CityStore.saveWeather(this, cityId, weatherData);
				AppUtils.showToast(this, R.string.net_real_nocity);
			} catch (Exception e) {
			}
		} else {
			AppUtils.showToast(this, R.string.net_error);
		}
	}

	public boolean isLoadingVisible() {
		return loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE;
	}

	void showLoadingView() {
		// Calls the superclass version directly, bypassing this class's override and its
		// cityMenuLayout check.
		super.showLoadingDialog();
	}

	@Override
	protected void onTag107Message(Intent data) {
		boolean success = data.getBooleanExtra("succes", false);
		if (success) {
			// A successful location result is handled exactly like a city forecast message; a
			// failure shows the retry dialog again. The loading view is hidden in both cases.
			onTag100Message(data);
		} else {
			AppUtils.showToast(this, R.string.net_error);
			showLocationFailedDialog();
		}
		hideLoadingView();
	}

	void hideLoadingView() {
		super.dismissLoadingDialog();
	}

	@Override
	protected void onTag106Message(Intent data) {
		onTag100Message(data);
	}

	@Override
	protected void showLoadingDialog() {
		// Does nothing until cityMenuLayout is set. If the view is already visible, the animation
		// is not restarted.
		if (cityMenuLayout == null)
			return;
		if (loadingLayout == null || loadingLayout.getVisibility() != View.VISIBLE) {
			TextView text = (TextView) findViewById(R.id.loading_text);
			loadingLayout = (LinearLayout) findViewById(R.id.loading);
			// The rotating glyph is drawn with the application's cached typeface.
			text.setTypeface(app.getTypeface());
			text.setText("\ue827");
			loadingLayout.setVisibility(View.VISIBLE);
			Animation rotate = AnimationUtils.loadAnimation(this,
					R.anim.loading_anim);
			text.startAnimation(rotate);
		}
	}

	@Override
	protected void dismissLoadingDialog() {
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	public void requestNews() {
		HttpClientTask task = new HttpClientTask(this);
		// Request tag 1000 sends the response to onTag1000Message.
		task.requestWithReferer(1000, "http://newswifiapi.dftoutiao.com/newspool/topnews?qid=YOUR_QID", null,
				app.handler);
	}

	void startTimeAnimation() {
		if (weatherPicText != null && weatherPicText.getText().length() > 0) {
			weatherPicText.startAnimation(repeatAnimation);
		}
	}

	public void stopRefreshThread() {
		// The interrupt wakes the thread from its sleep, so it sees the cleared flag sooner;
		// refreshThread must not be null here.
		refreshThread.interrupt();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open sliding menu; it leaves the activity only when no sliding
		// layout exists yet or menuState is 0.
		if (slidingLayout == null || slidingLayout.menuState == 0)
			super.onBackPressed();
		else
			slidingLayout.settleAfterScroll();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id 1 deletes selectedCity only while more than one city is stored. Deleting the
		// default city moves the default to the first remaining city and redraws the views. The
		// city menu is reloaded whether or not the delete happened.
		switch (item.getItemId()) {
		case 1:
			if (selectedCity != null) {
				String defaultCity = AppPrefs.getDefaultCityId(this);
				List<WeatherRecord> cities = CityStore
						.loadAllCities(this);
				if ((cities == null ? 0 : cities.size()) > 1) {
					CityStore.deleteCity(this, selectedCity);
					if (defaultCity != null && defaultCity.equals(selectedCity)) {
						String newDefault = CityStore
								.loadFirstCityId(this);
						AppPrefs.setDefaultCityId(this, newDefault);
						updateViews(
								CityStore.loadCity(this, newDefault),
								false);
					}
					AppUtils.showToast(this, "成功删除", Toast.LENGTH_SHORT);
				} else {
					AppUtils.showToast(this,
							"只剩一个城市了\n您必须添加城市才能继续删除", Toast.LENGTH_LONG);
				}
				if (cityMenuLayout != null) {
					cityMenuLayout.reloadMenu();
				}
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyFadeTransition(this);
		
		prefs = getPreferences(MODE_PRIVATE);
		repeatAnimation = AnimationUtils.loadAnimation(this, R.anim.wt_pic_repeat);
		fadeAnimation = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in);
		setContentView(R.layout.start);
		startLayout = (LinearLayout) findViewById(R.id.start);
	        timeText = (TextView) findViewById(R.id.time_text);

		// The listener fires on every layout pass; layoutWidth limits the setup to the first pass
		// that has a width.
		startLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (layoutWidth == 0) {
							layoutWidth = startLayout.getWidth();
							slidingLayout = new SlidingPageLayout(
									MainActivity.this, startLayout
											.getWidth(), startLayout
											.getHeight());
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									startLayout.getWidth(),
									startLayout.getHeight());
							slidingLayout.setLayoutParams(params);
							startLayout.addView(slidingLayout);
							cancelNotification();
						}
					}
				});
		// The next alarm is scheduled on every creation; the background service starts only when
		// AppPrefs.isBgsEnabled returns true.
		ActionNotificationService.scheduleNextAlarm(this);
		if (AppPrefs.isBgsEnabled(this)) {
			Intent svc = new Intent(this, ActionNotificationService.class);
			startService(svc);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the menu key is handled here: it toggles the sliding menu and consumes the event.
		// Other keys, or the menu key before the layout exists, go to the superclass.
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		if (slidingLayout != null) {
			ret = true;
			if (slidingLayout.menuState != 0) {
				slidingLayout.settleAfterScroll();
			} else {
				slidingLayout.openMenuAnimated();
			}
		}
		break;
	}
		if (ret) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		if (weatherPicText != null && weatherPicText.getText().length() > 0) {
			weatherPicText.clearAnimation();
		}
		//关闭刷新线程
		if(refreshThread != null){
			
	        	// Clearing the flag and interrupting lets the loop end after its current pass.
	        	refreshThread.running = false;
	        	stopRefreshThread();
		}
		
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		startTimeAnimation();
		refreshThread = new RefreshThread(this);
		// Marked as a daemon, so this thread does not keep the process alive.
		refreshThread.setDaemon(true);
		refreshThread.start();
		super.onResume();
	}
	 /**
	  * Each pass rotates the headline on the UI thread, but only for hk values 002 and 004 with a
	  * non-empty list. It then posts a clock update and sleeps 4 s for 004 and 2 s otherwise.
	  */
	 private static class RefreshThread extends Thread
 	{
 	        boolean running = true;
		MainActivity activity;
	        RefreshThread(MainActivity mainActivity) {
	        	this.activity = mainActivity;
		}
		public void run()
	        {
	                while(running)
	                {
						// Read on every pass, so a changed preference takes effect on the next
						// loop; the value must not be null.
						String hk = AppPrefs.getHkValue(activity);
	                    if (hk.equals("002") || hk.equals("004")) {
                            if (activity.newsText != null && textIndex >= 0) {
							if (texts != null && texts.size() > 0)
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
								showNextText(activity.newsText);
								}
								});
                            }
	                    }
	                        activity.runOnUiThread(new Runnable () {
	                                public void run () {
	                                        if (activity.timeText != null) {
								// The ClockHelper prefix is followed by the weekday, then on a new
								// line the year, month, day and time.
								String timeStr = DateUtil.formatTime(
										new ClockHelper().getPatternPrefix()
												+ " E\nyyyy年MM月dd日 HH:mm",
										System.currentTimeMillis());
											activity.timeText
													.setText(timeStr);
								}
	                                }
	                        });
	                     
	                        try {
						// An interrupt just ends the sleep early; the loop then checks running
						// again.
						Thread.sleep(hk.equals("004") ? 4000 : 2000);
	                        } catch (InterruptedException error) {
	                        }
	                }
	        }
 	}
}
