/*
 * Builds and fills the main weather screen inside a FrameLayout from a WeatherReport: a
 * current-conditions panel, an optional strip of hourly forecasts, paired day/night rows for the
 * coming days, and a hot-key strip that shows either rotating text or a row of links. onDataUpdate
 * parses the stored record, loads hot keys and calls renderWeather. renderWeather picks one of
 * three layouts by forecast counts, swaps it into root and defers refreshLayout until a layout
 * pass has given the views real sizes. refreshLayout binds the hours, then computeState, which
 * sets the static currentIcon the day rows are tinted by, then the day rows, and then the current
 * panel through bindLatest. Text sizes throughout are pixel sizes derived from measured view
 * heights or widths.
 */
package com.sellaza.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellaza.R;
import com.sellaza.bean.Content;
import com.sellaza.bean.Url;
import com.sellaza.main.WeatherReport.Alarm;
import com.sellaza.main.WeatherReport.Forecast;
import com.sellaza.net.RequestHelper;
import com.sellaza.provider.WeatherRecord;
import com.sellaza.util.AppUtils;
import com.sellaza.util.DateUtil;
import com.sellaza.util.IconCodeMap;

import java.util.Calendar;
import java.util.List;

class WeatherWidget {
    /**
     * Static link list shared by every instance: fillUrls stores each non-empty list here and
     * falls back to it when it is called with null.
     */
    private static List<Url> cachedUrls;
    private FrameLayout root;
    private MainApp app;
    /**
     * Drawable chosen by the latest computeState run. bindDayRow reads it to choose the darker "n"
     * blue backgrounds. It is static, so its value outlives any one widget.
     */
    public static int currentIcon = R.drawable.sun;
    private String description;
    private Calendar calendar;
    /**
     * Number of hourly forecasts needed before the big layout and the hour strip are used;
     * refreshLayout also divides the root width by it to size the hour columns.
     */
    private int hourCount = 12;
    private List<Forecast> hourlyForecasts;
    private List<Forecast> dailyForecasts;
    private LayoutInflater inflater;
    private ViewGroup pmGroup;
    /**
     * Current mode of the day rows, true for icons. It starts from the preference in refreshLayout
     * and is inverted on each tap of daysGroup.
     */
    private boolean daysShowIcons;
    private ViewGroup daysGroup;
    /**
     * Stays 10000 until refreshLayout stores the measured height of the hk view.
     */
    static int hotKeysHeight = 10000;
    /**
     * dayType of the forecast shown in the current panel. bindLatest stores it before calling
     * setPmValue, which reads it to choose the day or night haze background.
     */
    private int dayType;
    private static boolean sunnyFlag = false;

    /**
     * The application context is cast to MainApp, which supplies the typeface and the handler used
     * later, so the host must run under that application class.
     */
    WeatherWidget(FrameLayout root) {
        this.root = root;
        app = (MainApp) root.getContext().getApplicationContext();
    }

    /**
     * Returns the holiday text colour for Saturday and Sunday and the normal text colour for any
     * other weekday, judged in the device's default time zone.
     */
    private int getWeekdayColor(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int day = c.get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SUNDAY || day == Calendar.SATURDAY ? app.getResources().getColor(R.color.text_vacation) : app.getResources().getColor(R.color.text);
    }

    /**
     * Returns the first entry whose name contains the given substring, for example "洗车" matches
     * any index name containing it. Returns null for a null list or when nothing matches.
     */
    private Content findContent(List<Content> cs, String find) {
        if (cs != null)
            for (Content c : cs) {
                if (c.getName().contains(find)) {
                    return c;
                }
            }
        return null;
    }

    /**
     * Chooses the forecast, the kind of description and the background drawable for the current
     * panel. From 00:00 to 05:59 it looks at yesterday's entries, otherwise at today's. In the
     * night window (hour 5 or less, or 18 or more) the first entry of that day with dayType 2
     * wins; in daytime the first with dayType 1 wins. For example, at 20:00 with today's day entry
     * followed by its night entry, the day entry is passed over and the night entry gives kind 2.
     */
    static DisplayState computeState(List<Forecast> dailyForecasts) {
        DisplayState state = new DisplayState();
        // An empty result keeps entry null, kind 0 and icon 0, and it leaves currentIcon
        // untouched; refreshLayout skips the current panel in that case.
        if (dailyForecasts == null || dailyForecasts.size() == 0)
            return state;

        state.entry = dailyForecasts.get(0);

        Calendar c = Calendar.getInstance();
        int today = c.get(Calendar.DAY_OF_MONTH);
        c.add(Calendar.DAY_OF_MONTH, -1);
        int yesterday = c.get(Calendar.DAY_OF_MONTH);
        // Subtracting a day leaves the hour field alone, so this is still the current hour.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        for (Forecast f : dailyForecasts) {
            int pic = 0;
            try {
                pic = Integer.parseInt(f.picType);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Reusing c is fine because today, yesterday and hour were read out before the loop.
            c.setTimeInMillis(f.time);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // 凌晨(5点及以前)取前一天的预报
            if (day != (hour <= 5 ? yesterday : today))
                continue;
            // entry is updated for every forecast on the target day, so the fallback below shows
            // the last such entry, or the first forecast when no date matched.
            state.entry = f;
            if (hour <= 5 || hour >= 18) {
                if (f.dayType == 2) {
                    // Hours 0 to 4 give kind 0; hour 5 and hours 18 to 23 give kind 2, so after
                    // 18:00 the text speaks of tonight to tomorrow morning.
                    if (hour < 5) {
                        state.kind = 0;
                    } else {
                        state.kind = 2;
                    }
                    if (pic < 2)
                        state.icon = R.drawable.night;
                    else
                        state.icon = R.drawable.night_cloud;
                    currentIcon = state.icon;
                    return state;
                }
            } else {
                if (f.dayType == 1) {
                    state.kind = 1;
                    // Traced mapping: pic 2 to 17, 19 and 21 to 28 give rain, 18 gives fog, 0 and
                    // 1 give sun, 20, 30, 31 and 53 give haze, and any other value also gives
                    // rain.
                    if (pic > 1 && pic < 18 || pic == 19 || (pic > 20 && pic < 29))
                        state.icon = R.drawable.rain;
                    else if (pic == 18)
                        state.icon = R.drawable.fog;
                    else if (pic < 2) {
                        state.icon = R.drawable.sun;
                        sunnyFlag = true;
                    } else if (pic == 20 || (pic > 29 && pic < 32) || pic == 53)
                        state.icon = R.drawable.haze;
                    else
                        state.icon = R.drawable.rain;
                    currentIcon = state.icon;
                    return state;
                }
            }
        }

        // No entry of the right dayType on the target day: kind 3 falls through to the "需要刷新天气"
        // text in describeState.
        state.kind = 3;
        state.icon = R.drawable.sun;
        currentIcon = state.icon;
        sunnyFlag = true;
        return state;
    }

