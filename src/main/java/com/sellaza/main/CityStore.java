/*
 * Static persistence for saved cities through the ContentProvider at WtColumns.contentUri. Each
 * row holds the city id, its name, the encoded weather JSON in column "d", the save time, and the
 * encoded live-weather JSON in column "e". Text is encoded with PayloadCodec before it is stored
 * and decoded back to UTF-8 when read. saveCity inserts or updates by id, while saveWeather only
 * updates, so it has an effect only after saveCity has created the row. Every method is
 * synchronized on the class, so calls within one process run one at a time.
 */
package com.sellaza.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.sellaza.bean.Real;
import com.sellaza.net.PayloadCodec;
import com.sellaza.provider.WtContract.WtColumns;
import com.sellaza.provider.WeatherRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 城市存储者 保存、读取、删除本地城市及其天气数据
 * 
 * 使用contentProvider提供数据，注意数据的修改问题
 */
public class CityStore
{

    /**
     * 保存一个城市
     * 
     * @param record 城市和数据对象
     * @return 插入时为数据库行id，更新时为更新的行数
     */
    public static synchronized int saveCity(Context context, WeatherRecord record)
    {

        // A null record, or one without JSON, returns -1 and touches no storage.
        if (record == null || record.json == null) 
            return -1;

        final PayloadCodec codec = new PayloadCodec();
        Cursor c;

        // 有该项，则更新 ，判断应该以id为主

        int newRowId = -1;
        boolean shouldUpdate = false; // 是否有主键相同的需要更新，否则执行insert

        // The city id is appended to the content URI, e.g. "<contentUri>/<cityId>", and that URI
        // is used both to check whether the row exists and to update it.
        Uri uri = Uri.parse(WtColumns.contentUri.toString() + "/" + record.cityId); // 先判断id是否有主键值相同
        ContentValues values = new ContentValues();

        values.put("id", record.cityId);
        values.put("name", record.name);
        // Stored encoded; loadCity and loadAllCities read it back with getBlob and decodeBytes.
        values.put("d", codec.encodeText(record.json));
        values.put("time", System.currentTimeMillis()); // 保存当前系统时间
        
        // Any row returned for the id URI switches the save from insert to update.
        c = context.getContentResolver().query(uri, null, null, null, null);

        if (c.moveToFirst())
        {
            shouldUpdate = true;
        }

        c.close();

        if (shouldUpdate)
        { // 存在需要更新的

            // On update the return value is the number of rows changed, not a row id.
            newRowId = context.getContentResolver().update(uri, values, null, null);

        } else
        { // 插入一个新的
            Uri resultUri = context.getContentResolver().insert(WtColumns.contentUri,
                    values);
            // The second path segment of the returned URI is read as the row id; e.g. a path
            // "a/12" yields segments ["a","12"] and the result 12.
            String rowId = resultUri.getPathSegments().get(1); // 第二个为数据库行id
            if (TextUtils.isEmpty(rowId))
            {
                newRowId = -1;
            } else
            {
                // Throws NumberFormatException if that segment is not numeric.
                newRowId = Integer.parseInt(rowId);
            }
        }

        return newRowId;
    }

