/*
 * Checks, under Robolectric, what the week widget (AppWidget22Provider) and the month widget
 * (AppWidget24Provider) draw from the game's JSON. Each test stores a JSON string in the
 * widget_prefs_wlzg preferences, delivers an update broadcast for a freshly created widget, then
 * reads the applied views back as a View. The builders data and day write that JSON, so the
 * numbers in the assertions map one to one onto its fields. Cases cover normal data, an empty
 * string, data past its Vld and JSON with fields missing, and a tap on either widget is expected
 * to start Tool.
 */
package com.lorvevik.widgets.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvevik.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Robolectric gives each test its own application, so the preferences and the started-activity
     * queue read below belong to that test alone.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow creates widgets and keeps the views last applied to each id, which update
     * returns.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** Stores the game's JSON, then hands the update broadcast to the receiver as Android does and returns the widget's view. */
    private View update(AppWidgetProvider provider, int layout, String json) {
        // Clearing before createWidget keeps JSON from an earlier call in the same test from
        // reaching the new widget.
        app.getSharedPreferences("widget_prefs_wlzg", 0).edit().clear().commit();
        int id = widgets.createWidget(provider.getClass(), layout);
        app.getSharedPreferences("widget_prefs_wlzg", 0).edit().putString("jsonData", json).commit();
        // The broadcast carries only the new id, as a system update would, and
        // AppWidgetProvider.onReceive routes it to the provider's update for that widget.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // getViewFor gives the views last applied for the id, so the result reflects this
        // broadcast.
        return widgets.getViewFor(id);
    }

    private static String data(String array, long vld, String... days) {
        // Example: data("ThisWeek", 0, day(20, 1, 1, 0)) gives
        // {"ThisWeek":[{"Date":20,"Week":1,"IsFinish":1,"IsToday":0}],"Vld":0,"SumDays":12};
        // SumDays is fixed at 12, which is why a count of 12 is expected.
        return "{\"" + array + "\":[" + String.join(",", days) + "],\"Vld\":" + vld + ",\"SumDays\":12}";
    }

    private static String day(int date, int week, int finish, int today) {
        // IsFinish and IsToday are written as the numbers 0 or 1, not as JSON booleans.
        return "{\"Date\":" + date + ",\"Week\":" + week + ",\"IsFinish\":" + finish + ",\"IsToday\":" + today + "}";
    }

    /**
     * A Vld so far ahead that the data never counts as past it; the stale case passes 0 instead.
     */
    private static final long FUTURE = Long.MAX_VALUE / 2;

    private static int image(View root, int id) {
        // Reads back the drawable resource the ImageView was set from, so icons compare as
        // resource ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void assertTapOpensTool(View root, int id) {
        root.findViewById(id).performClick();
        // getNextStartedActivity takes the intent off the queue, so each check needs its own
        // click.
        assertEquals("com.lorvevik.wow.Tool", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weekWidgetShowsTheWeekAndOpensTool() {
        // Four days, Monday to Thursday by Week 1 to 4, with the third marked today and finished.
        View view = update(new AppWidget22Provider(), R.layout.widget_22, data("ThisWeek", FUTURE,
                day(20, 1, 1, 0), day(21, 2, 0, 0), day(22, 3, 1, 1), day(23, 4, 1, 0)));
        // Data hides the empty layout with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.layout_empty).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_data).getVisibility());
        assertEquals("12", text(view, R.id.tv_count));
        // With today finished, the fire and the icon take their active drawables; the stale case
        // below shows the grey and plain ones.
        assertEquals(R.drawable.ic_fire, image(view, R.id.img_fire));
        assertEquals(R.drawable.ic_brain_active_left_bottom, image(view, R.id.icon));
        ViewGroup week = view.findViewById(R.id.layout_week);
        assertEquals(4, week.getChildCount());
        // A finished day gets a check wherever it sits; an unfinished day before today gets an
        // empty circle and a day after today a grey circle.
        int[] icons = {R.drawable.ic_check_blue, R.drawable.ic_circle_empty, R.drawable.ic_check_blue, R.drawable.ic_circle_grey};
        String[] names = {"Mon", "Tue", "Wed", "Thu"};
        for (int i = 0; i < 4; i++) {
            View cell = week.getChildAt(i);
            assertEquals(names[i], text(cell, R.id.tv_top));
            assertEquals(View.VISIBLE, ((View) cell.findViewById(R.id.tv_top).getParent()).getVisibility());
            assertEquals(String.valueOf(20 + i), text(cell, R.id.tv_bottom));
            assertEquals(icons[i], image(cell, R.id.item_img));
            // Only the today cell, index 2, shows the highlight behind its label.
            assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, cell.findViewById(R.id.item_top_bg).getVisibility());
        }
        assertTapOpensTool(view, R.id.layout_root);
    }

    @Test
    public void weekWidgetEmptyStaleAndRejectedData() {
        // An empty string counts as no data: the empty layout shows and its button opens Tool.
        View empty = update(new AppWidget22Provider(), R.layout.widget_22, "");
        assertEquals(View.VISIBLE, empty.findViewById(R.id.layout_empty).getVisibility());
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.layout_data).getVisibility());
        assertTapOpensTool(empty, R.id.btn_e_1);

        // Past Vld: today moves to the day after the marked one and counts as unfinished.
        View stale = update(new AppWidget22Provider(), R.layout.widget_22, data("ThisWeek", 0,
                day(20, 0, 1, 1), day(21, 9, 0, 0), day(22, 2, 0, 0)));
        ViewGroup week = stale.findViewById(R.id.layout_week);
        // The old today keeps its finished check.
        assertEquals(R.drawable.ic_check_blue, image(week.getChildAt(0), R.id.item_img));
        // The new today is drawn unfinished, and its Week of 9 matches no weekday, so its label
        // reads Err.
        assertEquals(R.drawable.round_circle_blue_bg_white, image(week.getChildAt(1), R.id.item_img));
        assertEquals("Err", text(week.getChildAt(1), R.id.tv_top));
        assertEquals(View.VISIBLE, week.getChildAt(1).findViewById(R.id.item_top_bg).getVisibility());
        // The day after the new today stays a future grey circle.
        assertEquals(R.drawable.ic_circle_grey, image(week.getChildAt(2), R.id.item_img));
        // With no finished today the fire goes grey and the icon falls back to widget_2.
        assertEquals(R.drawable.ic_fire_grey, image(stale, R.id.img_fire));
        assertEquals(R.drawable.widget_2, image(stale, R.id.icon));

        // Without SumDays the cells are drawn but the count stays unset.
        View rejected = update(new AppWidget22Provider(), R.layout.widget_22,
                "{\"ThisWeek\":[" + day(20, 1, 1, 1) + "],\"Vld\":" + FUTURE + "}");
        // The cell is still built from ThisWeek even though SumDays is missing.
        assertEquals(1, ((ViewGroup) rejected.findViewById(R.id.layout_week)).getChildCount());
        // tv_count is never set, so it reads empty rather than a number.
        assertEquals("", text(rejected, R.id.tv_count));
    }

    @Test
    public void monthWidgetShowsTheMonthAndOpensTool() {
        // Dates 1 to 4 fall on Week 3 to 6; date 3 is today and unfinished.
        View view = update(new AppWidget24Provider(), R.layout.widget_24, data("ThisMonth", FUTURE,
                day(1, 3, 1, 0), day(2, 4, 0, 0), day(3, 5, 0, 1), day(4, 6, 0, 0)));
        ViewGroup month = view.findViewById(R.id.layout_month);
        // Week 3 for the first day: two invisible placeholders, then one cell a day.
        assertEquals(6, month.getChildCount());
        // Placeholders keep their slot but are INVISIBLE, so the columns still line up.
        assertEquals(View.INVISIBLE, month.getChildAt(0).getVisibility());
        // Index 2 is date 1, since the two placeholders come first.
        View finished = month.getChildAt(2);
        assertEquals(R.drawable.ic_check_blue, image(finished, R.id.image));
        // A finished day shows the check alone, its number hidden with GONE.
        assertEquals(View.GONE, finished.findViewById(R.id.tv_day).getVisibility());
        // An unfinished past day shows only its date.
        assertEquals("2", text(month.getChildAt(3), R.id.tv_day));
        View today = month.getChildAt(4);
        // Unfinished today gets the orange circle and a one-character label in place of its date.
        assertEquals(R.drawable.circle_orange, image(today, R.id.image));
        assertEquals("今", text(today, R.id.tv_day));
        // While today is unfinished the status text sits in tv_left alone, tv_center is hidden and
        // the picture is widget_4.
        assertEquals("还未开始今日训练", text(view, R.id.tv_left));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.tv_center).getVisibility());
        assertEquals(R.drawable.widget_4, image(view, R.id.img_ip));
        assertTapOpensTool(view, R.id.root_layout);

        // A one-day month whose 1st is a Sunday, today and finished.
        View done = update(new AppWidget24Provider(), R.layout.widget_24, data("ThisMonth", FUTURE,
                day(1, 0, 1, 1)));
        // Week 0, a Sunday: six placeholders put the first day in the grid's last column.
        ViewGroup sundayFirst = done.findViewById(R.id.layout_month);
        assertEquals(7, sundayFirst.getChildCount());
        // Index 6 is the first day; a finished today uses its own drawable, not the plain check.
        assertEquals(R.drawable.widget_finish_today, image(sundayFirst.getChildAt(6), R.id.image));
        // Together the three text views read one sentence holding the SumDays value 12.
        assertEquals("已连续打卡12天", text(done, R.id.tv_left) + text(done, R.id.tv_center) + text(done, R.id.tv_right));
        assertEquals(R.drawable.ic_fire, image(done, R.id.img_fire));
        assertEquals(R.drawable.widget_4_finish, image(done, R.id.img_ip));
    }

    @Test
    public void monthWidgetEmptyAndRejectedData() {
        View empty = update(new AppWidget24Provider(), R.layout.widget_24, "");
        // With no data the month grid still fills 30 cells.
        assertEquals(30, ((ViewGroup) empty.findViewById(R.id.layout_month)).getChildCount());
        assertEquals("训练数据未获取", text(empty, R.id.tv_left));
        assertEquals(R.drawable.ic_fire_grey, image(empty, R.id.img_fire));

        // An empty ThisMonth array builds no cells, but the text matches the empty case.
        View rejected = update(new AppWidget24Provider(), R.layout.widget_24, "{\"ThisMonth\":[]}");
        assertEquals(0, ((ViewGroup) rejected.findViewById(R.id.layout_month)).getChildCount());
        assertEquals("训练数据未获取", text(rejected, R.id.tv_left));
    }
}
