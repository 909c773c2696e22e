/*
 * Drives MainActivity under Robolectric, with WeatherServer acting as the HTTP proxy so the
 * activity's requests get its replies. Each test saves cities and sets the default first where
 * needed. It then launches and waits until the weather text appears, because drawing follows
 * asynchronous replies. The helpers idle the main looper while worker threads deliver replies, and
 * the After method walks the activity through pause, stop and destroy. The tests cover drawing
 * both pages, hot words and links, first-launch location, caching of real-time conditions,
 * pull-to-refresh and the side menu.
 */
package com.sellaza.main;

import static com.sellaza.main.AppTestSupport.idle;
import static com.sellaza.main.AppTestSupport.idleUntil;
import static com.sellaza.main.AppTestSupport.saveCity;
import static com.sellaza.main.AppTestSupport.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellaza.R;
import com.sellaza.provider.WtContract.WtColumns;
import com.sellaza.util.ClockHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The rule starts a new server on a free port before each test and stops it afterwards.
     */
    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void closeActivity() {
        // The controller is null when a test failed before launch, and then there is nothing to
        // tear down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void launch() throws Exception {
        // setup runs create, start, resume and visible in order.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The wait ends once latest_wt has text, because the report is drawn only after replies
        // arrive on other threads.
        idleUntil(() -> text(R.id.latest_wt).length() > 0);
    }

    private String text(int id) {
        View v = activity.findViewById(id);
        // A missing view reads as "", so wait conditions polled before the layout exists do not
        // throw.
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private int count(int id) {
        return ((ViewGroup) activity.findViewById(id)).getChildCount();
    }

    @Test
    public void drawsBothPagesAndTheClockForTheSavedCity() throws Exception {
        // The saved report comes from WeatherServer for station 101010100, the same data the
        // activity would fetch.
        saveCity(context, "101010100");
        AppPrefs.setDefaultCityId(context, "101010100");
        launch();
        assertEquals("北京", text(R.id.latest_city));
        assertEquals("晴", text(R.id.latest_wt));
        assertEquals(7, count(R.id.days));
        // The three-hour strip is checked only as a lower bound, because its count depends on the
        // report.
        assertTrue(count(R.id.the3h) >= 12);
        assertEquals("大风", ((TextView) ((ViewGroup) activity.findViewById(R.id.alarm_list)).getChildAt(0)).getText());
        // page 2: five life indexes, two cards a row
        assertEquals(3, activity.forecastContainer.getChildCount());
        // The clock line is updated asynchronously, so the test waits until it begins with today's
        // lunar date.
        idleUntil(() -> text(R.id.time_text).startsWith(new ClockHelper().getLunarDate()));
        assertTrue(text(R.id.time_text).contains("年"));

        // the PM block opens the forecast details of the city
        activity.findViewById(R.id.latest).performClick();
        // getNextStartedActivity consumes the recorded intent, so each call sees only the next
        // start.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailedActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("101010100", details.getStringExtra("cityId"));
    }

    @Test
    public void hotWordsOpenTheirNewsPageAndLinksShowUnder003() throws Exception {
        saveCity(context, "101010100");
        AppPrefs.setDefaultCityId(context, "101010100");
        launch();
        // The wait ends once the hot word shown is one of the texts the activity loaded.
        idleUntil(() -> MainActivity.texts.contains(activity.newsText.getText().toString()));
        String word = activity.newsText.getText().toString();
        activity.findViewById(R.id.hk).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsActivity.Web.class.getName(), web.getComponent().getClassName());
        NewsActivity.Web page = Robolectric.buildActivity(NewsActivity.Web.class, web).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        // under 004 the page is the stored news url of that title
        JSONArray news = AppPrefs.getDfArray(context);
        String expected = null;
        for (int i = 0; i < news.length(); i++) {
            if (news.getJSONObject(i).getString("title").equals(word)) {
                expected = news.getJSONObject(i).getString("url");
            }
        }
        assertEquals(expected, url);
        assertNotNull(url);

        // With hk_value2 set to "003" and the report redrawn, the hot-key group must end up with
        // three entries.
        AppPrefs.getPrefs(context).edit().putString("hk_value2", "003").commit();
        activity.updateViews(CityStore.loadCity(context, "101010100"), false);
        idleUntil(() -> count(R.id.hotKeys_group) == 3);
        assertEquals("本周末北方大部气温回升", ((TextView) ((ViewGroup) activity.findViewById(R.id.hotKeys_group)).getChildAt(0)).getText());
    }

    @Test
    public void firstLaunchLocatesSavesAndDrawsTheCity() throws Exception {
        // No city is saved here, so the launch must pick and save 101010100 from the server's
        // reply by itself.
        launch();
        assertEquals("101010100", AppPrefs.getDefaultCityId(context));
        assertEquals("北京", CityStore.loadCity(context, "101010100").name);
        assertEquals("北京", text(R.id.latest_city));
        // the drawn city then gets its real-time conditions and the news
        idleUntil(() -> CityStore.loadWeather(context, "101010100") != null);
        idleUntil(() -> MainActivity.texts.contains("本周末北方大部气温回升"));
        idleUntil(() -> MainActivity.texts.contains(activity.newsText.getText().toString()));
    }

    @Test
    public void realTimeConditionsAreBoundThenReusedFromTheCache() throws Exception {
        saveCity(context, "101280100");
        AppPrefs.setDefaultCityId(context, "101280100");
        launch();
        // Right after launch, nothing is cached for this city yet.
        assertNull(CityStore.loadWeather(context, "101280100"));
        activity.loadWeather(false);
        idleUntil(() -> text(R.id.real_wind).length() > 0);
        assertEquals("微风", text(R.id.real_wind));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.real_ll).getVisibility());
        assertEquals("多云", CityStore.loadWeather(context, "101280100").weather.getWeather());

        // within 15 minutes the cached record is bound and nothing is fetched
        server.stop();
        activity.findViewById(R.id.real_ll).setVisibility(View.INVISIBLE);
        activity.loadWeather(false);
        idle(5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.real_ll).getVisibility());
        // The check passes when the latest toast is anything but net_error, including when no
        // toast was shown.
        assertTrue(!activity.getString(R.string.net_error).equals(toastText()));
    }

    @Test
    public void pullingDownRefreshesRealTimeAndTheReport() throws Exception {
        saveCity(context, "101010100");
        AppPrefs.setDefaultCityId(context, "101010100");
        // The saved time is pushed one second into the past through the provider URI for that
        // city, so a refresh is seen as strictly newer even within the same millisecond.
        ContentValues older = new ContentValues();
        older.put("time", System.currentTimeMillis() - 1000);
        context.getContentResolver().update(Uri.parse(WtColumns.contentUri + "/101010100"), older, null, null);
        long saved = CityStore.loadCity(context, "101010100").timestamp;
        launch();

        // The pull layout is the first child of the first page inside the start container.
        ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.start)).getChildAt(0);
        PullPageLayout pull = (PullPageLayout) page.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A synthetic drag starts with a down at y 100 and moves in steps of 100 to y 1000, far
        // enough for the label to reach pull_end. The up event then starts the refresh.
        pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 200; y <= 1000; y += 100) {
            pull.onTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        assertEquals(activity.getString(R.string.pull_end), ((TextView) pull.findViewById(R.id.pull_text)).getText());
        pull.onTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));

        idleUntil(() -> CityStore.loadWeather(context, "101010100") != null);
        // The report's timestamp rising above the back-dated value shows that the report, and not
        // only the real-time row, was fetched again.
        idleUntil(() -> CityStore.loadCity(context, "101010100").timestamp > saved);
    }

    @Test
    public void sideMenuListsCitiesSetsTheDefaultAndKeepsTheLastOne() throws Exception {
        saveCity(context, "101010100");
        saveCity(context, "101280100");
        AppPrefs.setDefaultCityId(context, "101010100");
        launch();
        // The menu key opens the sliding menu, and menuState 1 marks it as open.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(1, activity.slidingLayout.menuState);
        activity.findViewById(R.id.menu_add).performClick();
        assertEquals(SelectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.menu_more).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ListView list = (ListView) activity.findViewById(R.id.lv);
        // header, the two cities, footer
        assertEquals(4, list.getAdapter().getCount());
        // Position 0 is the header, so position 2 is the second saved city.
        list.performItemClick(null, 2, 0);
        assertEquals("101280100", AppPrefs.getDefaultCityId(context));
        idleUntil(() -> text(R.id.latest_city).equals("广州"));

        // deleting the default makes the first remaining city the default
        activity.selectedCity = "101280100";
        activity.onContextItemSelected(new RoboMenuItem(1));
        assertNull(CityStore.loadCity(context, "101280100"));
        assertEquals("101010100", AppPrefs.getDefaultCityId(context));
        activity.selectedCity = "101010100";
        // Only one city remains here, so the delete is refused and a toast explains why.
        activity.onContextItemSelected(new RoboMenuItem(1));
        assertNotNull(CityStore.loadCity(context, "101010100"));
        assertTrue(toastText().startsWith("只剩一个城市了"));
    }
}
