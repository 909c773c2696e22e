package com.sellaza.net;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class RequestHelper {

	/**
	 * Requests the weather report of a city; the reply reaches handler with tag 100.
	 */
	public void sendReport(String cityId, Context context, Handler handler) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("tag", String.valueOf(100));
		map.put("id", cityId);
		new HttpClientTask(context).requestWithParams(100, "http://weather.example/city/query.jsp", map, handler, false);
	}
}
