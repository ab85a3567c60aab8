/*
 * Finds every placed instance of FrontlineSyncWidget and sends it the standard widget update
 * broadcast with their ids, so the widget's own update handling redraws them.
 */
package com.alvora.frontlinesync.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvora.frontlinesync.widget.FrontlineSyncWidget;

public class WidgetUtils {

    /**
     * Asks FrontlineSyncWidget to redraw every widget placed on the home screen.
     */
    public static void triggerUpdate(Context context) {
        int[] appWidgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, FrontlineSyncWidget.class));
        // Addressed explicitly to the widget class, so no other receiver gets this update.
        Intent intent = new Intent(context, FrontlineSyncWidget.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }
}
