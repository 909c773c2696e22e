/*
 * Fills the real-time weather items inside a given container from a RealWeatherHolder. Each item
 * gets one of three backgrounds, and an item whose text ends up empty is hidden. bindWeather
 * stores the container that the private helpers search, so it must run before them. The whole
 * binding sits inside one try/catch, so an exception such as a null weather value skips the
 * remaining items. The real_ll block is then shown, with an entrance animation only when isCached
 * is true.
 */
package com.sellaza.main;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.sellaza.R;

public class WeatherViewBinder {

    /**
     * The container from the latest bindWeather call; setTextOrHide looks views up inside it.
     */
    private ViewGroup rootView;

    /**
     * Leaves everything untouched when the id isn't found. An empty value makes the view
     * INVISIBLE, so it keeps its layout space.
     */
    private void setTextOrHide(int id, String value, float zoom) {
        TextView textView = (TextView) rootView.findViewById(id);
        if (textView != null) {

            if (TextUtils.isEmpty(value)) {
                textView.setVisibility(View.INVISIBLE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(value);
            }
        }
    }

    /**
     * Level 0 uses index_bg_good, level 1 uses index_bg_cold, and any other value uses
     * index_bg_bad.
     */
    private void setBackgroundByLevel(View v, int level) {
        if (level == 0) {
            v.setBackgroundResource(R.drawable.index_bg_good);
        } else if (level == 1) {
            v.setBackgroundResource(R.drawable.index_bg_cold);
        } else {
            v.setBackgroundResource(R.drawable.index_bg_bad);
        }
    }

    public void bindWeather(ViewGroup convertView,
            RealWeatherHolder realWeatherHolder, boolean isCached) {
        rootView = convertView;
        try {

            // 天气情况
            View weatherView = convertView.findViewById(R.id.real_wt);
            String wt = realWeatherHolder.weather.getWeather();
            if (TextUtils.isEmpty(wt))
                wt = "";
            // Rain, snow, ice or thunder in the description gets level 1, and sand, haze, dust or
            // fog gets level 2. Anything else, including an empty string, gets level 0.
            if (wt.contains("雨") || wt.contains("雪") || wt.contains("冰")
                    || wt.contains("雷")) {
                setBackgroundByLevel(weatherView, 1);
            } else if (wt.contains("沙") || wt.contains("霾") || wt.contains("尘")
                    || wt.contains("雾")) {
                setBackgroundByLevel(weatherView, 2);
            } else {
                setBackgroundByLevel(weatherView, 0);
            }
            setTextOrHide(R.id.real_wt, wt, 1f);

            // 风向
            View windDirView = convertView.findViewById(R.id.real_wind_d);
            String wd = realWeatherHolder.weather.getWD();
            if (TextUtils.isEmpty(wd))
                wd = "";
            // Any wind direction containing the character for north gets level 2; all others get
            // level 0.
            if (wd.indexOf('北') >= 0) {
                setBackgroundByLevel(windDirView, 2);
            } else {
                setBackgroundByLevel(windDirView, 0);
            }
            setTextOrHide(R.id.real_wind_d, wd, 0.5f);

            // 温度
            View tempView = convertView.findViewById(R.id.real_temp);
            String temp = realWeatherHolder.weather.getTemp();
            try {
                // A temperature from 10 to 26 gets level 0, above 26 gets level 2, and below 10
                // gets level 1: "30" gives 2 and "-3" gives 1. A null or non-numeric value fails
                // to parse and is cleared, which hides the view.
                int tempValue=Integer.parseInt(temp);
                if (tempValue >= 10 && tempValue<= 26)
                    setBackgroundByLevel(tempView, 0);
                else if (tempValue>26)
                    setBackgroundByLevel(tempView, 2);
                else
                    setBackgroundByLevel(tempView, 1);

            } catch (Exception e) {
                temp = "";
            }
            // The degree sign is added only when a parsed value survived.
            setTextOrHide(R.id.real_temp, TextUtils.isEmpty(temp) ? "" : temp + "°", 0.5f);

            // 风力
            View windView = convertView.findViewById(R.id.real_wind);
            String wse = realWeatherHolder.weather.getWse();
            String text = TextUtils.isEmpty(wse) ? "" : wse;
            // The HTML entities for < and > are decoded before matching.
            text = text.replace("&lt;", "<").replace("&gt;", ">");
            String windLabel = "";
            try {
                // Text containing "12" is labelled 微风 with level 0, and any other non-empty text
                // is labelled 大风 with level 1. Empty text sets no background and leaves the label
                // empty, so the item is hidden.
                if (text.contains("12")) {
                    setBackgroundByLevel(windView, 0);
                    windLabel="微风";
                } else if (text.length() > 0) {
                    setBackgroundByLevel(windView, 1);
                    windLabel="大风";
                }
            } catch (Exception e) {
                windLabel = "";
            }
            setTextOrHide(R.id.real_wind, windLabel, 0.5f);

            // 空气湿度
            View moistView = convertView.findViewById(R.id.real_moist);
            String sd = realWeatherHolder.weather.getSD();

            try {
                if (TextUtils.isEmpty(sd))
                    sd = "";
                else {
                    // The percent sign is stripped before parsing, so "50%" gives 50, which is
                    // level 0 in the 45 to 65 band. A value of 99 or more clears the text so the
                    // item hides with its old background; every other value gets level 2.
                    int moistValue = Integer.parseInt(sd.replace("%", ""));
                    if (moistValue >= 45 && moistValue <= 65)
                        setBackgroundByLevel(moistView, 0);
                    else if (moistValue >= 99) // 不显示湿度
                        sd="";
                    else {
                        setBackgroundByLevel(moistView, 2);
                    }
                }

            } catch (Exception e) {
                sd = "";
            }
            try {
                setTextOrHide(R.id.real_moist, sd, 0.5f);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            View realView = convertView.findViewById(R.id.real_ll);
            // Both branches make the block visible; only a cached value adds the real_in
            // animation.
            if (isCached) {
                realView.setVisibility(View.VISIBLE);
                realView.startAnimation(AnimationUtils.loadAnimation(
                        convertView.getContext(), R.anim.real_in));
            } else {
                realView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
