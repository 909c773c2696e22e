/*
 * Exercises CityStore under Robolectric against the provider registered in the manifest, so every
 * call runs through a real content resolver. Records are built from minimal JSON holding only a
 * name and an id. One test covers the whole lifecycle of a report row: insert, update by id, load,
 * list, delete and a null save. The other checks that the real-time weather and its timestamp
 * round-trip without disturbing the stored report.
 */
package com.sellaza.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sellaza.bean.Real;
import com.sellaza.provider.WeatherRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Storage job: CityStore through the WtProvider registered in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class CityStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The id and name keys are enough for loadCity to return a record whose name and cityId match,
     * as the assertions below show.
     */
    private static WeatherRecord record(String id, String name) {
        return new WeatherRecord("{\"name\":\"" + name + "\",\"id\":\"" + id + "\"}");
    }

    @Test
    public void savesUpdatesLoadsAndDeletesCities() {
        // A fresh insert returns a positive row id, while a save of an existing id returns the
        // count of rows changed.
        int rowId = CityStore.saveCity(context, record("101010100", "北京"));
        assertTrue(rowId > 0);
        CityStore.saveCity(context, record("101280100", "广州"));
        // the same id again updates its one row
        assertEquals(1, CityStore.saveCity(context, record("101010100", "北京城区")));

        WeatherRecord one = CityStore.loadCity(context, "101010100");
        assertEquals("北京城区", one.name);
        assertEquals("{\"name\":\"北京城区\",\"id\":\"101010100\"}", one.json);
        // The timestamp is set at save time, so it must fall within the last minute.
        assertTrue(System.currentTimeMillis() - one.timestamp < 60000);

        List<WeatherRecord> all = CityStore.loadAllCities(context);
        assertEquals(2, all.size());
        // The first-inserted city comes first, both in the list and in loadFirstCityId.
        assertEquals("101010100", all.get(0).cityId);
        assertEquals("101010100", CityStore.loadFirstCityId(context));

        assertEquals(1, CityStore.deleteCity(context, "101010100"));
        assertNull(CityStore.loadCity(context, "101010100"));
        assertEquals("101280100", CityStore.loadFirstCityId(context));
        // A null record is rejected with -1.
        assertEquals(-1, CityStore.saveCity(context, null));
    }

    @Test
    public void realTimeColumnKeepsWeatherAndItsTimestamp() {
        CityStore.saveCity(context, record("101010100", "北京"));
        // A newly saved city has no real-time record yet, so this returns null.
        assertNull(CityStore.loadWeather(context, "101010100"));

        RealWeatherHolder holder = new RealWeatherHolder();
        holder.weather = new Real();
        holder.weather.setWeather("晴");
        holder.weather.setTemp("5");
        // The caller's timestamp is stored as given rather than replaced by the save time, so it
        // comes back exactly.
        holder.timestamp = 1234567L;
        CityStore.saveWeather(context, "101010100", holder);

        RealWeatherHolder loaded = CityStore.loadWeather(context, "101010100");
        assertEquals("晴", loaded.weather.getWeather());
        assertEquals("5", loaded.weather.getTemp());
        assertEquals(1234567L, loaded.timestamp);
        // the report in column d is left as it was
        assertEquals("北京", CityStore.loadCity(context, "101010100").name);
    }
}
