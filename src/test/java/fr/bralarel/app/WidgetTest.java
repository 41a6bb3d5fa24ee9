/*
 * Robolectric tests of the home-screen widget. Before each test a widget is placed with
 * ChronosWidgetProvider. Widget.update calls through the bridge store the plan as JSON in the
 * ct_widget preferences and redraw the count text, and the list rows come from the
 * RemoteViewsFactory that ChronosWidgetService returns. The tests cover the count wording, the
 * stored JSON, row texts and colours against the wall clock, bad stored JSON, and the refresh and
 * header clicks.
 */
package fr.bralarel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private int widgetId;
    private MainActivity main;

    @Before
    public void placeWidget() {
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget runs the provider's update, so the placed widget's views can be read back
        // through getViewFor.
        widgetId = widgets.createWidget(ChronosWidgetProvider.class, R.layout.widget_chronos);
        main = StartApp.launch();
    }

    private String count() {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_count)).getText().toString();
    }

    /** The list as the launcher gets it: from the factory that ChronosWidgetService hands out. */
    private RemoteViewsFactory factory() {
        Intent intent = new Intent(app, ChronosWidgetService.class);
        RemoteViewsFactory f = Robolectric.buildService(ChronosWidgetService.class, intent).create().get()
            .onGetViewFactory(intent);
        // onCreate and then onDataSetChanged, as a launcher calls them, so the factory has read
        // the stored JSON before getCount. Each factory call builds a fresh service and so rereads
        // the preferences.
        f.onCreate();
        f.onDataSetChanged();
        return f;
    }

    @Test
    public void planSentThroughTheBridgeShowsOnThePlacedWidget() throws Exception {
        StartApp.run(main, "Widget.update {\"blocks\": [{\"title\": \"Marche\", \"start\": \"08:00\","
            + " \"end\": \"08:30\"}, {}, {}], \"date\": \"2026-12-17\"}");
        // Three blocks give the plural count text, one gives the singular, and none gives an empty
        // text.
        assertEquals("3 créneaux", count());
        assertEquals("{\"blocks\":[{\"title\":\"Marche\",\"start\":\"08:00\",\"end\":\"08:30\"},{},{}],"
            + "\"date\":\"2026-12-17\"}",
            app.getSharedPreferences("ct_widget", Context.MODE_PRIVATE).getString("plan_json", null));
        assertEquals(3, factory().getCount());

        StartApp.run(main, "Widget.update {\"blocks\": [{}]}");
        assertEquals("1 créneau", count());
        // Without a date, the stored JSON gets an empty date field.
        assertEquals("{\"blocks\":[{}],\"date\":\"\"}",
            app.getSharedPreferences("ct_widget", Context.MODE_PRIVATE).getString("plan_json", null));
        StartApp.run(main, "Widget.update {}");
        assertEquals("", count());
        assertEquals(0, factory().getCount());
    }

    /** The factory reads the wall clock: 00:00–24:00 always holds now, 00:00–00:00 is always past. */
    @Test
    public void rowsShowTimesDurationColourBadgeAndPast() throws Exception {
        StartApp.run(main, "Widget.update {\"blocks\": [{\"title\": \"Train\", \"type\": \"travel\","
            + " \"start\": \"00:00\", \"end\": \"24:00\"}, {\"start\": \"00:00\", \"end\": \"00:00\"},"
            + " {\"start\": \"24:00\", \"end\": \"25:00\"}]}");
        RemoteViewsFactory f = factory();
        FrameLayout parent = new FrameLayout(app);

        // apply inflates the RemoteViews into a real view under parent, so its children can be
        // read.
        View row = f.getViewAt(0).apply(app, parent);
        assertEquals("00:00", text(row, R.id.row_time));
        // Only this row has type travel and shows the badge. 00:00 → 24:00 gives 1440 minutes.
        assertRow(row, "Train", "00:00 → 24:00 · 1440 min", View.VISIBLE, "#1A2235", "#9AA3B2");
        // An untitled block reads Créneau. A zero-length span shows no duration, and the past
        // row's title is grey.
        assertRow(f.getViewAt(1).apply(app, parent), "Créneau", "00:00 → 00:00", View.GONE, "#9AA3B2", "#FF5C2B");
        // Hours past 24 are accepted: 24:00 → 25:00 gives 60 min.
        assertRow(f.getViewAt(2).apply(app, parent), "Créneau", "24:00 → 25:00 · 60 min", View.GONE, "#1A2235", "#FF5C2B");
    }

    private static void assertRow(View row, String title, String sub, int badge, String titleColor, String barColor) {
        assertEquals(title, text(row, R.id.row_title));
        assertEquals(sub, text(row, R.id.row_sub));
        assertEquals(badge, row.findViewById(R.id.row_badge).getVisibility());
        assertEquals(Color.parseColor(titleColor), ((TextView) row.findViewById(R.id.row_title)).getCurrentTextColor());
        assertEquals(Color.parseColor(barColor), ((ColorDrawable) row.findViewById(R.id.row_bar).getBackground()).getColor());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void badJsonGivesAnEmptyListAndRefreshRedraws() throws Exception {
        StartApp.run(main, "Widget.update {\"blocks\": [{}, {}]}");
        assertEquals(2, factory().getCount());
        // Unparseable JSON yields an empty list rather than an exception.
        app.getSharedPreferences("ct_widget", Context.MODE_PRIVATE).edit().putString("plan_json", "{bad").commit();
        RemoteViewsFactory f = factory();
        assertEquals(0, f.getCount());

        app.getSharedPreferences("ct_widget", Context.MODE_PRIVATE).edit()
            .putString("plan_json", "{\"blocks\": [{}, {}, {}, {}]}").commit();
        // The refresh click takes effect once the main looper idles, and the count is then redrawn
        // from the JSON written just above.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4 créneaux", count());

        // Tapping the header opens MainActivity.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_header).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
