/*
 * Widget provider that rebuilds its widget from the widget layout through a new WidgetUpdater
 * whenever refreshWidget is called.
 */
package com.sellaza;

import android.content.Context;

import com.sellaza.main.BaseWidgetProvider;
import com.sellaza.main.WidgetUpdater;

public class IperWidget extends BaseWidgetProvider {
    @Override
    public void refreshWidget(Context context) {
         new WidgetUpdater().updateWidget(context, R.layout.widget);
    }
}
