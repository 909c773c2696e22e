package com.sellaza.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Weather picture codes ("00" to "31", "53" for haze and "80" for wind) to the glyphs the shipped
 * font ok121 draws. primaryIcons is the day set, alternateIcons the night set; they differ in the
 * clear and cloudy codes only.
 */
public class IconCodeMap {
    public static final Map<String, Character> primaryIcons = new HashMap<String, Character>();
    public static final Map<String, Character> alternateIcons = new HashMap<String, Character>();

    static {
        // One glyph per code 00..31: sun, cloud, umbrella, lightning, snowman, rain, snow, fog, dust.
        String day = "\u2600\u2601\u2601\u2602\u26a1\u26a1\u2603\u2614\u2614\u2614\u2614\u2614\u2614"
                + "\u2744\u2744\u2744\u2744\u2744\u2261\u2614\u2248\u2614\u2614\u2614\u2614\u2614"
                + "\u2744\u2744\u2744\u2248\u2248\u2248";
        String night = "\u263e\u263d" + day.substring(2);
        for (int i = 0; i < day.length(); i++) {
            String code = (i < 10 ? "0" : "") + i;
            primaryIcons.put(code, day.charAt(i));
            alternateIcons.put(code, night.charAt(i));
        }
        for (Map<String, Character> icons : new Map[] { primaryIcons, alternateIcons }) {
            icons.put("53", '\u224b');
            icons.put("80", '\u2634');
        }
    }
}
