/*
 * Robolectric tests of SelectActivity, the screen for adding a city. Its list offers four ways to
 * choose a city. Row 0 browses province, then city, then county lists that arrive from the server
 * held by the rule. Row 2 opens a search dialog. The helpers locate the ListView, read adapter
 * rows as strings and wait with idleUntil until an asynchronous reply has filled the list before
 * tapping. One test passes reply intents straight to onTag102Message and onTag101Message, and
 * another drives MainApp's handler directly. The main field is filled by only one test, and the
 * @After method tears it down.
 */
package com.sellaza.main;

import static com.sellaza.main.AppTestSupport.idleUntil;
import static com.sellaza.main.AppTestSupport.saveCity;
import static com.sellaza.main.AppTestSupport.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;

import com.sellaza.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {
    /**
     * The Robolectric application; AppPrefs, CityStore and the resource lookups all read and write
     * through it, so state saved here is what the activities see.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The rule supplies the server that list requests go to; the net-error test stops it partway
     * through to make a request fail.
     */
    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();

    /**
     * Only addsACityByBrowsingAndOneBySearch sets this; it stays null in the other tests, so
     * closeActivity skips it there.
     */
    private ActivityController<MainActivity> main;

    @After
    public void closeActivity() {
        if (main != null) {
            // ActivityController needs the lifecycle walked down in this order; destroying a
            // resumed activity directly would skip pause and stop.
            main.pause().stop().destroy();
        }
    }

    private static ListView list(SelectActivity activity) {
        return (ListView) activity.findViewById(R.id.lv);
    }

    /**
     * Adapter items are the display strings themselves, for example "深圳(广东)" for a search hit, so
     * a plain cast is enough.
     */
    private static String row(SelectActivity activity, int position) {
        return (String) list(activity).getAdapter().getItem(position);
    }

    /** Taps the row at position once the list shows the given name there. */
    private static void tapWhenShown(final SelectActivity activity, final String name, final int position) throws Exception {
        // The count is checked first so getItem is never asked for a row that is not filled yet.
        // The name check waits for the right level, because the previous level can still be on
        // screen with enough rows.
        idleUntil(() -> list(activity).getAdapter().getCount() > position && row(activity, position).equals(name));
        // With a null view and id 0, performItemClick still passes the position to the item click
        // listener, which is all the activity reads.
        list(activity).performItemClick(null, position, 0);
    }

    private static AlertDialog search(SelectActivity activity, String text) {
        // Row 2 is the search way (ways[2] in the first test); tapping it shows an AlertDialog,
        // which the shadow reports as the latest one.
        list(activity).performItemClick(null, 2, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.city)).setText(text);
        // The dialog is returned so callers can check whether the positive button left it open or
        // closed it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void showsTheFourWaysAndKeepsTheSearchDialogOnBlankInput() throws Exception {
        SelectActivity activity = Robolectric.setupActivity(SelectActivity.class);
        String[] ways = context.getResources().getStringArray(R.array.city_method);
        assertEquals(4, list(activity).getAdapter().getCount());
        assertEquals(ways[2], row(activity, 2));

        // Two spaces count as no input: the dialog must stay open and show the toast.
        AlertDialog dialog = search(activity, "  ");
        // Runs queued main-looper work so the toast exists before it is read.
        AppTestSupport.idle(2);
        assertEquals("至少输入一个字", toastText());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void addsACityByBrowsingAndOneBySearch() throws Exception {
        // One city is seeded as the default. The store then holds Beijing plus the two added here,
        // which is the 3 asserted at the end.
        saveCity(context, "101010100");
        AppPrefs.setDefaultCityId(context, "101010100");
        // MainActivity is kept running in main so that closeActivity tears it down after the test.
        main = Robolectric.buildActivity(MainActivity.class).setup();

        SelectActivity activity = Robolectric.setupActivity(SelectActivity.class);
        // Row 0 starts browsing: the reply is the province list.
        list(activity).performItemClick(null, 0, 0);
        tapWhenShown(activity, "广东", 2);     // a province
        tapWhenShown(activity, "广州", 0);     // one of its cities
        tapWhenShown(activity, "番禺", 1);     // one of that city's counties
        // The default city id is written asynchronously after the county tap, so the test waits
        // for it rather than reading it at once.
        idleUntil(() -> "101280101".equals(AppPrefs.getDefaultCityId(context)));
        assertEquals("番禺", CityStore.loadCity(context, "101280101").name);
        // Choosing a county also finishes the picker.
        assertTrue(activity.isFinishing());

        activity = Robolectric.setupActivity(SelectActivity.class);
        AlertDialog dialog = search(activity, "ShenZhen");
        // Search hits are shown as name(province); tapping one must also dismiss the search
        // dialog.
        tapWhenShown(activity, "深圳(广东)", 0);
        assertTrue(!dialog.isShowing());
        idleUntil(() -> "101280600".equals(AppPrefs.getDefaultCityId(context)));
        // Beijing (seeded), the browsed county and the searched city make 3.
        assertEquals(3, CityStore.loadAllCities(context).size());
    }

    @Test
    public void aRequestToAStoppedServerEndsInTheNetErrorToast() throws Exception {
        SelectActivity activity = Robolectric.setupActivity(SelectActivity.class);
        // The server is stopped after setup but before the first tap, so the province request is
        // the one that fails.
        server.stop();
        list(activity).performItemClick(null, 0, 0);
        idleUntil(() -> context.getString(R.string.net_error).equals(toastText()));
    }

    @Test
    public void aBrokenCityEntryKeepsRowsAndCitiesInStepAndRedrawsTheList() throws Exception {
        SelectActivity activity = Robolectric.setupActivity(SelectActivity.class);
        // A one-element array lets the anonymous observer update a count that the test method
        // reads.
        final int[] redraws = { 0 };
        list(activity).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // browsing: the second entry has no id
        activity.onTag102Message(new Intent().putExtra("succes", true)
                .putExtra("result", "{\"cities\":[{\"name\":\"北京\",\"id\":\"10101\"},{\"name\":\"天津\"}]}"));
        // The entry without an id is dropped rather than shown, so one row remains.
        assertEquals(1, list(activity).getAdapter().getCount());

        // searching: the second hit has no id
        redraws[0] = 0;
        activity.onTag101Message(new Intent().putExtra("succes", true).putExtra("result",
                "{\"cities\":[{\"name\":\"深圳\",\"province\":\"广东\",\"id\":\"101280601\"},{\"name\":\"珠海\",\"province\":\"广东\"}]}"));
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("深圳(广东)", row(activity, 0));
        // At least one onChanged shows the adapter told the ListView to redraw.
        assertTrue(redraws[0] > 0);
    }

    @Test
    public void code19IsBroadcastEvenWithoutAResult() {
        ((MainApp) context).handler.handleMessage(Message.obtain(null, 19));
        // Robolectric records every broadcast the application sends; index 0 is the one the
        // handler sent.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(19, sent.getIntExtra("tag", 0));
        // The default passed here is true, so this passes only if the broadcast explicitly carries
        // succes=false.
        assertFalse(sent.getBooleanExtra("succes", true));
    }
}