    /**
     * 获取一个城市
     */
    public static synchronized WeatherRecord loadCity(Context context, String cityId)
    {

        // Looks the row up by binding cityId to the "id" column rather than by using the id URI.
        Cursor c = context.getContentResolver().query(WtColumns.contentUri,
                null, "id=?", new String[] { cityId }, null);

        PayloadCodec codec = new PayloadCodec();

        if (c != null && c.moveToFirst())
        {
            WeatherRecord record = new WeatherRecord();
            record.cityId = c.getString(c
                    .getColumnIndexOrThrow("id"));
            record.name = c.getString(c.getColumnIndexOrThrow("name"));
            // If decoding fails, json stays null but the record is still returned with its id,
            // name and time.
            try
            {
                byte[] data = c.getBlob(c.getColumnIndexOrThrow("d"));
                byte[] realData = codec.decodeBytes(data);
                record.json = new String(realData, "utf-8");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            record.timestamp = c.getLong(c
                    .getColumnIndexOrThrow("time"));
            
            // The cursor is closed on both the found and the not-found paths.
            c.close();

            return record;
        }

        if (c != null)
        {
            c.close();
        }
        return null;
    }

    /**
     * 读取所有城市
     */
    public static synchronized List<WeatherRecord> loadAllCities(Context context)
    {

        PayloadCodec codec = new PayloadCodec();

        List<WeatherRecord> cities;

        cities = new ArrayList<WeatherRecord>();

        // Rows come back in ascending _id order; loadFirstCityId takes element 0 of this order.
        Cursor cursor = context.getContentResolver().query(
                WtColumns.contentUri, null, null, null, "_id ASC");
        // A null cursor returns null rather than an empty list.
        if (cursor == null)
            return null;

        // moveToFirst 只有保存了至少一个城市才会返回true
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
        { // isafterlast说明已经遍历完毕
            // On an empty cursor isAfterLast is already true after moveToFirst, so the loop body
            // never runs and an empty list is returned.
            WeatherRecord record = new WeatherRecord();
            record.cityId = cursor.getString(cursor
                    .getColumnIndexOrThrow("id"));
            record.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            try
            {
                byte[] data = cursor.getBlob(cursor.getColumnIndexOrThrow("d"));
                byte[] realData = codec.decodeBytes(data);
                record.json = new String(realData, "utf-8");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            record.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
            cities.add(record);
        }

        cursor.close();

        return cities;
    }
    
    /**
     * 保存一个城市的实况天气数据
     * 
     * @param cityId 城市id必须要有
     */
    public static synchronized void saveWeather(Context context, String cityId, RealWeatherHolder holder)
    {
        // A missing id, holder or weather object is ignored and nothing is saved.
        if (cityId == null || holder == null || holder.weather == null)
        {
            return;
        }
        PayloadCodec codec = new PayloadCodec();

        ContentValues values = new ContentValues();

        try
        {
            Gson gson = new Gson();
            // The weather is serialised by Gson and re-parsed as a JSONObject so the holder
            // timestamp can be added as an extra "sd" field; loadWeather reads it back through
            // getSd().
            String realStr = gson.toJson(holder.weather);
            
            JSONObject realJson = new JSONObject(realStr);

            realJson.put("sd", holder.timestamp); // 保存实况对象的时间戳
            
			realStr = realJson.toString();

            // Only column "e" is put into the values, so the city's name, weather JSON and time
            // are left unchanged by the update.
            values.put("e", codec.encodeText(realStr));

            Uri uri = Uri.parse(WtColumns.contentUri.toString() + "/"
                    + cityId);

            // Updates by the id URI; if no row exists for the city, nothing is written and no
            // error is reported here.
            context.getContentResolver().update(uri, values, null, null);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 加载一个城市的实况
     */
    public static synchronized RealWeatherHolder loadWeather(Context context,
            String cityId)
    {

        // A null id returns null without querying.
        if (cityId == null)
        {
            return null;
        }

        Cursor c = context.getContentResolver().query(
                WtColumns.contentUri, null, "id=?",
                new String[] { cityId }, null);

        PayloadCodec codec = new PayloadCodec();

        if (c != null && c.moveToFirst())
        {

            try
            {
                byte[] data = c.getBlob(c
                        .getColumnIndexOrThrow("e"));

                // A null "e" blob means no live weather has been saved for this city, so null is
                // returned.
                if (data != null)
                {
                    byte[] realData = codec.decodeBytes(data);
                    String str = new String(realData, "utf-8");

                    RealWeatherHolder holder = new RealWeatherHolder();

                    Gson gson = new Gson();

                    holder.weather = gson.fromJson(str, Real.class);

                    // The timestamp is recovered from the "sd" field written by saveWeather; a
                    // missing or non-numeric value throws, which is caught below, and the method
                    // returns null.
                    holder.timestamp = Long.parseLong(holder.weather.getSd());
                    
                    c.close();
                    
                    return holder;
                } else
                {
                    c.close();
                    return null;
                }

            } catch (Exception e)
            {

                // On any exception, control falls through to close the cursor and return null.
                e.printStackTrace();
            }

        }

        if (c != null)
        {
            c.close();
        }
        return null;
        
    }
    
    
    public static synchronized String loadFirstCityId(Context context)
    {
        // The first city is the one with the lowest _id; an empty table gives null.
        List<WeatherRecord> cities = loadAllCities(context);

        if (cities.size() == 0)
        {
            return null;
        } else
        {
            return cities.get(0).cityId;
        }
    }
    
    /**
     * 根据id删除数据库中的一个城市
     * 
     * @return 删除的行数
     */
    public static synchronized int deleteCity(Context context, String cityId)
    {

        if (cityId == null)
        {
            return -1;
        }

        // Returns the number of rows deleted, so 0 means the id was not stored; -1 is returned
        // only for a null id.
        return context.getContentResolver().delete(WtColumns.contentUri,
                "id=?", new String[] { cityId });

    }
}
