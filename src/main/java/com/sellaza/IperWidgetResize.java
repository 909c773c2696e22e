/*
 * Same refresh path as IperWidget, except that WidgetUpdater draws from the widget_resize layout
 * instead of the widget layout.
 */
package com.sellaza;

import android.content.Context;

import com.sellaza.main.BaseWidgetProvider;
import com.sellaza.main.WidgetUpdater;

public class IperWidgetResize extends BaseWidgetProvider {
    @Override
    public void refreshWidget(Context context) {
         new WidgetUpdater().updateWidget(context, R.layout.widget_resize);
    }
}
