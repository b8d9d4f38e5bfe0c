/*
 * Renders a home-screen widget showing one week of check-in state from a JSON string kept in
 * shared preferences. Both update paths, onReceive for the update broadcast and onUpdate, pass
 * widget ids to refreshWidgets, which builds a fresh RemoteViews for each id in refreshWidget.
 * refreshWidget makes taps launch an activity in another package and hands the content to
 * refreshWeekData. refreshWeekData switches between the empty and data layouts, adds one item_week
 * cell per array entry, and sets the streak count and the fire and brain icons from whether today
 * is finished. Nothing is cached between calls; each refresh re-reads and re-parses the stored
 * JSON.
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

public class AppWidget22Provider extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Handles the update broadcast here as well, refreshing only when its extras carry an
        // appWidgetIds key; other actions are left to the superclass.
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
        // The same intent and request code 0 are used for every widget id, so all instances share
        // one PendingIntent that opens the same activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_22);
        // The whole root and the button both open that activity.
        rv.setOnClickPendingIntent(R.id.layout_root, pendingIntent);
        rv.setOnClickPendingIntent(R.id.btn_e_1, pendingIntent);
        // Malformed or incomplete JSON is only logged; whatever views were set before the failure
        // are still pushed to the widget below.
        try {
            refreshWeekData(context, rv);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Expects an object with a ThisWeek array, a Vld time and a SumDays count, each entry holding
     * int Date, Week, IsFinish and IsToday; a missing key throws JSONException.
     */
    private void refreshWeekData(Context context, RemoteViews rv) throws JSONException {
        String jsonDataStr = context.getSharedPreferences("widget_prefs_wlzg", Context.MODE_PRIVATE).getString("jsonData", "");
        boolean hasData = !jsonDataStr.isEmpty();
        // Exactly one of the empty and data layouts shows, while both keep their space.
        rv.setViewVisibility(R.id.layout_empty, hasData ? View.INVISIBLE : View.VISIBLE);
        rv.setViewVisibility(R.id.layout_data, hasData ? View.VISIBLE : View.INVISIBLE);
        if (!hasData) {
            return;
        }
        // The week container is cleared so each refresh rebuilds the cells rather than adding to
        // the previous ones.
        rv.removeAllViews(R.id.layout_week);
        JSONObject jsonObject = new JSONObject(jsonDataStr);
        JSONArray jsonArray = jsonObject.getJSONArray("ThisWeek");
        // Vld is compared as epoch milliseconds; once the clock reaches it the stored data counts
        // as stale.
        boolean isStale = System.currentTimeMillis() >= jsonObject.getLong("Vld");
        System.out.println("weekDataArray.length:\t" + jsonArray.length());
        // Stays -1 until an entry is marked IsToday, and while it is -1 every cell is drawn as a
        // past day.
        int todayIndex = -1;
        boolean todayIsFinished = false;
        int i = 0;
        while (i < jsonArray.length()) {
            JSONObject weekDayMsg = jsonArray.getJSONObject(i);
            System.out.println("weekDayMsg:\t" + weekDayMsg);
            String dateStr = String.valueOf(weekDayMsg.getInt("Date"));
            boolean isFinish = weekDayMsg.getInt("IsFinish") == 1;
            // Example: if index 2 is marked and Vld has passed, todayIndex becomes 3, so cell 2 is
            // drawn as an ordinary past day and cell 3 gets the highlight; if the marked entry is
            // the last one, the index points past the array and no cell is highlighted.
            if (weekDayMsg.getInt("IsToday") == 1) {
                // Once the stored data has expired, "today" is the day after the marked one
                if (isStale) {
                    todayIndex = i + 1;
                } else {
                    todayIndex = i;
                }
                // With stale data today is always unfinished, which drives the grey fire, grey
                // count and plain icon at the end.
                todayIsFinished = !isStale && isFinish;
            }
            RemoteViews weekRv = new RemoteViews(context.getPackageName(), R.layout.item_week);
            String weekString = "Err";
            int iconResId;
            // Week values outside 0 to 6 leave the label as Err.
            switch (weekDayMsg.getInt("Week")) {
                case 0:
                    weekString = "Sun";
                    break;
                case 1:
                    weekString = "Mon";
                    break;
                case 2:
                    weekString = "Tue";
                    break;
                case 3:
                    weekString = "Wed";
                    break;
                case 4:
                    weekString = "Thu";
                    break;
                case 5:
                    weekString = "Fri";
                    break;
                case 6:
                    weekString = "Sat";
                    break;
            }
            weekRv.setTextViewText(R.id.tv_top, weekString);
            int topTextColor = context.getResources().getColor(todayIndex == i ? R.color.text_blue : R.color.text_normal);
            weekRv.setTextColor(R.id.tv_top, topTextColor);
            // Cells up to and including today show a blue check when finished; otherwise a past
            // day gets an empty circle and today a white-centred blue circle. Cells after today
            // are grey whatever their IsFinish.
            if (todayIndex < 0 || i <= todayIndex) {
                if (todayIndex != i) {
                    if (isFinish) {
                        iconResId = R.drawable.ic_check_blue;
                    } else {
                        iconResId = R.drawable.ic_circle_empty;
                    }
                } else if (isFinish) {
                    iconResId = R.drawable.ic_check_blue;
                } else {
                    iconResId = R.drawable.round_circle_blue_bg_white;
                }
            } else {
                iconResId = R.drawable.ic_circle_grey;
            }
            weekRv.setImageViewResource(R.id.item_img, iconResId);
            weekRv.setTextViewText(R.id.tv_bottom, dateStr);
            // The date text is blue for finished days and for today, and the normal colour
            // otherwise.
            int textColor = context.getResources().getColor((isFinish || todayIndex == i) ? R.color.text_blue : R.color.text_normal);
            weekRv.setTextColor(R.id.tv_bottom, textColor);
            // The highlight background shows only behind today's cell; the rest are invisible but
            // keep their space.
            weekRv.setViewVisibility(R.id.item_top_bg, todayIndex == i ? View.VISIBLE : View.INVISIBLE);
            rv.addView(R.id.layout_week, weekRv);
            i++;
        }
        rv.setImageViewResource(R.id.img_fire, todayIsFinished ? R.drawable.ic_fire : R.drawable.ic_fire_grey);
        // A missing SumDays throws here, which skips the count colour and icon updates that
        // follow.
        rv.setTextViewText(R.id.tv_count, String.valueOf(jsonObject.getInt("SumDays")));
        rv.setTextColor(R.id.tv_count, Color.parseColor(todayIsFinished ? "#1C9EFC" : "#D3D3D3"));
        rv.setImageViewResource(R.id.icon, todayIsFinished ? R.drawable.ic_brain_active_left_bottom : R.drawable.widget_2);
    }

    /**
     * Each id is built and pushed on its own; an empty array does nothing.
     */
    private void refreshWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            refreshWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
