package com.sellaza.main;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.sellaza.R;

public class WeatherViewBinder {

    private ViewGroup rootView;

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
            View llayout = convertView.findViewById(R.id.real_wt);
            String wt = realWeatherHolder.weather.getWeather();
            if (TextUtils.isEmpty(wt))
                wt = "";
            if (wt.contains("雨") || wt.contains("雪") || wt.contains("冰")
                    || wt.contains("雷")) {
                setBackgroundByLevel(llayout, 1);
            } else if (wt.contains("沙") || wt.contains("霾") || wt.contains("尘")
                    || wt.contains("雾")) {
                setBackgroundByLevel(llayout, 2);
            } else {
                setBackgroundByLevel(llayout, 0);
            }
            setTextOrHide(R.id.real_wt, wt, 1f);

            // 风向
            View llayout1 = convertView.findViewById(R.id.real_wind_d);
            String wd = realWeatherHolder.weather.getWD();
            if (TextUtils.isEmpty(wd))
                wd = "";
            if (wd.indexOf('北') >= 0) {
                setBackgroundByLevel(llayout1, 2);
            } else {
                setBackgroundByLevel(llayout1, 0);
            }
            setTextOrHide(R.id.real_wind_d, wd, 0.5f);

            // 温度
            View llayout2 = convertView.findViewById(R.id.real_temp);
            String wd2 = realWeatherHolder.weather.getTemp();
            try {
                int wd2_=Integer.parseInt(wd2);
                if (wd2_ >= 10 && wd2_<= 26)
                    setBackgroundByLevel(llayout2, 0);
                else if (wd2_>26)
                    setBackgroundByLevel(llayout2, 2);
                else
                    setBackgroundByLevel(llayout2, 1);

            } catch (Exception e) {
                wd2 = "";
            }
            setTextOrHide(R.id.real_temp, TextUtils.isEmpty(wd2) ? "" : wd2 + "°", 0.5f);

            // 风力
            View llayout3 = convertView.findViewById(R.id.real_wind);
            String wse = realWeatherHolder.weather.getWse();
            String text = TextUtils.isEmpty(wse) ? "" : wse;
            text = text.replace("&lt;", "<").replace("&gt;", ">");
            String wt2 = "";
            try {
                if (text.contains("12")) {
                    setBackgroundByLevel(llayout3, 0);
                    wt2="微风";
                } else if (text.length() > 0) {
                    setBackgroundByLevel(llayout3, 1);
                    wt2="大风";
                }
            } catch (Exception e) {
                wt2 = "";
            }
            setTextOrHide(R.id.real_wind, wt2, 0.5f);

            // 空气湿度
            View llayout4 = convertView.findViewById(R.id.real_moist);
            String sd = realWeatherHolder.weather.getSD();

            try {
                if (TextUtils.isEmpty(sd))
                    sd = "";
                else {
                    int sd_ = Integer.parseInt(sd.replace("%", ""));
                    if (sd_ >= 45 && sd_ <= 65)
                        setBackgroundByLevel(llayout4, 0);
                    else if (sd_ >= 99) // 不显示湿度
                        sd="";
                    else {
                        setBackgroundByLevel(llayout4, 2);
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
            View llayout5 = convertView.findViewById(R.id.real_ll);
            if (isCached) {
                llayout5.setVisibility(View.VISIBLE);
                llayout5.startAnimation(AnimationUtils.loadAnimation(
                        convertView.getContext(), R.anim.real_in));
            } else {
                llayout5.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
