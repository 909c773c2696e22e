/*
 * Runs the background weather and warning checks and shows what they find as status-bar
 * notifications. ActionReceiver starts it with a checkAlarm or checkNow extra, while a plain start
 * or the hourly alarm from scheduleNextAlarm runs the scheduled check, and onStart picks the path.
 * Network replies come back through ResultHandler, tagged by message.what; it saves the city
 * record via CityStore, may post a notification, and then calls stopIfDisabled. The service
 * therefore ends after each job unless the background setting keeps it running. While it is alive
 * it stays in the foreground and forwards screen-on, time-tick and finish broadcasts to
 * ActionReceiver.handleTrigger.
 */
package com.sellaza.main;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.sellaza.R;
import com.sellaza.net.HttpClientTask;
import com.sellaza.net.HttpResult;
import com.sellaza.net.RequestHelper;
import com.sellaza.provider.WeatherRecord;
import com.sellaza.util.DateUtil;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionNotificationService extends Service {
    /**
     * Hours of the day (0–23, local time) in which a plain start also fetches weather.
     * ActionReceiver.handleTrigger tests the same three hours literally, so change both together.
     */
    private static final int[] checkHours = {8, 11, 18};
    /**
     * Only element 0 is read: no weather notification is shown before this hour.
     */
    private static final int[] earliestHour = {8};
    /**
     * Warning level names matched against the w7 group; index i pairs with colorValues[i].
     */
    private static final String[] colorNames = {"蓝色", "黄色", "橙色", "红色", "白色"};
    /**
     * ARGB colours stored with each warning. Element 4 is the fallback when the level name matches
     * none of colorNames.
     */
    private static final String[] colorValues = {"#990052A3", "#99FFCC33", "#99FF850A", "#99CC0000", "#66FFFFCC"};
    /**
     * Set to true only when the finish broadcast arrives, just before stopSelf.
     */
    private boolean finished;
    /**
     * Created with the service, so it binds to the looper of the thread that constructs the
     * service, and replies are handled there.
     */
    private final ResultHandler handler = new ResultHandler(this);
    /**
     * Registered in onCreate and unregistered in onDestroy. While the service lives, every
     * matching broadcast, not just finish, is passed to ActionReceiver.handleTrigger.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellaza.finish".equals(intent.getAction())) {
                ActionNotificationService.this.finished = true;
                ActionNotificationService.this.stopSelf();
            }
            // This also runs for the finish action after stopSelf, so a finish broadcast still
            // refreshes the alarms and may start checks.
            ActionReceiver.handleTrigger(context, intent);
        }
    };

    /**
     * Replaces every occurrence of the wind phrase with the shorter word before the reply is
     * parsed and cached; input must be non-null.
     */
    public static String stripNoWindDirection(String input) {
        return input.replace("无持续风向", "无");
    }

    /**
     * Example: at 10:20:00 the rest of the hour is 40 minutes, giving 11:00:00. Adding 15 minutes
     * and nextInt(260) × 10 s puts the alarm between 11:15:00 and 11:58:10.
     */
    public static void scheduleNextAlarm(Context context) {
        long now = System.currentTimeMillis();
        Random random = new Random();
        // start of the next hour, plus 15 minutes and a random offset of up to 2590 seconds
        long delay = AlarmManager.INTERVAL_HOUR - now % AlarmManager.INTERVAL_HOUR + AlarmManager.INTERVAL_FIFTEEN_MINUTES + Math.abs(random.nextInt(260)) * 10000;
        scheduleAlarm(context, now + delay);
    }

    /**
     * The pending intent starts this service with action com.sellaza.notify and no extras, so
     * onStart takes its plain branch and schedules the following alarm itself.
     */
    private static void scheduleAlarm(Context context, long triggerTime) {
        Intent intent = new Intent();
        intent.setClass(context, ActionNotificationService.class);
        intent.setAction("com.sellaza.notify");
        // Request code 0 plus the fixed action means every call maps to the same pending intent.
        PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first keeps at most one pending alarm. RTC_WAKEUP fires even while the device
        // sleeps.
        manager.cancel(pending);
        manager.set(AlarmManager.RTC_WAKEUP, triggerTime, pending);
    }

    /**
     * Compares year, month and day in the default time zone. For example, 23:59 and 00:01 of the
     * next day give false.
     */
    public static boolean isSameDay(long firstTime, long secondTime) {
        Calendar first = Calendar.getInstance();
        Calendar second = Calendar.getInstance();
        first.setTimeInMillis(firstTime);
        second.setTimeInMillis(secondTime);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) && first.get(Calendar.MONTH) == second.get(Calendar.MONTH)
                && first.get(Calendar.DAY_OF_MONTH) == second.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Linear search; returns false for an empty array.
     */
    private static boolean contains(int[] values, int target) {
        for (int value : values) {
            if (value == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the once-a-day weather notification. With null data it shows a prompt to open the app.
     * Otherwise the title comes from the city and PM reading, and the text from the display state
     * chosen by WeatherWidget.computeState.
     */
    private static void showWeatherNotification(Context context, String data) {
        String pmLabel;
        int pmValue;
        if (!AppPrefs.isPushEnabled(context)) return;
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Before this hour nothing is shown and the day's stamp is left untouched, so a later
        // check the same day can still post.
        if (hour < earliestHour[0]) return;
        long lastShown = AppPrefs.getLongPref(context, "notifytap");
        long now = System.currentTimeMillis();
        // shown at most once a day
        if (isSameDay(lastShown, now)) return;
        // The stamp is written before the content is built, so the null-state return below still
        // uses up today's notification.
        AppPrefs.saveLongPref(context, "notifytap", now);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.icon = R.drawable.ic_launcher;
        notification.defaults = Notification.DEFAULT_SOUND;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(context, MainActivity.class);
        // FLAG_CANCEL_CURRENT replaces any earlier launch intent with request code 0, which
        // showAlertNotification also uses.
        notification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_notify);
        if (data == null) {
            remoteViews.setTextViewText(R.id.title, "点此自动获取天气");
            remoteViews.setTextViewText(R.id.text, "操作前请确认手机信号正常");
            notification.tickerText = "随身天气:获取天气失败";
        } else {
            WeatherReport report = new WeatherReport(data);
            // computeState may return null; then nothing is posted.
            WeatherWidget.DisplayState displayState = WeatherWidget.computeState(report.getDailyForecasts());
            if (displayState == null) {
                return;
            }
            pmLabel = "";
            boolean hasWarning = false;
            // Example: description X with value "215" gives the label " X(215)" and, since 215 ≥
            // 200, the warning icon. An unparseable value counts as 0 and never warns.
            if (displayState.entry.pmDescription != null) {
                pmLabel = " " + displayState.entry.pmDescription + "(" + displayState.entry.pmValue + ")";
                try {
                    pmValue = Integer.parseInt(displayState.entry.pmValue);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    pmValue = 0;
                }
                hasWarning = pmValue >= 200;
            }
            remoteViews.setTextViewText(R.id.title, report.cityName + pmLabel);
            // The time shown is the hour of this check as H:00, not a time taken from the data.
            remoteViews.setTextViewText(R.id.text, WidgetUpdater.getPeriodLabel(displayState) + displayState.entry.weather + " " + displayState.entry.tempHigh + "° (更新于" + hour + ":00)");
            notification.tickerText = report.cityName + ":" + WidgetUpdater.getPeriodLabel(displayState) + displayState.entry.weather + " " + displayState.entry.tempHigh + "°" + pmLabel;
            int icon;
            // picType picks the small icon. Values below 2, including unparseable ones, give the
            // sun when dayType is 1 and the moon otherwise; 2 gives a cloud; the listed codes give
            // rain, snow or fog. Any other code keeps the launcher icon set above.
            try {
                icon = Integer.parseInt(displayState.entry.picType);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                icon = 0;
            }
            if (icon < 2) {
                if (displayState.entry.dayType == 1) {
                    notification.icon = R.drawable.sunicon;
                } else {
                    notification.icon = R.drawable.moon_stars;
                }
            } else if (icon == 2) {
                notification.icon = R.drawable.cloud;
            } else if ((icon >= 3 && icon <= 12) || icon == 19 || (icon >= 21 && icon <= 25)) {
                notification.icon = R.drawable.cloud_rain;
            } else if ((icon >= 13 && icon <= 17) || (icon >= 26 && icon <= 28)) {
                notification.icon = R.drawable.cloud_snow;
            } else if (icon == 18 || icon == 53 || icon == 20 || (icon >= 29 && icon <= 31)) {
                notification.icon = R.drawable.cloud_fog;
            }
            // A PM warning overrides whichever weather icon was picked.
            if (hasWarning) {
                notification.icon = R.drawable.cloud_warning;
            }
        }
        remoteViews.setInt(R.id.image, "setImageResource", R.drawable.ic_launcher);
        notification.contentView = remoteViews;
        // Id 0 is shared with showAlertNotification, so a new weather or alert notification
        // replaces the one already shown.
        manager.notify(0, notification);
    }

    /**
     * Posts a warning notification with no daily or hourly limit. It is skipped when pushes are
     * off or either string is null.
     */
    private static void showAlertNotification(Context context, String title, String text) {
        if (!AppPrefs.isPushEnabled(context) || title == null || text == null) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.icon = R.drawable.ic_launcher;
        notification.defaults = Notification.DEFAULT_SOUND;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(context, MainActivity.class);
        notification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_notify);
        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.text, text);
        notification.tickerText = title + ":" + text;
        // The small icon here is always the warning icon, overwriting the launcher icon assigned
        // above.
        notification.icon = R.drawable.cloud_warning;
        remoteViews.setInt(R.id.image, "setImageResource", R.drawable.ic_launcher);
        notification.contentView = remoteViews;
        manager.notify(0, notification);
    }

    /**
     * Builds the notification used to enter the foreground: the touming icon and a widget_notify
     * layout with no text set.
     */
    private static Notification createForegroundNotification(Context context) {
        Notification notification = new Notification();
        notification.icon = R.drawable.touming;
        notification.contentView = new RemoteViews(context.getPackageName(), R.layout.widget_notify);
        return notification;
    }

    /**
     * Puts the service in the foreground under id 10187. Below API 18 an empty Notification is
     * used. From 18 on, the built one is posted and InnerService is started with the same id.
     */
    private void startForegroundNotification() {
        try {
            if (android.os.Build.VERSION.SDK_INT < 18) {
                startForeground(10187, new Notification());
                return;
            }
            // the inner service takes the same notification id and stops, removing the visible notification
            startForeground(10187, createForegroundNotification(this));
            startService(new Intent(this, InnerService.class));
        } catch (Throwable th) {
            com.b.a.b.a(this, th);
        }
    }

    /**
     * ACTION_TIME_TICK reaches only receivers registered at runtime, so while the service lives,
     * handleTrigger runs once a minute and on each screen-on.
     */
    private void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("com.sellaza.finish");
        registerReceiver(this.finishReceiver, filter);
    }

    /**
     * Each check path ends here. When the background setting is off the service stops; otherwise
     * it stays up to keep the receiver and foreground state.
     */
    private void stopIfDisabled() {
        if (!AppPrefs.isBgsEnabled(this)) {
            stopSelf();
        }
    }

    private void checkWeather() {
        String lastCity = AppPrefs.getDefaultCityId(this);
        if (lastCity == null) {
            // With no default city, the prompt notification is shown with null data.
            showWeatherNotification(this, null);
            stopIfDisabled();
            return;
        }
        WeatherRecord cached = CityStore.loadCity(this, lastCity);
        // A request goes out only when a cached record exists and DateUtil.isBeforeTimeSlot
        // accepts now against its timestamp. Otherwise nothing is fetched or shown.
        if (cached == null || !DateUtil.isBeforeTimeSlot(System.currentTimeMillis(), cached.timestamp)) {
            stopIfDisabled();
        } else {
            // The reply arrives in ResultHandler, which calls stopIfDisabled itself, so this path
            // leaves stopping to the handler.
            new RequestHelper().sendReport(lastCity, this, this.handler);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.finished = false;
        // The receiver is registered here and unregistered in onDestroy, so the two must stay
        // paired.
        registerFinishReceiver();
        super.onCreate();
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(this.finishReceiver);
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * checkAlarm fetches the warning page and checkNow runs checkWeather. Any other start,
     * including a null intent after a restart and the hourly alarm, reschedules the alarm and
     * checks only during checkHours.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        boolean checkAlarm = false;
        boolean checkNow = false;
        if (intent != null) {
            checkAlarm = intent.getBooleanExtra("checkAlarm", false);
            checkNow = intent.getBooleanExtra("checkNow", false);
        }
        if (checkAlarm) {
            String defaultCity = AppPrefs.getDefaultCityId(this);
            if (defaultCity == null) {
                stopIfDisabled();
                return;
            }
            // Tag 900 routes the reply to the warning branch of ResultHandler. The default city id
            // is put into both addresses through the replaceA string, and the appended time makes
            // each first address distinct.
            new HttpClientTask(this).requestAsync(900, "http://d1.weather.com.cn/dingzhi/AAAAAAAA.html?_=".replace(getString(R.string.replaceA), defaultCity) + System.currentTimeMillis(), "http://baidu.weather.com.cn/mweather/AAAAAAAA.shtml".replace(getString(R.string.replaceA), defaultCity), this.handler);
        } else if (checkNow) {
            checkWeather();
        } else {
            // Rescheduling first keeps the hourly chain going even when no check runs now.
            scheduleNextAlarm(this);
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (contains(checkHours, hour)) {
                checkWeather();
            } else {
                stopIfDisabled();
            }
        }
    }

    /**
     * Enters the foreground with the same id 10187 as the outer service and then stops at once;
     * its onDestroy calls stopForeground(true), which removes that notification.
     */
    public static class InnerService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            startForeground(10187, createForegroundNotification(this));
            stopSelf();
        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            super.onDestroy();
        }
    }

    /**
     * Handles replies posted by the HTTP helpers. The weak reference lets a destroyed service be
     * collected while a reply is pending, and a cleared reference drops the reply.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<ActionNotificationService> serviceRef;

        public ResultHandler(ActionNotificationService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            int cityEnd;
            ActionNotificationService service = serviceRef.get();
            try {
                if (service == null) return;
                // A null, failed or unknown-tag reply just ends the job through stopIfDisabled.
                if (message == null || message.obj == null) {
                    service.stopIfDisabled();
                } else {
                    HttpResult result = (HttpResult) message.obj;
                    if (!result.success) {
                        service.stopIfDisabled();
                    } else {
                        // Sent only for tag 100. The success extra's key is "succes", and
                        // receivers must read it by that exact spelling.
                        Intent broadcast = new Intent("com.sellaza");
                        broadcast.putExtra("tag", message.what);
                        broadcast.putExtra("succes", result.success);
                        switch (message.what) {
                            case 100: {
                                // Tag 100 is a weather reply: the stripped text is cached via
                                // CityStore and shown, while the broadcast carries the unstripped
                                // text.
                                String data = ActionNotificationService.stripNoWindDirection(result.result);
                                WeatherRecord cityRecord = new WeatherRecord(data);
                                CityStore.saveCity(service, cityRecord);
                                showWeatherNotification(service, cityRecord.json);
                                broadcast.putExtra("result", result.result);
                                service.sendBroadcast(broadcast);
                                service.stopIfDisabled();
                                return;
                            }
                            case 900: {
                                String text = result.result;
                                // The value starts 8 characters after the key's start, which is
                                // the length of "city":". Example: with the key at index 5, the
                                // value starts at 13 and its closing quote is searched from 14, so
                                // the value has at least one character. A missing key leaves city
                                // null and skips the warning step.
                                int cityStart = text.indexOf("\"city\":\"");
                                String city = null;
                                if (cityStart > 0
                                        && (cityEnd = text.indexOf("\"", cityStart + 9)) > cityStart + 8) {
                                    city = text.substring(cityStart + 8, cityEnd);
                                }
                                if (city != null) {
                                    // Group 1 is the warning text (w5) and group 2 the level name
                                    // (w7).
                                    Matcher matcher = Pattern.compile("\"w5\":\"([^\"]+)\",\"w6\":\"[^\"]+\",\"w7\":\"([^\"]+)\"", Pattern.DOTALL).matcher(text);
                                    JSONArray warning = new JSONArray();
                                    StringBuilder notificationText = new StringBuilder();
                                    // Warnings repeated in the page are kept once, by exact text,
                                    // in first-seen order. notificationText gets one
                                    // "text(level…);" entry per kept warning.
                                    while (matcher.find()) {
                                        boolean duplicate = false;
                                        for (int i = 0; i < warning.length(); i++) {
                                            if (warning.getJSONObject(i).get("text").equals(matcher.group(1))) {
                                                duplicate = true;
                                                break;
                                            }
                                        }
                                        if (!duplicate) {
                                            String color = colorValues[4];
                                            for (int colorIndex = 0; colorIndex < colorNames.length; colorIndex++) {
                                                if (colorNames[colorIndex].equals(matcher.group(2))) {
                                                    color = colorValues[colorIndex];
                                                    break;
                                                }
                                            }
                                            JSONObject alert = new JSONObject();
                                            alert.put("color", color);
                                            alert.put("text", matcher.group(1));
                                            warning.put(alert);
                                            notificationText.append(matcher.group(1)).append("(").append(matcher.group(2)).append("预警);");
                                        }
                                    }
                                    // When no warning is found, the cached alarm list is left
                                    // unchanged and nothing is shown.
                                    if (warning.length() > 0) {
                                        WeatherRecord cityRecord = CityStore.loadCity(service, city);
                                        if (cityRecord != null) {
                                            boolean changed = false;
                                            JSONObject cached = new JSONObject(cityRecord.json);
                                            JSONArray cachedWarning = null;
                                            try {
                                                // The alarm value is read as a string and parsed. A
                                                // missing key or invalid JSON leaves cachedWarning
                                                // null, which counts as a change.
                                                cachedWarning = new JSONArray(cached.getString("alarm"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            if (cachedWarning == null) {
                                                changed = true;
                                            } else if (cachedWarning.length() != warning.length()) {
                                                changed = true;
                                            } else {
                                                // At equal length, warnings are compared position by
                                                // position on text only. The same warnings in
                                                // another order count as changed, but a colour
                                                // change alone does not.
                                                for (int i = 0; i < cachedWarning.length(); i++) {
                                                    JSONObject cachedItem = cachedWarning.getJSONObject(i);
                                                    JSONObject newItem = warning.getJSONObject(i);
                                                    if (!cachedItem.get("text").equals(newItem.get("text"))) {
                                                        changed = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            // Only a change is saved and notified, so later checks
                                            // that find the same warnings post nothing.
                                            if (changed) {
                                                cached.put("alarm", warning);
                                                cityRecord.json = cached.toString();
                                                CityStore.saveCity(service, cityRecord);
                                                // The title is the cached city name followed by the
                                                // current time as HH:mm.
                                                showAlertNotification(service, cityRecord.name + " " + DateUtil.formatTime("HH:mm", System.currentTimeMillis()), notificationText.toString());
                                            }
                                        }
                                    }
                                }
                                service.stopIfDisabled();
                                return;
                            }
                            default:
                                service.stopIfDisabled();
                                return;
                        }
                    }
                }
            } catch (Exception e) {
                // JSON errors, a wrong message type and other exceptions also end the job here.
                service.stopIfDisabled();
            }
        }
    }
}
