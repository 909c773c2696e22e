package com.sellaza.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stub.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherReportTest {

    @Test
    public void parsesDailyHourlyAlarmIndexAndUrlLists() throws Exception {
        WeatherReport report = new WeatherReport(new WeatherServer().report("101010100"));
        assertEquals("北京", report.cityName);
        assertEquals("101010100", report.cityId);

        // yesterday's night, then day and night of seven days; pm copied onto each
        List<WeatherReport.Forecast> days = report.getDailyForecasts();
        assertEquals(15, days.size());
        assertEquals(2, days.get(0).dayType);
        assertEquals(1, days.get(1).dayType);
        assertEquals("晴", days.get(1).weather);
        assertEquals("160", days.get(1).pmValue);
        assertEquals("中度污染", days.get(1).pmDescription);
        // the index list of today's evening attaches to today's day entry, not to yesterday's night
        assertEquals(null, days.get(0).indexes);
        assertEquals("洗车指数", days.get(1).indexes.get(0).getName());

        // 3-hour slots: the one in progress and all later ones, in time order
        List<WeatherReport.Forecast> hours = report.getHourlyForecasts();
        assertTrue(hours.size() >= 12);
        assertTrue(hours.get(0).time + 3 * 3600 * 1000 >= System.currentTimeMillis());
        for (int i = 1; i < hours.size(); i++) {
            assertTrue(hours.get(i - 1).time < hours.get(i).time);
        }
        for (WeatherReport.Forecast f : hours) {
            assertEquals(f.hour >= 8 && f.hour <= 18 ? 1 : 2, f.dayType);
        }

        assertEquals(1, report.getAlarms().size());
        assertEquals("大风", report.getAlarms().get(0).text);
        assertEquals(0x990052A3, report.getAlarms().get(0).color);

        // "指数" is dropped from the life index names
        assertEquals(5, report.getLifeIndexes().size());
        assertEquals("穿衣", report.getLifeIndexes().get(0).name);

        assertEquals(3, report.urls.size());
        assertEquals("本周末北方大部气温回升", report.urls.get(0).getName());
        assertEquals("http://news.example/1.html", report.urls.get(0).getUrl());
    }

    @Test
    public void badSectionLeavesTheOthersParsed() {
        WeatherReport report = new WeatherReport("{\"name\":\"北京\",\"id\":\"101010100\","
                + "\"alarm\":[{\"text\":\"大风\",\"color\":\"#990052A3\"},{\"text\":\"雷电\",\"color\":\"none\"}],"
                + "\"main_weather\":[{\"monthAndDay\":0,\"picType\":\"7\",\"tempHeight\":5,\"tempLow\":1,\"dayType\":1,"
                + "\"weatherStr\":\"小雨\",\"windDirection\":\"北风\\n3级\",\"windStrong\":\"\"}],"
                + "\"urls\":[\"新闻_http://a.example/x_y\",\"broken\"]}");
        WeatherReport.Forecast f = report.getDailyForecasts().get(0);
        assertEquals("07", f.picType);
        assertEquals("北风", f.windDirection);
        assertEquals("3级", f.windStrength);
        assertEquals(0, report.getHourlyForecasts().size());
        // a bad colour ends the alarm list after the good one; a url without '_' ends the urls
        assertEquals(1, report.getAlarms().size());
        assertEquals(1, report.urls.size());
        assertEquals("http://a.example/x_y", report.urls.get(0).getUrl());
        assertNotNull(report.getLifeIndexes());
    }
}
