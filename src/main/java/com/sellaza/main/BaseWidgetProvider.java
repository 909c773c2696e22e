/*
 * Base class for home-screen widget providers that redraws a widget when it is enabled and on
 * every broadcast it receives. Subclasses do the actual redraw in refreshWidget. If the screen is
 * off when a broadcast arrives, it cancels any alarm registered with the shared update
 * PendingIntent instead of redrawing. Static helpers build that PendingIntent, cancel it, and push
 * a redraw of three widget layouts through WidgetUpdater. Cancelling works only if the scheduling
 * side uses an equal PendingIntent from createUpdatePendingIntent.
 */
package com.sellaza.main;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.Toast;

import com.sellaza.R;
import com.sellaza.util.AppUtils;

public abstract class BaseWidgetProvider extends AppWidgetProvider
{
    
    /**
     * The intent carries only the APPWIDGET_UPDATE action and no component, so every call yields
     * an intent that matches the earlier ones for PendingIntent lookup.
     */
    private static Intent createUpdateIntent()
    {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    }
    
    /**
     * 更新组件
     */
    public static void updateAllWidgets(Context context)
    {

        // One WidgetUpdater redraws the normal, small and resizable layouts in turn.
        WidgetUpdater updater = new WidgetUpdater();
        updater.updateWidget(context, R.layout.widget);
        updater.updateWidget(context, R.layout.widget_small);
        updater.updateWidget(context, R.layout.widget_resize);
      
    }
    

    public static PendingIntent createUpdatePendingIntent(Context context)
    {
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls resolve to the same
        // PendingIntent, which is what lets cancelUpdates find a previously set alarm.
        return PendingIntent.getBroadcast(context, 0, createUpdateIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * 停止定时更新
     */
    static void cancelUpdates(Context context)
    {
        PendingIntent intent = BaseWidgetProvider.createUpdatePendingIntent(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); // 设置了定时更新
        // AlarmManager.cancel removes every alarm whose PendingIntent matches this one; if none is
        // set, nothing happens.
        am.cancel(intent);
    }
    
    /**
     * 判断手机是否唤醒
     */
    @SuppressLint("NewApi")
    static boolean isScreenOn(Context context)
    {
        // Starts as true, so on SDKs below 7, or when isScreenOn throws, the widget keeps
        // refreshing rather than having its updates cancelled.
        boolean alive = true;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        
        if(AppUtils.isSdkAtLeast(7))
        {
            try
            {
                alive = pm.isScreenOn();
            } catch (Exception e)
            {
            }
        }
        
        return alive;
    }
    
    public abstract void refreshWidget(Context context);

    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);

    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);

        // First redraw when the first instance of this widget is placed.
        this.refreshWidget(context);
        
        Toast.makeText(context, "长按控件可以调整大小", Toast.LENGTH_LONG).show();
        

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        // super.onReceive has already dispatched to onUpdate, onEnabled and the other callbacks,
        // so an enable broadcast with the screen on refreshes twice: once in onEnabled and once
        // here.
        if (isScreenOn(context))
        {

            this.refreshWidget(context);

        } else
        {
            // 如果屏幕关闭 则停止
            cancelUpdates(context);

        }

    }

}
