package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the servers the app calls: weather.example (city lists, search, locate, reports and
 * the notice), d1.weather.com.cn (real-time conditions and warnings) and newswifiapi.dftoutiao.com
 * (the news list). It listens on loopback only and is reached as the JVM's HTTP proxy
 * (http.proxyHost and http.proxyPort), so the urls in the app stay as written. Every answer is
 * computed from stations.txt beside this file, the request and today's date.
 */
public class WeatherServer {
    private static final long HOUR = 3600 * 1000L;
    private static final long DAY = 24 * HOUR;
    private static final int[] slotHours = { 2, 5, 8, 11, 14, 17, 20, 23 };

    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> provinces = new LinkedHashMap<String, String>();
    private final List<String[]> stations = new ArrayList<String[]>();
    private final List<String[]> warnings = new ArrayList<String[]>();
    private final List<String[]> news = new ArrayList<String[]>();
    private String[] notice;
    private String locate;
    private HttpServer server;

    public WeatherServer() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherServer.class.getResourceAsStream("stations.txt"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 2) {
                continue;
            }
            switch (f[0]) {
            case "code": codes.put(f[1], f[2]); break;
            case "province": provinces.put(f[1], f[2]); break;
            case "station": stations.add(f); break;
            case "locate": locate = f[1]; break;
            case "warning": warnings.add(f); break;
            case "news": news.add(f); break;
            case "notice": notice = f; break;
            default: break;
            }
        }
        in.close();
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one). */
    public WeatherServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** Points the JVM's HTTP proxy at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        Map<String, String> q = new HashMap<String, String>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
                }
            }
        }
        String path = uri.getPath();
        String body = null;
        if (path.equals("/city/query.jsp") && q.containsKey("tag")) {
            body = query(Integer.parseInt(q.get("tag")), q.get("id"), q.get("search"));
        } else if (path.startsWith("/sk_2d/")) {
            body = real(path.substring(7, path.indexOf('.')));
        } else if (path.startsWith("/dingzhi/")) {
            body = warning(path.substring(9, path.indexOf('.')));
        } else if (path.equals("/newspool/topnews")) {
            StringBuilder sb = new StringBuilder();
            for (String[] n : news) {
                sb.append(sb.length() == 0 ? "" : ",").append("{\"title\":").append(q(n[1]))
                        .append(",\"url\":").append(q(n[2])).append('}');
            }
            body = "{\"data\":[" + sb + "]}";
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String query(int tag, String id, String search) {
        StringBuilder sb = new StringBuilder();
        switch (tag) {
        case 100:
            return report(id);
        case 106:
        case 107:
            return report(locate);
        case 105:
            return "{\"title\":" + q(notice[1]) + ",\"body\":" + q(notice[2].replace("|", "<br/>")) + "}";
        case 102:
            for (Map.Entry<String, String> p : provinces.entrySet()) {
                sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":").append(q(p.getKey()))
                        .append(",\"name\":").append(q(p.getValue())).append('}');
            }
            break;
        default:
            if (id == null && search == null) {
                return null;
            }
            for (String[] s : stations) {
                // 101 searches names and pinyin, 103 lists a province's cities, 104 a city's counties
                boolean hit = tag == 101 ? s[2].contains(search) || s[3].startsWith(search)
                        : s[1].startsWith(id) && (tag == 104 || s[1].endsWith("00"));
                if (hit) {
                    sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":").append(q(s[1]))
                            .append(",\"name\":").append(q(s[2]));
                    if (tag == 101) {
                        sb.append(",\"province\":").append(q(provinces.get(s[1].substring(0, 5))));
                    }
                    sb.append('}');
                }
            }
        }
        return "{\"cities\":[" + sb + "]}";
    }

    private String[] station(String id) {
        for (String[] s : stations) {
            if (s[1].equals(id)) {
                return s;
            }
        }
        return null;
    }

    private static long today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Day high of day d from today: the station's high, moved a little from day to day. */
    private static int high(String[] s, int d) {
        return Integer.parseInt(s[4]) + (d + 7) % 3 - 1;
    }

    /** Temperature at an hour: the day's low (high - 8) at 2:00, its high at 14:00. */
    private static int tempAt(String[] s, int d, int hour) {
        return high(s, d) - 8 * Math.abs(hour - 14) / 12;
    }

    private static String code(String[] s, int d) {
        return s[8].split(",")[Math.max(0, Math.min(d, 6))];
    }

    private static boolean wet(String code) {
        return code.equals("04") || code.equals("07") || code.equals("08") || code.equals("14");
    }

    /** The weather report of a station, dated from today; null for an unknown id. */
    public String report(String id) {
        String[] s = station(id);
        if (s == null) {
            return null;
        }
        long day0 = today();
        int aqi = Integer.parseInt(s[5]);
        String level = aqi < 50 ? "优" : aqi < 100 ? "良" : aqi < 150 ? "轻度污染" : aqi < 200 ? "中度污染" : "重度污染";
        StringBuilder sb = new StringBuilder("{\"name\":").append(q(s[2])).append(",\"id\":").append(q(s[1]))
                .append(",\"calendar\":\"http://weather.example/calendar.jsp\",\"home\":\"http://weather.example/help.jsp\"");
        // pm travels as JSON text, the first "value" of the report
        sb.append(",\"pm\":").append(q("{\"value\":\"" + aqi + "\",\"description\":\"" + level + "\",\"up\":true}"));
        StringBuilder alarm = new StringBuilder();
        for (String[] w : warnings) {
            if (w[1].equals(id)) {
                alarm.append(alarm.length() == 0 ? "" : ",").append("{\"text\":").append(q(w[2]))
                        .append(",\"color\":").append(q(levelColor(w[4]))).append('}');
            }
        }
        sb.append(",\"alarm\":[").append(alarm).append(']');
        // yesterday's night, then day and night of today and the next six days
        sb.append(",\"main_weather\":[");
        for (int d = -1; d < 7; d++) {
            for (int type = 1; type <= 2; type++) {
                if (d < 0 && type == 1) {
                    continue;
                }
                String code = code(s, d);
                int temp = type == 1 ? high(s, d) : high(s, d) - 8;
                sb.append(d < 0 ? "" : ",").append("{\"monthAndDay\":").append(day0 + d * DAY + (type == 1 ? 8 : 20) * HOUR)
                        .append(",\"picType\":").append(q(code)).append(",\"tempHeight\":").append(temp)
                        .append(",\"tempLow\":").append(high(s, d) - 8).append(",\"dayType\":").append(type)
                        .append(",\"weatherStr\":").append(q(codes.get(code))).append(",\"windDirection\":").append(q(s[6]))
                        .append(",\"windStrong\":").append(q(s[7])).append(",\"blue\":").append(q(String.valueOf((d + 7) % 3 + 2)))
                        .append('}');
            }
        }
        // 3-hour slots of today and the next two days, dated dd日HH时
        sb.append("],\"real_weather\":{\"threeHours\":{\"7d\":[");
        for (int d = 0; d < 3; d++) {
            sb.append(d == 0 ? "[" : ",[");
            for (int h : slotHours) {
                String code = code(s, d);
                sb.append(h == slotHours[0] ? "" : ",").append(q(new SimpleDateFormat("dd日HH时", Locale.CHINA).format(day0 + d * DAY + h * HOUR)
                        + "," + (h >= 8 && h < 18 ? "d" : "n") + code + "," + codes.get(code) + "," + tempAt(s, d, h) + "℃," + s[6] + "," + s[7]));
            }
            sb.append(']');
        }
        sb.append("]},\"indexAll\":[");
        for (int d = 0; d < 7; d++) {
            sb.append(d == 0 ? "" : ",").append("{\"time\":").append(day0 + d * DAY + 20 * HOUR).append(",\"content\":[")
                    .append(indexes(s, d, false)).append("]}");
        }
        sb.append("]},\"zhishu\":[").append(indexes(s, 0, true));
        sb.append("],\"urls\":[");
        StringBuilder hotkeys = new StringBuilder();
        for (String[] n : news) {
            sb.append(hotkeys.length() == 0 ? "" : ",").append(q(n[1] + "_" + n[2]));
            hotkeys.append(hotkeys.length() == 0 ? "" : "_-_").append(n[1]);
        }
        sb.append("],\"hotkeysurl\":\"http://weather.example/hot.jsp?k=\",\"hotkeys\":").append(q(hotkeys.toString()));
        return sb.append('}').toString();
    }

    /** Life indexes of day d, worked out from its weather and temperatures. */
    private static String indexes(String[] s, int d, boolean withDressing) {
        String code = code(s, d);
        int high = high(s, d);
        boolean sunny = code.equals("00") || code.equals("01");
        StringBuilder sb = new StringBuilder();
        if (withDressing) {
            sb.append(index("穿衣指数", high < 5 ? "寒冷" : high < 15 ? "较冷" : high < 25 ? "舒适" : "炎热", "请按气温增减衣物。")).append(',');
        }
        sb.append(index("洗车指数", wet(code) ? "不宜" : "适宜", wet(code) ? "未来有降水，不宜洗车。" : "天气较好，洗车后易保持。"));
        sb.append(',').append(index("运动指数", high < 5 ? "较不宜" : sunny ? "适宜" : "较适宜",
                high < 5 ? "天气寒冷，建议在室内运动。" : sunny ? "天气较好，户外运动请注意防晒。" : "可在户内外进行运动。"));
        sb.append(',').append(index("紫外线指数", sunny && high >= 20 ? "强" : "弱", sunny && high >= 20 ? "紫外线强，注意防晒。" : "紫外线弱。"));
        sb.append(',').append(index("感冒指数", high - 8 < 0 ? "易发" : "少发", high - 8 < 0 ? "昼夜温差大，易发感冒，注意保暖。" : "感冒少发。"));
        return sb.toString();
    }

    private static String index(String name, String value, String description) {
        return "{\"name\":" + q(name) + ",\"value\":" + q(value) + ",\"description\":" + q(description) + "}";
    }

    private static String levelColor(String level) {
        switch (level) {
        case "蓝色": return "#990052A3";
        case "黄色": return "#99FFCC33";
        case "橙色": return "#99FF850A";
        default: return "#99CC0000";
        }
    }

    private String real(String id) {
        String[] s = station(id);
        if (s == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        String code = code(s, 0);
        int temp = tempAt(s, 0, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        return "var dataSK = {\"nameen\":" + q(s[3]) + ",\"cityname\":" + q(s[2]) + ",\"city\":" + q(id)
                + ",\"temp\":\"" + temp + "\",\"tempf\":\"" + (temp * 9 / 5 + 32) + "\",\"WD\":" + q(s[6])
                + ",\"wde\":\"\",\"WS\":" + q(s[7]) + ",\"wse\":" + q(s[7].equals("微风") ? "&lt;12km/h" : "20km/h")
                + ",\"SD\":\"" + (wet(code) ? 85 : 50) + "%\",\"sd\":\"" + (wet(code) ? 85 : 50) + "%\",\"qy\":\"1016\""
                + ",\"njd\":\"10km\",\"time\":" + q(new SimpleDateFormat("HH:mm", Locale.CHINA).format(now))
                + ",\"rain\":\"0\",\"rain24h\":\"0\",\"aqi\":" + q(s[5]) + ",\"aqi_pm25\":" + q(s[5])
                + ",\"weather\":" + q(codes.get(code)) + ",\"weathere\":\"\",\"weathercode\":" + q("d" + code)
                + ",\"limitnumber\":\"\",\"date\":" + q(new SimpleDateFormat("MM月dd日(E)", Locale.CHINA).format(now)) + "}";
    }

    private String warning(String id) {
        String[] s = station(id);
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(System.currentTimeMillis());
        for (String[] w : warnings) {
            if (w[1].equals(id)) {
                sb.append(sb.length() == 0 ? "" : ",").append("{\"w1\":\"\",\"w2\":").append(q(s[2]))
                        .append(",\"w5\":").append(q(w[2])).append(",\"w6\":").append(q(w[3])).append(",\"w7\":").append(q(w[4]))
                        .append(",\"w8\":").append(q(time)).append(",\"w9\":").append(q(s[2] + "气象台发布" + w[2] + w[4] + "预警")).append('}');
            }
        }
        return "var alarmDZ = {\"w\":[" + sb + "]};var cityDZ = {\"weatherinfo\":{\"city\":" + q(id)
                + ",\"cityname\":" + q(s[2]) + "}}";
    }

    /** A JSON string literal. */
    private static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
