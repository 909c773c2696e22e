/*
 * Opens the secondary screens under Robolectric, with WeatherServer as proxy for their requests.
 * The tests check that menu rows start their screens and that exit asks for confirmation only the
 * first time. They also check the detail rows and sharing, the news page and its closing when the
 * fetch fails, and the first-use tip of the calendar. The about page, the background-service
 * preference and the list of stored news on a link page are covered too. The exit is observed
 * through the broadcast of action "com.sellaza.finisha".
 */
package com.sellaza.main;

import static com.sellaza.main.AppTestSupport.idle;
import static com.sellaza.main.AppTestSupport.idleUntil;
import static com.sellaza.main.AppTestSupport.saveCity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellaza.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();

    /**
     * The broadcast list is scanned for that action, so the result shows whether an exit was
     * requested.
     */
    private boolean finishSent() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.sellaza.finisha".equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void menuRowsStartTheirScreensAndExitWarnsOnce() throws Exception {
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        ListView list = (ListView) menu.findViewById(R.id.lv);
        // Menu rows 0 to 3 start these screens, in this order.
        Class<?>[] screens = { NewsActivity.class, WebCalendar.class, SettingActivity.class, AboutActivity.class };
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(null, i, 0);
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }

        // Row 4 is exit. The first time it only shows a dialog, and the broadcast is sent after
        // the positive button is pressed and the looper has run.
        list.performItemClick(null, 4, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(finishSent());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2);
        assertTrue(finishSent());

        // After clearing the broadcasts, exit is chosen again from new menu instances. It now
        // broadcasts at once with no dialog, so the warning is not repeated.
        shadowOf(app).clearBroadcastIntents();
        Robolectric.setupActivity(MenuActivity.class);
        ShadowAlertDialog.reset();
        ((ListView) Robolectric.setupActivity(MenuActivity.class).findViewById(R.id.lv)).performItemClick(null, 4, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(finishSent());
    }

    @Test
    public void detailsShowAlarmsAndOneRowADay() throws Exception {
        saveCity(app, "101010100");
        AppPrefs.setDefaultCityId(app, "101010100");
        DetailedActivity details = Robolectric.buildActivity(DetailedActivity.class,
                new Intent(app, DetailedActivity.class).putExtra("cityId", "101010100")).setup().get();
        assertEquals("北京", ((TextView) details.findViewById(R.id.title)).getText());
        LinearLayout rows = (LinearLayout) details.findViewById(R.id.scroll);
        // Row 0 holds the alarms, and each following row is one day.
        assertEquals(8, rows.getChildCount());
        assertEquals("大风", ((TextView) ((LinearLayout) rows.getChildAt(0).findViewById(R.id.alarm_ll)).getChildAt(0)).getText());
        assertTrue(((TextView) rows.getChildAt(1).findViewById(R.id.date)).getText().toString().contains("(今日)"));

        details.findViewById(R.id.share).performClick();
        // The share goes through a chooser, whose started intent carries the real share intent in
        // EXTRA_INTENT.
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("北京："));
    }

    @Test
    public void newsPageShowsTitleAndBodyAndClosesOnFailure() throws Exception {
        final NewsActivity news = Robolectric.setupActivity(NewsActivity.class);
        idleUntil(() -> ((TextView) news.findViewById(R.id.title)).getText().length() > 0);
        assertEquals("冬季天气提示", ((TextView) news.findViewById(R.id.title)).getText());
        LinearLayout scroll = (LinearLayout) news.findViewById(R.id.scroll);
        // Body paragraphs are joined by newlines within one text view.
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("保暖。\n雨雪"));

        // With the server stopped, a new news screen gets a failed reply and must finish itself.
        server.stop();
        final NewsActivity failed = Robolectric.setupActivity(NewsActivity.class);
        idleUntil(() -> failed.isFinishing());
    }

    @Test
    public void calendarAboutAndSettingsOpen() {
        Robolectric.setupActivity(WebCalendar.class);
        // The tip dialog appears on the first open only, so the second open after reset shows
        // none.
        assertEquals("首次使用万年历提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.reset();
        Robolectric.setupActivity(WebCalendar.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("随身天气 v1.0", ((TextView) about.findViewById(R.id.title)).getText());
        about.findViewById(R.id.cancel).performClick();
        assertTrue(about.isFinishing());

        // bgs follows the service: off stops it, on starts it
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        AppPrefs.getPrefs(app).edit().putBoolean("bgs", false).commit();
        // The value is committed first, because the click handler reads the stored preference:
        // false stops the service and true starts it.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("bgs"));
        assertEquals(ActionNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        AppPrefs.getPrefs(app).edit().putBoolean("bgs", true).commit();
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("bgs"));
        assertEquals(ActionNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(7, settings.getPreferenceScreen().getPreferenceCount());
        assertEquals("004", AppPrefs.getHkValue(app));
    }

    @Test
    public void moreOnALinkPageListsTheStoredNewsUnder004() throws Exception {
        // The link page's "more" button lists the stored news as anchors built from title and url,
        // loaded through loadDataWithBaseURL.
        AppPrefs.setDfJson(app, "[{\"title\":\"降温提示\",\"url\":\"http://weather.example/n1\"}]");
        NewsActivity.Web page = Robolectric.buildActivity(NewsActivity.Web.class,
                new Intent(app, NewsActivity.Web.class).putExtra("url", "http://weather.example/n0")).setup().get();
        idle(2);
        page.findViewById(R.id.more).performClick();
        String data = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(data.contains("<a href=\"http://weather.example/n1\">降温提示</a>"));
    }
}
