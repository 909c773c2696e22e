/*
 * Decides on each trigger whether to restart the minute alarm, refresh the widgets and start
 * ActionNotificationService for a warning or weather check. Triggers come from this receiver's own
 * broadcasts and from those the running service forwards. handleTrigger is synchronized, so
 * concurrent triggers run one at a time. Timestamps kept in AppPrefs under last_check_alarm and
 * checktap throttle the starts.
 */
package com.sellaza.main;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.sellaza.IperWidget;
import com.sellaza.util.AppUtils;

import java.util.Calendar;

public class ActionReceiver extends BroadcastReceiver {
    /**
     * Starts a warning check at most once per 30 minutes. commit writes
     * synchronously, so overlapping triggers see the new stamp.
     */
    private static void checkIfStale(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        long lastCheck = prefs.getLong("last_check_alarm", 0);
        long now = System.currentTimeMillis();
        if (now - lastCheck > AlarmManager.INTERVAL_HALF_HOUR) {
            prefs.edit().putLong("last_check_alarm", now).commit();
            startAlarmCheck(context);
        }
    }

    synchronized static void handleTrigger(Context context, Intent intent) {
        // The alarm and widgets are refreshed on every trigger, before either check decision.
        refreshAlarms(context);
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        checkIfStale(context);
        // near the scheduled check hours only a fraction of triggers start a check
        if ((hour == 8 || hour == 11 || hour == 18) && minute >= 1 && minute <= 8) {
            if (Math.random() < 0.2) {
                startWeatherCheck(context);
            }
        } else {
            startWeatherCheck(context);
        }
    }

    private static void startAlarmCheck(Context context) {
        Intent intent = new Intent(context, ActionNotificationService.class);
        intent.putExtra("checkAlarm", true);
        context.startService(intent);
    }

    /**
     * Example: a trigger 4 minutes after the last checktap gives a plain start, which checks only
     * in the scheduled hours. Six minutes after it, with the screen on, the stamp is renewed and
     * checkNow is sent. With the screen off on API 7 or higher, nothing starts and the old stamp
     * stays.
     */
    @TargetApi(7)
    private static void startWeatherCheck(Context context) {
        long checkTap = AppPrefs.getLongPref(context, "checktap");
        if (System.currentTimeMillis() - checkTap <= 300000) {
            context.startService(new Intent(context, ActionNotificationService.class));
            return;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (AppUtils.isSdkAtLeast(7) && !powerManager.isScreenOn()) {
            return;
        }
        AppPrefs.saveLongPref(context, "checktap", System.currentTimeMillis());
        Intent intent = new Intent(context, ActionNotificationService.class);
        intent.putExtra("checkNow", true);
        context.startService(intent);
    }

    private static void refreshAlarms(Context context) {
        scheduleMinuteAlarm(context);
        BaseWidgetProvider.updateAllWidgets(context);
    }

    private static synchronized void scheduleMinuteAlarm(Context context) {
        PendingIntent pending = IperWidget.createUpdatePendingIntent(context);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the same PendingIntent first leaves one repeating alarm, however often this
        // runs.
        manager.cancel(pending);
        long now = System.currentTimeMillis();
        // RTC does not wake the device. Example: at 12:34:56.789 the first alarm is 12:35:00.000,
        // then one every 60 s.
        manager.setRepeating(AlarmManager.RTC, (now + 60000) - (now % 60000), 60000, pending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleTrigger(context, intent);
    }
}
