/*
 * Wraps the app's default SharedPreferences in typed getters and setters for a fixed set of keys,
 * so callers pass only a Context. Each setter builds an editor and calls commit, which writes
 * synchronously before returning. Readers supply a default when a key is absent: null for the city
 * id, an empty string for the names, 0 for long values, and true for most feature switches. The
 * "df" entry holds JSON text that getDfArray parses back into an array.
 */
package com.sellaza.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;

public class AppPrefs {

	
	/**
	 * Returns null when no default city has been stored, so callers must handle that case.
	 */
	public static synchronized String getDefaultCityId(Context context) {
		return AppPrefs.getPrefs(context).getString("defaultCityId", null);
	}

	public static void setDefaultCityId(Context context, String cityId) {
		SharedPreferences.Editor editor = AppPrefs.getPrefs(context).edit();
		// A null id removes the key instead of storing null, so a later getDefaultCityId reports
		// it as unset again.
		if (cityId == null) {
			editor.remove("defaultCityId");
		} else {
			editor.putString("defaultCityId", cityId);
		}
		editor.commit();
	}
	
	public static void saveLongPref(Context context, String key, long value) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(context).edit();
        // Stored under the caller's own key; getLongPref reads it back with 0 as the default.
        editor.putLong(key, value).commit();
    }
	
	 public static String getAlarmPackageName(Context context) {
	        return AppPrefs.getPrefs(context).getString("alarmPackageName", "");
	 }

	 public static void setAlarmPackageName(Context context, String packageName) {
	        SharedPreferences.Editor editor = AppPrefs.getPrefs(context).edit();
	        editor.putString("alarmPackageName", packageName);
	        editor.commit();
	 }
	 
	 
	 public static String getActivityName(Context context) {
	        return AppPrefs.getPrefs(context).getString("activityName", "");
	 }

	 public static void setActivityName(Context context, String activityName) {
	        SharedPreferences.Editor editor = AppPrefs.getPrefs(context).edit();
	        editor.putString("activityName", activityName);
	        editor.commit();
	 }
	
	 public static synchronized long getLongPref(Context context, String key) {
	     return AppPrefs.getPrefs(context).getLong(key, 0L);
	 }
	 
	 public static JSONArray getDfArray(Context context){
		 // An empty or malformed string makes the JSONArray constructor throw, and the catch turns
		 // that into an empty array, so callers get an array in both cases.
		 String json = AppPrefs.getPrefs(context).getString("df", "");
		 JSONArray array;
		 try{
			 array = new JSONArray(json);
		 }catch (Exception e) {
			e.printStackTrace();
			array = new JSONArray();
		}
		 return array;
	 }
	 
	 public static void setDfJson(Context context,String json){
		 SharedPreferences.Editor editor = AppPrefs.getPrefs(context).edit();
	     editor.putString("df", json);
	     editor.commit();
	 }
	 
	 public static synchronized boolean isPushEnabled(Context context) {
         // These switches default to true, so each feature counts as enabled until the user turns
         // it off.
         return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push", true);
	 }
	 
	 public static synchronized boolean isBgsEnabled(Context context) {
       return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bgs", true);
	 }
	 
	 public static synchronized boolean isHwEnabled(Context context) {
         return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hw", true);
	 }
	 
	 public static synchronized boolean isWeatherPicEnabled(Context context) {
         return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wtpic", true);
	 }

	 public static synchronized String getHkValue(Context context) {
	     // Falls back to "004" when the key has never been written.
	     return PreferenceManager.getDefaultSharedPreferences(context).getString("hk_value2", "004");
	 }
	 
	 public static synchronized boolean isWidgetBgEnabled(Context context) {
	     // Unlike the switches above, the widget options default to false.
	     return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("widgetbg", false);
	 }
	 
	 public static synchronized boolean isWidgetOnlyWeather(Context context) {
	     return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("widgetonlywt", false);
	 }

	 public static synchronized SharedPreferences getPrefs(Context context) {
			return PreferenceManager.getDefaultSharedPreferences(context);
	 }
	 

}
