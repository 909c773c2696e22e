/*
 * Robolectric tests of the three home-screen widget providers, ActionNotificationService and
 * ActionReceiver, run against the rule's server and a city record saved through saveCity or
 * CityStore. widget() creates one widget with the shadow AppWidgetManager, delivers an update
 * broadcast to a fresh provider and returns the rendered view, so each call shows what the latest
 * update drew. Service tests start the service with one boolean extra, checkNow or checkAlarm, and
 * read the notification with id 0. Expectations that depend on the local hour branch on
 * dailyNotificationDue. Alarm tests read the next alarm recorded by the shadow AlarmManager.
 */
package com.sellaza.main;

import static com.sellaza.main.AppTestSupport.idleUntil;
import static com.sellaza.main.AppTestSupport.saveCity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.sellaza.IperWidget;
import com.sellaza.IperWidgetResize;
import com.sellaza.IperWidgetSmall;
import com.sellaza.R;
import com.sellaza.provider.WeatherRecord;
import com.sellaza.provider.WtContract.WtColumns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import stub.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetAndServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();

    private View widget(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Asks for exactly one widget instance of the given layout and keeps its id.
        int id = shadowOf(manager).createWidgets(provider, layout, 1)[0];
        // the minute alarm's update broadcast reaches each provider
        provider.newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        // The view built from the RemoteViews the provider last pushed for this id.
        return shadowOf(manager).getViewFor(id);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private Notification notification() {
        // Returns null when nothing has been posted under id 0; the before-8:00 branches rely on
        // that.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private void startService(String extra) {
        // create() and then startCommand(flags 0, startId 1) runs onStartCommand with the intent
        // that carries the extra.
        Robolectric.buildService(ActionNotificationService.class,
                new Intent(app, ActionNotificationService.class).putExtra(extra, true)).create().startCommand(0, 1);
    }

    private static boolean dailyNotificationDue() {
        // The daily notification is expected only from 8:00 local time, so tests run earlier in
        // the day check for its absence instead.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 8;
    }

    @Test
    public void widgetsShowCityWeatherAndForecastLines() throws Exception {
        saveCity(app, "101010100");
        AppPrefs.setDefaultCityId(app, "101010100");

        View big = widget(IperWidget.class, R.layout.widget);
        // The report for 101010100 carries one 大风 warning (WeatherReportTest asserts this), which
        // gives the 警 marks on the city name and on today's line.
        assertEquals("警-北京", text(big, R.id.cityname));
        assertTrue(text(big, R.id.weather).endsWith("晴"));
        assertTrue(text(big, R.id.w_t02).startsWith("今天：(警)晴"));
        // Tomorrow's line has no warning mark; the mark applies to today only.
        assertTrue(text(big, R.id.w_t03).startsWith("明天：晴"));
        assertTrue(text(big, R.id.w_t01).startsWith("北京："));

        View resize = widget(IperWidgetResize.class, R.layout.widget_resize);
        assertTrue(text(resize, R.id.weather).startsWith("大风预警"));
        assertEquals("大风", text(resize, R.id.wind));

        View small = widget(IperWidgetSmall.class, R.layout.widget_small);
        assertTrue(text(small, R.id.weather).startsWith("警-北京:"));
        assertTrue(text(small, R.id.w_t02).startsWith("今天：(警)"));
    }

    @Test
    public void aShorterForecastClearsTheOldLinesAndAnEmptyOneLeavesThemBlank() throws Exception {
        // saveCity returns the stored record, so its json can be edited and saved again.
        WeatherRecord record = saveCity(app, "101010100");
        AppPrefs.setDefaultCityId(app, "101010100");
        assertTrue(text(widget(IperWidget.class, R.layout.widget), R.id.w_t03).startsWith("明天："));

        // yesterday's night and today's day and night: one line left
        JSONObject json = new JSONObject(record.json);
        JSONArray days = json.getJSONArray("main_weather");
        // Keeps entries 0 to 2, which are yesterday's night and today's day and night, so no data
        // for tomorrow remains.
        json.put("main_weather", new JSONArray().put(days.get(0)).put(days.get(1)).put(days.get(2)));
        record.json = json.toString();
        CityStore.saveCity(app, record);
        View big = widget(IperWidget.class, R.layout.widget);
        assertTrue(text(big, R.id.w_t02).startsWith("今天："));
        // Empty, not the "明天：" line from the first update, which shows the provider clears lines
        // it has no data for.
        assertEquals("", text(big, R.id.w_t03));

        json.put("main_weather", new JSONArray());
        record.json = json.toString();
        CityStore.saveCity(app, record);
        // With no entries at all, today's line is blank as well.
        assertEquals("", text(widget(IperWidget.class, R.layout.widget), R.id.w_t02));
    }

    @Test
    public void withoutACityCheckNowPromptsFromEightOn() {
        // No city is saved and no default is set, so the check has nothing to fetch for.
        startService("checkNow");
        if (dailyNotificationDue()) {
            assertEquals("随身天气:获取天气失败", notification().tickerText);
        } else {
            assertNull(notification());
        }
    }

    @Test
    public void checkNowRefreshesAStaleCityAndPostsTheDailyNotification() throws Exception {
        saveCity(app, "101010100");
        AppPrefs.setDefaultCityId(app, "101010100");
        ContentValues stale = new ContentValues();
        // Twenty-four hours back is earlier than the latest update slot at any hour, so the record
        // counts as stale whenever the test runs.
        stale.put("time", System.currentTimeMillis() - 24 * 3600 * 1000L);
        // The row is addressed as contentUri plus the city id, and only its time column is
        // changed.
        app.getContentResolver().update(Uri.parse(WtColumns.contentUri + "/101010100"), stale, null, null);

        startService("checkNow");
        // A timestamp within the last minute means the service fetched and stored a fresh report.
        idleUntil(() -> System.currentTimeMillis() - CityStore.loadCity(app, "101010100").timestamp < 60000);
        if (dailyNotificationDue()) {
            assertTrue(notification().tickerText.toString().startsWith("北京:"));
        } else {
            assertNull(notification());
        }
    }

    @Test
    public void checkAlarmStoresAChangedWarningAndPostsTheAlert() throws Exception {
        WeatherRecord record = new WeatherRecord(new WeatherServer().report("101010100"));
        JSONObject json = new JSONObject(record.json);
        // The stored warning list is emptied, so the server's 大风 warning is new to the service.
        json.put("alarm", new JSONArray());
        record.json = json.toString();
        CityStore.saveCity(app, record);
        AppPrefs.setDefaultCityId(app, "101010100");

        startService("checkAlarm");
        idleUntil(() -> notification() != null);
        // The ticker ends with the warning text and its level, and the stored alarm list now holds
        // that warning with the blue colour.
        assertTrue(notification().tickerText.toString().endsWith("大风(蓝色预警);"));
        JSONArray alarm = new JSONObject(CityStore.loadCity(app, "101010100").json).getJSONArray("alarm");
        assertEquals("大风", alarm.getJSONObject(0).getString("text"));
        assertEquals("#990052A3", alarm.getJSONObject(0).getString("color"));
    }

    @Test
    public void plainStartKeepsTheHourlyAlarmAndTheFinishActionStopsTheService() throws Exception {
        // Started with no extras: a plain start.
        ActionNotificationService service = Robolectric.buildService(ActionNotificationService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // Integer division floors the time to the hour. For example, at 10:20 it gives 10:00, and
        // adding one hour gives 11:00, so the alarm must fall between 11:15 inclusive and 12:00
        // exclusive.
        long nextHour = System.currentTimeMillis() / 3600000 * 3600000 + 3600000;
        assertTrue(alarm.triggerAtTime >= nextHour + 900000 && alarm.triggerAtTime < nextHour + 3600000);

        app.sendBroadcast(new Intent("com.sellaza.finish"));
        // Lets the main looper deliver the finish broadcast before the stop is checked.
        AppTestSupport.idle(1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void triggerReschedulesTheMinuteAlarmAndStartsTheChecks() {
        // Boot completed serves as the trigger that schedules the alarm.
        new ActionReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(60000, alarm.interval);
        // A repeating alarm every 60000 ms whose first firing is on a whole minute.
        assertEquals(0, alarm.triggerAtTime % 60000);
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("checkAlarm", false));
        // a second trigger within 30 minutes does not check the warnings again
        shadowOf(app).clearStartedServices();
        new ActionReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent next;
        // Drains every service started by the second trigger; none of them may ask for the warning
        // check.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(next.getBooleanExtra("checkAlarm", false));
        }
    }
}
