/*
 * Renders a month-calendar widget from the same preference entry the weekly widget reads, using
 * its ThisMonth array. Updates arrive through onReceive or onUpdate, go to refreshWidgets, and
 * each widget id gets a fresh RemoteViews in refreshWidget, whose content comes from
 * refreshMonthData. That method first resets the header text, icons and grid to a no-data state,
 * then either fills 30 blank cells or lays out the month with leading placeholders, one cell per
 * day built by initItem, and a marker on today. The header text and the fire and picture icons
 * finally switch on whether today is finished.
 */
package com.lorvevik.widgets.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.lorvevik.widgets.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppWidget24Provider extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Handles the update broadcast directly, refreshing only when its extras carry an
        // appWidgetIds key.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (intent.getExtras() != null && intent.getExtras().containsKey(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                refreshWidgets(context, appWidgetManager, intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS));
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refreshWidgets(context, appWidgetManager, appWidgetIds);
    }

    private void refreshWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Intent launchIntent = new Intent();
        launchIntent.setClassName("com.lorvevik.wow", "com.lorvevik.wow.Tool");
        // The same intent and request code 0 for every widget id, so all instances share one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_24);
        rv.setOnClickPendingIntent(R.id.root_layout, pendingIntent);
        // A JSON error is only logged; the views set before it are still pushed to the widget
        // below.
        try {
            refreshMonthData(context, rv);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    private void refreshMonthData(Context context, RemoteViews rv) throws JSONException {
        String jsonDataStr = context.getSharedPreferences("widget_prefs_wlzg", Context.MODE_PRIVATE).getString("jsonData", "");
        boolean hasData = !jsonDataStr.isEmpty();
        // Defaults are applied before parsing, so the header reads as no data when the store is
        // empty or parsing fails before the header section at the end.
        rv.setImageViewResource(R.id.img_fire, R.drawable.ic_fire_grey);
        rv.setTextViewText(R.id.tv_left, "训练数据未获取");
        rv.setTextViewText(R.id.tv_center, "");
        rv.setTextViewText(R.id.tv_right, "");
        rv.setImageViewResource(R.id.img_ip, R.drawable.widget_4);
        // The grid is cleared so each refresh rebuilds the cells rather than adding to the old
        // ones.
        rv.removeAllViews(R.id.layout_month);
        if (!hasData) {
            // With no stored data, 30 blank but visible cells fill the grid and the header keeps
            // the defaults set above.
            for (int i = 0; i < 30; i++) {
                RemoteViews emptyItem = initItem(context);
                emptyItem.setViewVisibility(R.id.image_root, View.VISIBLE);
                rv.addView(R.id.layout_month, emptyItem);
                emptyItem.setTextViewText(R.id.tv_day, "");
            }
            return;
        }
        JSONObject jsonObject = new JSONObject(jsonDataStr);
        // Vld is compared as epoch milliseconds; reaching it marks the data as stale.
        boolean isStale = System.currentTimeMillis() >= jsonObject.getLong("Vld");
        JSONArray jsonArray = jsonObject.getJSONArray("ThisMonth");
        // Stays -1 until an entry is marked IsToday; if the marked entry is the last one and the
        // data is stale, the index points past the array and no cell gets the today marker.
        int todayIndex = -1;
        boolean todayIsFinished = false;
        int dayIndex = 0;
        while (dayIndex < jsonArray.length()) {
            JSONObject weekDayMsg = jsonArray.getJSONObject(dayIndex);
            String dateStr = String.valueOf(weekDayMsg.getInt("Date"));
            int weekDay = weekDayMsg.getInt("Week");
            boolean isFinish = weekDayMsg.getInt("IsFinish") == 1;
            if (weekDayMsg.getInt("IsToday") == 1) {
                // Once the stored data has expired, "today" is the day after the marked one
                if (isStale) {
                    todayIndex = dayIndex + 1;
                } else {
                    todayIndex = dayIndex;
                }
                // Stale data always counts today as unfinished, which selects the not-started
                // header below.
                todayIsFinished = !isStale && isFinish;
            }
            // Placeholders are added only before the first day, in a Monday-first grid; for
            // example Week 3 yields two, Week 1 none and Week 0 (Sunday) six.
            if (dayIndex == 0) {
                // Invisible placeholders so the first day lines up with its weekday column
                for (int j = 1; j < (weekDay + 6) % 7 + 1; j++) {
                    RemoteViews paddingItem = initItem(context);
                    paddingItem.setViewVisibility(R.id.image_root, View.INVISIBLE);
                    rv.addView(R.id.layout_month, paddingItem);
                }
            }
            RemoteViews dayItem = initItem(context);
            dayItem.setViewVisibility(R.id.image_root, View.VISIBLE);
            dayItem.setTextViewText(R.id.tv_day, dateStr);
            // A finished day shows a blue check and hides its date number.
            if (isFinish) {
                dayItem.setImageViewResource(R.id.image, R.drawable.ic_check_blue);
                dayItem.setViewVisibility(R.id.tv_day, View.GONE);
            }
            // Today's look overrides the finished check: either the finish-today image, or an
            // orange circle with white 今 text made visible again.
            if (todayIndex == dayIndex) {
                if (todayIsFinished) {
                    dayItem.setImageViewResource(R.id.image, R.drawable.widget_finish_today);
                } else {
                    dayItem.setImageViewResource(R.id.image, R.drawable.circle_orange);
                    dayItem.setTextColor(R.id.tv_day, Color.parseColor("#FFFFFF"));
                    dayItem.setTextViewText(R.id.tv_day, "今");
                    dayItem.setViewVisibility(R.id.tv_day, View.VISIBLE);
                }
            }
            rv.addView(R.id.layout_month, dayItem);
            dayIndex++;
        }
        // When today is finished, the header shows the SumDays count between its two labels; a
        // missing SumDays throws and leaves the defaults in place.
        if (todayIsFinished) {
            rv.setTextViewText(R.id.tv_left, "已连续打卡");
            rv.setTextViewText(R.id.tv_center, String.valueOf(jsonObject.getInt("SumDays")));
            rv.setTextViewText(R.id.tv_right, "天");
            rv.setViewVisibility(R.id.tv_left, View.VISIBLE);
            rv.setViewVisibility(R.id.tv_center, View.VISIBLE);
            rv.setViewVisibility(R.id.tv_right, View.VISIBLE);
        } else {
            rv.setTextViewText(R.id.tv_left, "还未开始今日训练");
            rv.setTextViewText(R.id.tv_center, "");
            rv.setTextViewText(R.id.tv_right, "");
            rv.setViewVisibility(R.id.tv_left, View.VISIBLE);
            // The count and unit are hidden but keep their space.
            rv.setViewVisibility(R.id.tv_center, View.INVISIBLE);
            rv.setViewVisibility(R.id.tv_right, View.INVISIBLE);
        }
        rv.setImageViewResource(R.id.img_fire, todayIsFinished ? R.drawable.ic_fire : R.drawable.ic_fire_grey);
        // The picture and fire icons switch together with today's finished state.
        rv.setImageViewResource(R.id.img_ip, todayIsFinished ? R.drawable.widget_4_finish : R.drawable.widget_4);
    }

    /**
     * Each cell starts with its content and weekday label gone, the today background invisible and
     * the date grey. Callers make image_root visible for real days, or invisible for placeholders
     * so they still take a grid slot.
     */
    private RemoteViews initItem(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.item_month_day);
        rv.setViewVisibility(R.id.image_root, View.GONE);
        rv.setViewVisibility(R.id.tv_week, View.GONE);
        rv.setViewVisibility(R.id.img_today_bg, View.INVISIBLE);
        rv.setTextColor(R.id.tv_day, Color.parseColor("#9A9A9A"));
        return rv;
    }

    /**
     * Each id is rebuilt and pushed on its own; an empty array does nothing.
     */
    private void refreshWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            refreshWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
