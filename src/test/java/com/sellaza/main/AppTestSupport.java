package com.sellaza.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.sellaza.R;
import com.sellaza.provider.WeatherRecord;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import stub.WeatherServer;

/**
 * Helpers shared by the screen tests: the main thread is run in steps while replies of the
 * stand-in server arrive on other threads.
 */
final class AppTestSupport {

    /** Runs the stand-in server as the app's HTTP proxy while a test runs. */
    static class ServerRule extends ExternalResource {
        private WeatherServer server;

        @Override
        protected void before() throws Throwable {
            server = new WeatherServer().start(0);
            server.useAsProxy();
        }

        @Override
        protected void after() {
            stop();
        }

        void stop() {
            if (server != null) {
                server.stop();
                server = null;
            }
        }
    }

    static void idle(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Runs the main thread until the condition holds, for at most ten seconds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    /** Saves the stand-in's report of a station as the app does and returns it. */
    static WeatherRecord saveCity(Context context, String id) throws Exception {
        WeatherRecord record = new WeatherRecord(new WeatherServer().report(id));
        CityStore.saveCity(context, record);
        return record;
    }

    static String toastText() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.t)).getText().toString();
    }
}