    /**
     * Maps kind 0, 1 and 2 to their forecast phrases; kind 3, or any other value, gives the
     * "需要刷新天气" text.
     */
    private String describeState(DisplayState state) {
        switch (state.kind) {
            case 0:
                return "预计今天凌晨";
            case 1:
                return "预计今天白天";
            case 2:
                return "预计今晚到明晨";
        }
        return "需要刷新天气";
    }

    /**
     * Fills one day row from the DayNightPair in its tag; rows without a tag are left alone. Day
     * values come first, then night values, and the last step applies the icon-or-text mode from
     * the preference.
     */
    private void bindDayRow(View item, int height) {
        DayNightPair pair = (DayNightPair) item.getTag();
        if (pair == null)
            return;
        Forecast day = pair.day, night = pair.night;
        View background = item.findViewById(R.id.week_day);
        // blueLevel must be non-null, since a String switch throws on null. Values other than
        // "2", "3" and "4" leave the background unchanged.
        switch (day.blueLevel) {
            case "2":
                // The "n" colour variants are used when currentIcon is one of the night drawables
                // or haze, so the rows match the darker background.
                background.setBackgroundColor(background.getResources().getColor(currentIcon == R.drawable.night || currentIcon == R.drawable.night_cloud || currentIcon == R.drawable.night_haze || currentIcon == R.drawable.haze ? R.color.blue_2n : R.color.blue_2));
                break;
            case "3":
                background.setBackgroundColor(background.getResources().getColor(currentIcon == R.drawable.night || currentIcon == R.drawable.night_cloud || currentIcon == R.drawable.night_haze || currentIcon == R.drawable.haze ? R.color.blue_3n : R.color.blue_3));
                break;
            case "4":
                background.setBackgroundColor(background.getResources().getColor(currentIcon == R.drawable.night || currentIcon == R.drawable.night_cloud || currentIcon == R.drawable.night_haze || currentIcon == R.drawable.haze ? R.color.blue_4n : R.color.blue_4));
                break;
        }
        calendar.setTimeInMillis(day.time);
        TextView pic = (TextView) item.findViewById(R.id.wt_pic);
        pic.setTypeface(app.getTypeface());
        // With an 80 px row, the icon, temperature and day texts get 40 px and the wind glyph gets
        // 24 px (80 × 0.5 × 0.6).
        pic.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.5f);
        // The day side uses primaryIcons and the night side uses alternateIcons, both looked up by
        // the same picType code.
        pic.setText(String.valueOf(IconCodeMap.primaryIcons.get(day.picType)));
        setColorByCode(pic, day.picType);

