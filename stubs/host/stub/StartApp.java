package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Stand-in for the phone that runs the app: starts the stand-in server, launches the activity the
 * manifest names for the launcher intent under Robolectric, lets the first launch locate and draw
 * a city, prints what the main screen shows and saves both pages as PNG files under target/.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        WeatherServer server = new WeatherServer().start(0);
        server.useAsProxy();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup();
        Activity activity = controller.get();
        // the host's part: run the main thread while replies arrive and the pages lay out
        for (int i = 0; i < 100 && !shows(activity, "latest_wt"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        for (String name : new String[] { "latest_city", "latest_desc", "latest_wt", "latest_temp", "time_text", "real_ll" }) {
            System.out.println(name + ": " + text(activity.findViewById(id(activity, name))).replace('\n', ' '));
        }
        ViewGroup days = activity.findViewById(id(activity, "days"));
        for (int i = 0; i < days.getChildCount(); i++) {
            System.out.println("day " + i + ": " + text(days.getChildAt(i)));
        }
        View page = activity.findViewById(id(activity, "latest")).getRootView();
        save(page, "target/page1.png");
        // page 2, the life index cards, is the second page of the sliding layout
        ViewGroup page2 = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(id(activity, "start"))).getChildAt(0)).getChildAt(1);
        System.out.println("index cards: " + text(page2.getChildAt(1)));
        save(page2, "target/page2.png");
        controller.pause().stop().destroy();
        server.stop();
    }

    private static boolean shows(Activity activity, String name) {
        View v = activity.findViewById(id(activity, name));
        return v instanceof TextView && ((TextView) v).getText().length() > 0;
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** The texts of a view and its children, separated by " | ". */
    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                if (t.length() > 0) {
                    sb.append(sb.length() == 0 ? "" : " | ").append(t);
                }
            }
        }
        return sb.toString();
    }

    private static void save(View v, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-v.getScrollX(), -v.getScrollY());
        v.draw(canvas);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved " + file);
    }
}
