/*
 * Fills shared static state on MainActivity from server JSON. loadHotkeys sets apiUrl from
 * "hotkeysurl" and fills texts from a "_-_"-separated "hotkeys" string. loadHotkeysFromArray fills
 * texts from each object's "title". Either call replaces the whole texts list, but only when the
 * input has at least one entry.
 */
package com.sellaza.main;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotkeyLoader {
   
	public static void loadHotkeys(String jsonResponse) {
		try {
			final JSONObject json = new JSONObject(jsonResponse);
			// getString throws when "hotkeysurl" is absent, so in that case neither apiUrl nor
			// texts changes.
			MainActivity.apiUrl = json.getString("hotkeysurl");
			String hk = json.optString("hotkeys");
			hk = hk.replace("&quot;", "\"");
			if (hk != null && hk.length() > 0) {
				// Splits on the literal "_-_"; e.g. "a_-_b" becomes ["a","b"]. Java's split drops
				// trailing empty strings, so "_-_" alone gives zero words and texts is kept.
				String[] words = hk.split("_-_");
				if (words.length > 0) {
					MainActivity.texts.clear();
					for (String s : words) {
						MainActivity.texts.add(s);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public static void loadHotkeysFromArray(JSONArray jsArray) {
		try {
		if (jsArray != null && jsArray.length() > 0) {
			// The list is cleared before the loop, so if a later element lacks "title", texts
			// keeps only the entries read before the failure.
			MainActivity.texts.clear();
			
			for (int i = 0; i < jsArray.length(); i++) {

				JSONObject o = jsArray.getJSONObject(i);

				MainActivity.texts.add(o.getString("title"));

			}
		}
		
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