        TextView temp = (TextView) item.findViewById(R.id.temperature);
        temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.5f);
        // Each side shows its own tempHigh, so the night column shows the night entry's value.
        temp.setText(String.valueOf(day.tempHigh));

        TextView wind = (TextView) item.findViewById(R.id.wind);
        wind.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.5f * 0.6f);
        // When the wind is empty or contains '微', setWindIcon leaves the text as inflated and only
        // resets its colour.
        setWindIcon(day, wind);

        calendar.setTimeInMillis(night.time);
        ((TextView) item.findViewById(R.id.week)).setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.5f);
        ((TextView) item.findViewById(R.id.week_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.5f);
        ((TextView) item.findViewById(R.id.week_run)).setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.5f);
        TextView detail = (TextView) item.findViewById(R.id.wt_text);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.5f);
        // The text-mode detail line combines both halves of the pair, so it needs the night entry
        // as well.
        setDetailHtml(detail, day, night);

        TextView n_pic = (TextView) item.findViewById(R.id.n_wt_pic);
        n_pic.setTypeface(app.getTypeface());
        n_pic.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.5f);
        n_pic.setText(String.valueOf(IconCodeMap.alternateIcons.get(night.picType)));
        setColorByCode(n_pic, night.picType);

        TextView n_temp = (TextView) item.findViewById(R.id.n_temperature);
        n_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.5f);
        n_temp.setText(String.valueOf(night.tempHigh));

        TextView n_wind = (TextView) item.findViewById(R.id.n_wind);
        n_wind.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.5f * 0.6f);
        setWindIcon(night, n_wind);
        // Run last, after the detail text exists, because it decides which of the icon layout and
        // the detail text is visible.
        setRowIcons(item, AppPrefs.isWeatherPicEnabled(app));
    }

    /**
     * showIcons shows the icon layout wt_ll and hides the text detail; false does the reverse. A
     * title already reading "今日" or "明天" is kept in both modes.
     */
    @SuppressLint("SetTextI18n")
    private void setRowIcons(View item, boolean showIcons) {
        DayNightPair pair = (DayNightPair) item.getTag();

        Forecast day = pair.day;
        TextView title = (TextView) item.findViewById(R.id.week);
        LinearLayout l = (LinearLayout) item.findViewById(R.id.wt_ll);
        TextView detail = (TextView) item.findViewById(R.id.wt_text);
        if (showIcons) {
            detail.setVisibility(View.INVISIBLE);
            l.setVisibility(View.VISIBLE);
            Calendar dc = Calendar.getInstance();
            dc.setTimeInMillis(day.time);
            // dc is a separate Calendar, so the shared calendar field is not disturbed while
            // building the title.
            String dayLabel = DateUtil.relativeDayLabel(dc);
            if (!isTodayOrTomorrow(title)) {
                // An empty relative label falls back to "周" plus the Chinese weekday name, for
                // example a Wednesday entry gives "周" followed by that day's name.
                if (TextUtils.isEmpty(dayLabel)) {
                    title.setText("周" + DateUtil.weekdayChinese(dc.get(Calendar.DAY_OF_WEEK)));
                } else {
                    title.setText(dayLabel);
                }
            }
            // Any exception while reading the indexes is caught and handed on, so the title colour
            // below is still applied.
            try {
                TextView tv_wash = (TextView) item.findViewById(R.id.week_text);
                final Content wash = findContent(day.indexes, "洗车");
                if (wash != null && wash.getDescription() != null) {
                    // The wash chip only gets text and a toast listener when the description
                    // contains "易保持"; otherwise it keeps its inflated text.
                    if (wash.getDescription().contains("易保持")) {
                        tv_wash.setText("洗");
                        tv_wash.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppUtils.showToast(app, wash.getDescription());
                            }
                        });
                    }
                }

                TextView tv_run = (TextView) item.findViewById(R.id.week_run);
                final Content run = findContent(day.indexes, "运动");
                final Content uv = findContent(day.indexes, "紫外线");
                // The run chip is labelled from keywords in the exercise description. "防晒" becomes
                // "防晒" only when the UV index description contains "强", and "户外" otherwise. A tap
                // shows the full description.
                if (run != null && run.getDescription() != null) {
                    if (run.getDescription().contains("防晒")) {
                        if (uv != null && uv.getDescription().contains("强")) {
                            tv_run.setText("防晒");
                        } else {
                            tv_run.setText("户外");
                        }
                    } else if (run.getDescription().contains("室内")) {
                        tv_run.setText("室内");
                    } else if (run.getDescription().contains("户内外")) {
                        tv_run.setText("户外");
                    }
                    tv_run.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.showToast(app, run.getDescription());
                        }
                    });
                }

                // Checked after the exercise index on purpose: when colds are "易发" or "极易发", it
                // overwrites both the chip text and its listener.
                final Content cold = findContent(day.indexes, "感冒");
                if (cold != null && (cold.getValue().equals("易发") || cold.getValue().equals("极易发"))) {
                    tv_run.setText("感冒");
                    tv_run.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.showToast(app, cold.getDescription());
                        }
                    });
                }
            } catch (Exception e) {
                com.b.a.b.a(app, e);
            }
        } else {
            // In text mode the title becomes a formatted date, unless it already reads "今日" or
            // "明天".
            l.setVisibility(View.INVISIBLE);
            detail.setVisibility(View.VISIBLE);
            if (!isTodayOrTomorrow(title)) {
                title.setText(DateUtil.formatDateLabel(day.time));
            }
        }
        // "今日" and "明天" titles use the light colour; other titles get the weekend or weekday
        // colour.
        if (isTodayOrTomorrow(title)) {
            title.setTextColor(app.getResources().getColor(R.color.text_light));
        } else {
            title.setTextColor(getWeekdayColor(day.time));
        }
    }

    /**
     * Fills the link strip once: a group that already has children is left unchanged, even when a
     * new list arrives. Each link becomes a TextView of equal width whose tap opens
     * NewsActivity.Web with the link in the "url" extra.
     */
    static void fillUrls(ViewGroup item, List<Url> urls) {
        if (item.getChildCount() > 0)
            return;
        if (urls == null) {
            if (cachedUrls != null)
                urls = cachedUrls;
        }
        if (urls != null && urls.size() > 0) {
            cachedUrls = urls;
            // This is integer division before the float conversion, so a 1000 px group with 3
            // links gives 333 px per link.
            float sp = item.getWidth() / urls.size();
            // Link text is half the group height, for example 24 px for a 48 px strip.
            int textSize = (int) (item.getHeight() * 0.5f);
            LayoutInflater inflater = LayoutInflater.from(item.getContext());
            for (int i = 0; i < urls.size(); i++) {
                TextView tv = (TextView) inflater.inflate(R.layout.main_02_url, null);
                tv.setWidth(Math.round(sp));
                tv.setHeight(item.getHeight());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                tv.setText(urls.get(i).getName());
                final String url = urls.get(i).getUrl();
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(item.getContext(), NewsActivity.Web.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        intent.putExtras(bundle);
                        item.getContext().startActivity(intent);
                    }
                });
                item.addView(tv);
            }
        }
    }

    /**
     * Builds coloured HTML such as 晴转多云(…). The night weather is added after "转" only when it
     * differs, and the wind part follows the same rule inside the parentheses.
     */
    private void setDetailHtml(TextView detail, Forecast day, Forecast night) {
        StringBuilder sb = new StringBuilder();
        sb.append("<font color='#").append(DetailedActivity.colorForWeather(day.weather)).append("'>");
        sb.append(day.weather).append("</font>");
        if (!day.weather.equals(night.weather)) {
            sb.append('转');
            sb.append("<font color='#").append(DetailedActivity.colorForWeather(night.weather)).append("'>");
            sb.append(night.weather).append("</font>");
        }
        sb.append('(');
        sb.append("<font color='#").append(DetailedActivity.colorForWind(day.windStrength)).append("'>");
        sb.append(DetailedActivity.emptyIfNoData(day.windDirection)).append(day.windStrength).append("</font>");
        // Only windStrength is compared, so a change in wind direction alone does not add the
        // night wind.
        if (!day.windStrength.equals(night.windStrength)) {
            sb.append('转');
            sb.append("<font color='#").append(DetailedActivity.colorForWind(night.windStrength)).append("'>");
            sb.append(DetailedActivity.emptyIfNoData(night.windDirection)).append(night.windStrength).append("</font>");
        }
        sb.append(')');
        detail.setText(Html.fromHtml(sb.toString()));
    }

    /**
     * Colours a weather glyph by its numeric code. Codes below 2, including unparseable ones,
     * which count as 0, get the light colour. Codes 3 to 17, 19 and 21 to 28 get the rain colour
     * with a dark shadow, and the rest get the normal colour. Code 2 therefore uses the normal
     * colour here, although computeState maps it to the rain drawable.
     */
    private void setColorByCode(TextView tv, String pic) {
        int code = 0;
        try {
            code = Integer.parseInt(pic);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (code < 2)
            tv.setTextColor(tv.getResources().getColor(R.color.text_light));
        else if ((code > 2 && code < 18) || code == 19 || (code > 20 && code < 29)) {
            tv.setTextColor(tv.getResources().getColor(R.color.text_rain));
            tv.setShadowLayer(2, 1, 1, 0x99000000);
        } else
            tv.setTextColor(tv.getResources().getColor(R.color.text));
    }

    /**
     * Full-height variant of autoSizeScaled.
     */
    private static void autoSize(CenterTextView v) {
        autoSizeScaled(v, 1.0f);
    }

    /**
     * Sets the text to 90% of the view's height times scale, for example 100 px × 0.9 gives 90 px.
     * It needs a laid-out view, since getHeight is 0 before layout.
     */
    private static void autoSizeScaled(CenterTextView v, float scale) {
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.getHeight() * 0.9f * scale);
        Paint.FontMetrics fm = v.getPaint().getFontMetrics();
        // Passes the gap between the font's top and ascent, which is zero or negative because top
        // lies at or above ascent.
        v.setMarginTop(fm.top - fm.ascent);
        v.postInvalidate();
    }

    /**
     * refreshLayout passes the column width as height, so every size here scales with the width: a
     * 60 px column gives 60 × 0.22 × 1.8 ≈ 23.8 px for the icon, the wind glyph and the hour, and
     * about 22.4 px for the temperature.
     */
    private void bindHour(Forecast forecast, View item, int height) {
        calendar.setTimeInMillis(forecast.time);
        TextView pic = (TextView) item.findViewById(R.id.hours_pic);
        pic.setTypeface(app.getTypeface());
        pic.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.22f * 1.8f);

        // Night entries (dayType 2) use alternateIcons, other entries use primaryIcons.
        pic.setText(String.valueOf((forecast.dayType == 2 ? IconCodeMap.alternateIcons : IconCodeMap.primaryIcons).get(forecast.picType)));

        setColorByCode(pic, forecast.picType);

        TextView wind = (TextView) item.findViewById(R.id.hours_wind);
        wind.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.22f * 1.8f);
        // The wind view is only made visible when a wind glyph was set; otherwise it keeps its
        // inflated visibility.
        if (setWindIcon(forecast, wind))
            wind.setVisibility(View.VISIBLE);

        TextView temp = (TextView) item.findViewById(R.id.hours_temp);
        temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.22f * 1.7f);
        temp.setText(String.valueOf(forecast.tempHigh) + "°");
        // Only temperatures of 30 or more, or of 0 or less, change colour; others keep the layout
        // colour.
        setTempColor(forecast, temp);

        TextView digital = (TextView) item.findViewById(R.id.hours_digital);
        digital.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.22f * 1.8f);
        digital.setText(String.valueOf(forecast.hour));

        View v = item.findViewById(R.id.hours_d_n);
        // Night hours are marked by a background colour on the hours_d_n view.
        if (forecast.dayType == 2) {
            v.setBackgroundColor(v.getResources().getColor(R.color.widget_good_bg));
        }
        item.setTag(forecast);
    }

    /**
     * Fills the current-conditions panel from the entry chosen by computeState: a large faint
     * weather glyph, PM value, wind, alarms, city, description, temperature and weather. It also
     * hands the glyph view to MainActivity and starts its time animation.
     */
    @SuppressLint("SetTextI18n")
    private void bindLatest(Forecast forecast, View item, WeatherReport data) {

        TextView latestPic = (TextView) item.findViewById(R.id.latest_pic);
        latestPic.setTypeface(app.getTypeface());
        // The glyph is half the panel width, capped at 360 px: a 1000 px panel gives 500, so 360
        // is used.
        float t = latestPic.getWidth() * 0.5f;
        latestPic.setTextSize(TypedValue.COMPLEX_UNIT_PX, (t > 360) ? 360 : t);
        latestPic.setText(String.valueOf((forecast.dayType == 2 ? IconCodeMap.alternateIcons : IconCodeMap.primaryIcons).get(forecast.picType)));
        // Alpha 0x15 out of 0xFF leaves the glyph mostly transparent, so it sits behind the other
        // texts.
        latestPic.setTextColor(0x15FFFFFF);
        ((MainActivity) root.getContext()).weatherPicText = latestPic;
        ((MainActivity) root.getContext()).startTimeAnimation();

        // Must be stored before setPmValue, which picks the day or night haze background from it.
        dayType = forecast.dayType;
        setPmValue(forecast.pmValue, forecast.pmUp, false);

        TextView wind_d = (TextView) item.findViewById(R.id.wind_d);
        TextView wind_s = (TextView) item.findViewById(R.id.wind_s);
        // A 400 px panel gives a 30 px wind strength (400 × 0.6 / 8) and a 24 px direction (400 ×
        // 0.6 / 10).
        wind_s.setTextSize(TypedValue.COMPLEX_UNIT_PX, pmGroup.getHeight() * 0.6f / 8);
        wind_d.setTextSize(TypedValue.COMPLEX_UNIT_PX, pmGroup.getHeight() * 0.6f / 10);
        wind_d.setText(forecast.windDirection);
        wind_s.setText(forecast.windStrength);
        setWindColor(forecast, wind_s);

        // A one-character direction is hidden and only the strength stays visible.
        if (forecast.windDirection.length() == 1)
            wind_d.setVisibility(View.GONE);
        else
            wind_d.setVisibility(View.VISIBLE);

        CenterTextView cc;
        // The list is cleared first, so alarms are not repeated on a rebind. Each alarm is
        // inserted at index 0, so the last alarm in the report ends up on top.
        if (data.getAlarms().size() > 0) {
            LinearLayout container = (LinearLayout) item.findViewById(R.id.alarm_list);
            container.removeAllViews();
            for (Alarm a : data.getAlarms()) {
                TextView tv = (TextView) LayoutInflater.from(container.getContext()).inflate(R.layout.alarm_single, null);
                tv.setBackgroundColor(a.color);
                tv.setText(a.text);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                container.addView(tv, 0);
            }
            container.startAnimation(AnimationUtils.loadAnimation(latestPic.getContext(), R.anim.alarm_in));
        }

        // The city name opens the sliding menu when tapped.
        cc = (CenterTextView) root.findViewById(R.id.latest_city);
        autoSize(cc);
        cc.setText(forecast.cityName);
        cc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) root.getContext();
                activity.slidingLayout.openMenuAnimated();
            }
        });

        cc = (CenterTextView) root.findViewById(R.id.latest_desc);
        // description was set by refreshLayout just before this method was called.
        cc.setText(description);
        autoSize(cc);

        cc = (CenterTextView) root.findViewById(R.id.latest_temp);
        cc.setText(String.valueOf(forecast.tempHigh) + "°");
        autoSize(cc);

        cc = (CenterTextView) root.findViewById(R.id.latest_wt);
        cc.setText(forecast.weather);
        autoSize(cc);
    }

    /**
     * The tag must be set before bindDayRow, which returns early without it; setRowIcons reads the
     * same tag again on every mode toggle.
     */
    private void bindDayPair(Forecast day, Forecast night, View item, int height) {
        item.setTag(new DayNightPair(day, night));
        bindDayRow(item, height);
    }

    /**
     * Runs after layout, because it sizes columns, rows and text from measured sizes. The steps
     * are: hour strip, tap handler of the day group, display state, day rows, current panel, panel
     * tap handler and hot-key strip.
     */
    private void refreshLayout(WeatherReport data) {
        daysShowIcons = AppPrefs.isWeatherPicEnabled(app);

        pmGroup = (ViewGroup) root.findViewById(R.id.latest);

        // With fewer than hourCount hourly entries the hour strip is not built; renderWeather
        // chose a layout without it in that case.
        if (hourlyForecasts.size() >= hourCount) {
            try {
                ViewGroup the3h = (ViewGroup) root.findViewById(R.id.the3h);
                the3h.removeAllViews();
                // Each column is root width / 12, for example 60 px on a 720 px screen; every
                // hourly entry gets a column, even past the twelfth.
                int width = root.getWidth() / hourCount;
                for (int i = 0; i < hourlyForecasts.size(); i++) {
                    View child = inflater.inflate(R.layout.main_02_the4h, null);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(width, the3h.getHeight()));
                    bindHour(hourlyForecasts.get(i), child, width);
                    the3h.addView(child, llp);
                }
            } catch (Exception e) {
                if (app != null)
                    com.b.a.b.a(app, e);
            }
        }

        daysGroup = (ViewGroup) root.findViewById(R.id.days);

        // Flips all rows together. daysShowIcons starts from the same preference each row was first
        // bound with, so rows and flag stay in step.
        daysGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < daysGroup.getChildCount(); i++) {
                    setRowIcons(daysGroup.getChildAt(i), !daysShowIcons);
                }
                daysShowIcons = !daysShowIcons;
            }
        });
        // Computed before the day rows are bound, since they are coloured by the currentIcon it sets.
        final DisplayState state = computeState(dailyForecasts);
        // Day rows are built only when there are more than 3 daily entries; otherwise the inflated
        // rows stay.
        if (dailyForecasts.size() > 3) {
            daysGroup.removeAllViews();
            float height = daysGroup.getHeight();
            Forecast first = dailyForecasts.get(0);
            // A leading night entry is skipped so that each pair starts with a day entry.
            int fromIndex = (first.dayType == 2) ? 1 : 0;
            int end = dailyForecasts.size();
            // An odd remainder drops the last entry. For example, 15 entries starting with a day
            // give pairs (0,1) to (12,13), 7 rows, each 1/7 of the group height.
            if (((end - fromIndex) & 1) == 1)
                end--;
            int lines = (end - fromIndex) / 2;
            float itemHeight = height / lines;
            for (int i = fromIndex; i < end; i += 2) {
                View child = inflater.inflate(R.layout.main_02_days, null);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(daysGroup.getWidth(), Math.round(itemHeight)));
                bindDayPair(dailyForecasts.get(i), dailyForecasts.get(i + 1), child, Math.round(itemHeight));
                daysGroup.addView(child, llp);
            }
        }

        if (state.entry != null) {
            description = describeState(state);
            // The background is set before bindLatest so that a PM value of 200 or more can
            // replace it with a haze drawable through setPmValue.
            root.setBackgroundResource(state.icon);
            bindLatest(state.entry, pmGroup, data);
        }
        // A tap on the current panel opens DetailedActivity for the report's city.
        pmGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(daysGroup.getContext(), DetailedActivity.class);
                intent.putExtra("cityId", data.cityId);
                daysGroup.getContext().startActivity(intent);
            }
        });

        hotKeysHeight = root.findViewById(R.id.hk).getHeight();
        String hkValue = AppPrefs.getHkValue(root.getContext().getApplicationContext());
        // Hot-key modes "002" and "004" show rotating text from MainActivity ("004" with a smaller
        // 43% font); "003" shows the link strip from the report's urls.
        if (hkValue.equals("002") || hkValue.equals("004")) {
            ((MainActivity) root.getContext()).newsText = (TextView) root.findViewById(R.id.hotkeys_text);
            TextView hotKeysText = ((MainActivity) root.getContext()).newsText;
            float height = ((MainActivity) root.getContext()).newsText.getHeight();
            hotKeysText.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * (hkValue.equals("004") ? 0.43f : 0.5f));
            (root.findViewById(R.id.hk)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only opens the page when the text has more than one character.
                    if (((MainActivity) root.getContext()).newsText.getText().length() > 1) {
                        Intent intent = new Intent(root.getContext(), NewsActivity.Web.class);
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("array", MainActivity.texts);
                        bundle.putString("word", ((MainActivity) root.getContext()).newsText.getText().toString());
                        intent.putExtras(bundle);
                        root.getContext().startActivity(intent);
                    }
                }
            });
        } else if (hkValue.equals("003")) {
            ViewGroup hg = (ViewGroup) root.findViewById(R.id.hotKeys_group);
            fillUrls(hg, data.urls);
        }
    }

    /**
     * Replaces root's content with a freshly inflated layout and schedules the rest of the binding
     * for after layout. It also posts an update of every home-screen widget 500 ms later.
     */
    @SuppressLint("InflateParams")
    private void renderWeather(final WeatherReport data, boolean force) {
        // This parses as (data != null && setTagIfChanged(...)) || !force, so with force false it
        // always renders. With force true it renders only for non-null data whose city matches
        // root's tag, or when root has no String tag, which it then sets.
        if (data != null && setTagIfChanged(data.cityId) || !force) {
            root.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BaseWidgetProvider.updateAllWidgets(app);
                }
            }, 500);

            calendar = Calendar.getInstance();
            if (data != null)
                hourlyForecasts = data.getHourlyForecasts();
            if (data != null)
                dailyForecasts = data.getDailyForecasts();
            inflater = LayoutInflater.from(root.getContext());
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(root.getWidth(), root.getHeight()));
            View widget;
            // 12 or more hourly entries select the big layout; otherwise 10 or fewer daily entries
            // select main_02_abroad, and more select the small layout.
            if (hourlyForecasts.size() >= hourCount) {
                widget = inflater.inflate(R.layout.main_02_big, null);
            } else if (dailyForecasts.size() <= 10) {
                widget = inflater.inflate(R.layout.main_02_abroad, null);
            } else {
                widget = inflater.inflate(R.layout.main_02_small, null);
            }
            final View hk = widget.findViewById(R.id.hk);
            final View hotKeysText = widget.findViewById(R.id.hotkeys_text);
            final View hotKeysGroup = widget.findViewById(R.id.hotKeys_group);
            // Some layouts have no hk view. For mode "002" or "004" the text is shown and the link
            // group hidden, for "003" the reverse, and any other mode hides the strip.
            if (hk != null) {
                switch (AppPrefs.getHkValue(root.getContext().getApplicationContext())) {
                    case "002":
                    case "004":
                        hk.setVisibility(View.VISIBLE);
                        hotKeysText.setVisibility(View.VISIBLE);
                        hotKeysGroup.setVisibility(View.GONE);
                        break;
                    case "003":
                        hk.setVisibility(View.VISIBLE);
                        hotKeysText.setVisibility(View.GONE);
                        hotKeysGroup.setVisibility(View.VISIBLE);
                        break;
                    default:
                        hk.setVisibility(View.GONE);
                        break;
                }
            }
            root.removeAllViews();
            root.addView(widget, 0, llp);

            // refreshLayout reads measured widths and heights, which are zero before layout, so it
            // waits for a layout pass. The pmGroup == null guard runs it at most once per widget,
            // because refreshLayout assigns pmGroup first, and the listener removes itself then.
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (pmGroup == null) {
                        root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        refreshLayout(data);
                        if ("002".equals(AppPrefs.getHkValue(root.getContext())) ||
                                "004".equals(AppPrefs.getHkValue(root.getContext()))) {
                            MainActivity.showNextText(((MainActivity) root.getContext()).newsText);
                        }
                        ((MainActivity) root.getContext()).timeText.setVisibility(View.VISIBLE);
                        // A one-time tip dialog, only while the screen is on; it also asks
                        // MainActivity to request news.
                        if (BaseWidgetProvider.isScreenOn(root.getContext())) {
                            SharedPreferences prefs = AppPrefs.getPrefs(root.getContext());
                            if (prefs.getBoolean("firsWidgetTip203", true)) {
                                ((MainActivity) root.getContext()).requestNews();
                                new AlertDialog.Builder(root.getContext())
                                        .setTitle("随身天气提醒您")
                                        .setMessage("也许是您见过的最小巧的软件!\n\n"
                                                + "桌面小插件可以缩放,桌面时间不更新请加入内存清理白名单.\n\n"
                                                + "向内滑动屏幕边缘查看说明书.")
                                        .setPositiveButton("点这里开始", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The start button reloads the default city, when
                                                // one is stored, into MainActivity.
                                                String defaultCityId = AppPrefs.getDefaultCityId(root.getContext());
                                                if (defaultCityId != null) {
                                                    ((MainActivity) root.getContext())
                                                            .updateViews(CityStore.loadCity(root.getContext(), defaultCityId), false);
                                                }
                                            }
                                        }).show();
                                // The flag is stored as false right after the dialog is shown, so
                                // the tip does not appear again after a later render.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("firsWidgetTip203", false);
                                editor.commit();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the PM value with a colour and an arrow. Empty or non-digit values hide the whole
     * pm_ll container. It does nothing until refreshLayout has set pmGroup.
     */
    private void setPmValue(String pmValue, boolean pmUp, boolean toMin) {
        if (pmGroup != null) {
            TextView pm = (TextView) pmGroup.findViewById(R.id.pm_value);
            TextView arrow = (TextView) pmGroup.findViewById(R.id.pm_value_arrow);
            TextView text = (TextView) pmGroup.findViewById(R.id.pm_text);
            View container = pmGroup.findViewById(R.id.pm_ll);
            int value = 0;
            pm.setTextSize(TypedValue.COMPLEX_UNIT_PX, pmGroup.getHeight() * 0.6f / 8);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, pmGroup.getHeight() * 0.6f / 10);
            if (TextUtils.isEmpty(pmValue) || !TextUtils.isDigitsOnly(pmValue)) {
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);
                String oldValue = pm.getText().toString();
                pm.setText(pmValue);
                arrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, pm.getTextSize() * 0.8f);
                // With toMin set and an earlier value on screen, the direction is recomputed: an
                // old value of 80 and a new one of 95 give up, 95 followed by 80 gives down.
                // bindLatest passes false, so the caller's pmUp is used.
                if (toMin && !TextUtils.isEmpty(oldValue)) {
                    try {
                        pmUp = Integer.parseInt(oldValue) <= Integer.parseInt(pmValue);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                if (pmUp) {
                    arrow.setText("↑");
                } else {
                    arrow.setText("↓");
                }
                try {
                    value = Integer.parseInt(pmValue);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // 100 to 199 gets the light colour, 200 or more gets the wind colour and a haze
                // background, and anything below 100 gets the normal colour.
                if (value >= 100 && value < 200) {
                    pm.setTextColor(pm.getResources().getColor(R.color.text_light));
                } else if (value >= 200) {
                    pm.setTextColor(pm.getResources().getColor(R.color.text_wind));
                    // dayType 1 gives the day haze drawable; any other value, including night (2),
                    // gives night_haze.
                    if (dayType == 1) {
                        root.setBackgroundResource(R.drawable.haze);
                    } else {
                        root.setBackgroundResource(R.drawable.night_haze);
                    }
                } else {
                    pm.setTextColor(pm.getResources().getColor(R.color.text));
                }
            }
            arrow.setVisibility(View.GONE);
            arrow.setTextColor(pm.getTextColors().getDefaultColor());
        }
    }

    /**
     * Treats a null title, or a title reading "今日" or "明天", as already labelled, so callers keep
     * its text. A "今日" title also clears DateUtil.dayFlag as a side effect.
     */
    private boolean isTodayOrTomorrow(TextView title) {
        if (title == null || title.getText() == null) {
            return true;
        } else {
            if (title.getText().toString().equals("今日")) {
                DateUtil.dayFlag = false;
            }
            if (title.getText().toString().equals("今日") || title.getText().toString().equals("明天"))
                return true;
        }
        return false;
    }

    /**
     * Sets the wind glyph stored under code "80" only when setWindColor reports a real wind. It
     * returns that result so callers can decide on visibility.
     */
    private boolean setWindIcon(Forecast forecast, TextView pic) {
        if (setWindColor(forecast, pic)) {
            pic.setTypeface(app.getTypeface());
            pic.setText(String.valueOf(IconCodeMap.primaryIcons.get("80")));
            return true;
        }
        return false;
    }

    /**
     * Returns false only when root already holds a different String tag; otherwise it stores name
     * as the tag and returns true.
     */
    private boolean setTagIfChanged(String name) {
        if (root.getTag() == null)
            root.setTag(name);
        else if (root.getTag() instanceof String) {
            if (root.getTag().equals(name))
                root.setTag(name);
            else
                return false;
        } else
            root.setTag(name);
        return true;
    }

    /**
     * Returns true for a wind worth showing. Strengths containing '2' or '3', such as "3级", get
     * the light colour; others, such as "5级", get the wind colour.
     */
    private boolean setWindColor(Forecast forecast, TextView tp) {
        // 无风力或微风时用默认颜色
        if (!(forecast.windStrength.length() == 0 || forecast.windStrength.indexOf('微') >= 0)) {
            if (forecast.windStrength.indexOf('2') >= 0 || forecast.windStrength.indexOf('3') >= 0) {
                tp.setTextColor(tp.getResources().getColor(R.color.text_light));
            } else {
                tp.setTextColor(tp.getResources().getColor(R.color.text_wind));
            }
            return true;
        }
        tp.setTextColor(tp.getResources().getColor(R.color.text));
        return false;
    }

    /**
     * Hot entries (30 or more) get the wind colour, and entries at or below 0 get the rain colour
     * with a shadow; anything in between keeps its current colour.
     */
    private void setTempColor(Forecast forecast, TextView temp) {
        if (forecast.tempHigh >= 30) {
            temp.setTextColor(temp.getResources().getColor(R.color.text_wind));
        } else if (forecast.tempHigh <= 0) {
            temp.setTextColor(temp.getResources().getColor(R.color.text_rain));
            temp.setShadowLayer(2, 1, 1, 0x99000000);
        }
    }

    /**
     * Result of computeState: entry is the forecast shown in the panel (null only for an empty
     * list), kind 0 to 3 selects the text in describeState, and icon is the background drawable.
     */
    static class DisplayState {
        Forecast entry;
        int kind;
        int icon;
    }

    /**
     * Entry point for a stored weather record: it builds the report from its JSON and loads hot
     * keys, from the stored array in mode "004" and from the JSON otherwise. It then renders, and
     * it requests fresh data when the record is out of date.
     */
    void onDataUpdate(WeatherRecord data) {
        WeatherReport report = new WeatherReport(data.json);
        if ("004".equals(AppPrefs.getHkValue(root.getContext()))) {
            HotkeyLoader.loadHotkeysFromArray(AppPrefs.getDfArray(root.getContext().getApplicationContext()));
        } else {
            HotkeyLoader.loadHotkeys(data.json);
        }
        // Setting the tag to the record's city first keeps setTagIfChanged from rejecting this
        // city.
        root.setTag(data.cityId);
        renderWeather(report, false);
        // When the stored timestamp falls in an earlier time slot than now, a loading dialog and a
        // toast are shown and a new report is requested for the same city.
        if (DateUtil.isBeforeTimeSlot(System.currentTimeMillis(), data.timestamp)) {//时间实效则自动更新天气
            ((MainActivity) root.getContext()).showLoadingDialog();
            AppUtils.showToast(app, "正在自动更新");
            RequestHelper requestHelper = new RequestHelper();
            requestHelper.sendReport(data.cityId, app, app.handler);
        }
        ((MainActivity) root.getContext()).hideLoadingView();
    }

    /**
     * Holds the day and night forecasts of one day row; it is stored in the row's tag so that
     * bindDayRow and setRowIcons can reach both entries.
     */
    private static class DayNightPair {
        Forecast day;
        Forecast night;

        DayNightPair(Forecast day, Forecast night) {
            this.day = day;
            this.night = night;
        }
    }
}
