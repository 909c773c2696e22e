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
     * @param wr 城市和数据对象
     * @return 插入时为数据库行id，更新时为更新的行数
     */
    public static synchronized int saveCity(Context con, WeatherRecord wr)
    {

        // Returns -1 without touching the store when there is no record or no JSON.
        if (wr == null || wr.json == null) 
            return -1;

        final PayloadCodec cip = new PayloadCodec();
        Cursor c;

        // 有该项，则更新 ，判断应该以id为主

        int newRawId = -1;
        boolean shouldUpdate = false; // 是否有主键相同的需要更新，否则执行insert

        // The row URI is the content URI plus "/" and the city id. It is used both for the
        // existence check and for the update.
        Uri uri = Uri.parse(WtColumns.contentUri.toString() + "/" + wr.cityId); // 先判断id是否有主键值相同
        ContentValues values = new ContentValues();

        values.put("id", wr.cityId);
        values.put("name", wr.name);
        // Column d holds the encoded JSON. loadCity and loadAllCities decode it with decodeBytes
        // and read it as UTF-8.
        values.put("d", cip.encodeText(wr.json));
        values.put("time", System.currentTimeMillis()); // 保存当前系统时间
        
        c = con.getContentResolver().query(uri, null, null, null, null);

        if (c.moveToFirst())
        {
            shouldUpdate = true;
        }

        c.close();

        if (shouldUpdate)
        { // 存在需要更新的

            // The meaning of the return value depends on the path: an update returns the number of
            // rows changed, an insert returns the new row id.
            newRawId = con.getContentResolver().update(uri, values, null, null);

        } else
        { // 插入一个新的
            Uri resultUri = con.getContentResolver().insert(WtColumns.contentUri,
                    values);
            // The row id is taken from the second path segment of the inserted URI; an empty
            // segment gives -1.
            String rawId = resultUri.getPathSegments().get(1); // 第二个为数据库行id
            if (TextUtils.isEmpty(rawId))
            {
                newRawId = -1;
            } else
            {
                newRawId = Integer.parseInt(rawId);
            }
        }

        return newRawId;
    }

    /**
     * 获取一个城市
     */
    public static synchronized WeatherRecord loadCity(Context con, String cityId)
    {

        Cursor c = con.getContentResolver().query(WtColumns.contentUri,
                null, "id=?", new String[] { cityId }, null);

        PayloadCodec cip = new PayloadCodec();

        if (c != null && c.moveToFirst())
        {
            WeatherRecord re = new WeatherRecord();
            re.cityId = c.getString(c
                    .getColumnIndexOrThrow("id"));
            re.name = c.getString(c.getColumnIndexOrThrow("name"));
            try
            {
                byte[] data = c.getBlob(c.getColumnIndexOrThrow("d"));
                byte[] realData = cip.decodeBytes(data);
                // If decoding fails, json stays null, but the record is still returned with its
                // id, name and time.
                re.json = new String(realData, "utf-8");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            re.timestamp = c.getLong(c
                    .getColumnIndexOrThrow("time"));
            
            c.close();

            return re;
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
    public static synchronized List<WeatherRecord> loadAllCities(Context con)
    {

        PayloadCodec cip = new PayloadCodec();

        List<WeatherRecord> res;

        res = new ArrayList<WeatherRecord>();

        Cursor q = con.getContentResolver().query(
                WtColumns.contentUri, null, null, null, "_id ASC");
        // A null cursor gives null rather than an empty list. No saved cities gives an empty list.
        if (q == null)
            return null;

        // moveToFirst 只有保存了至少一个城市才会返回true
        for (q.moveToFirst(); !q.isAfterLast(); q.moveToNext())
        { // isafterlast说明已经遍历完毕
            WeatherRecord re = new WeatherRecord();
            re.cityId = q.getString(q
                    .getColumnIndexOrThrow("id"));
            re.name = q.getString(q.getColumnIndexOrThrow("name"));
            try
            {
                byte[] data = q.getBlob(q.getColumnIndexOrThrow("d"));
                byte[] realData = cip.decodeBytes(data);
                re.json = new String(realData, "utf-8");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            re.timestamp = q.getLong(q.getColumnIndexOrThrow("time"));
            res.add(re);
        }

        q.close();

        return res;
    }
    
    /**
     * 保存一个城市的实况天气数据
     * 
     * @param cityId 城市id必须要有
     */
    public static synchronized void saveWeather(Context con, String cityId, RealWeatherHolder wh)
    {
        // Column e holds the real-time weather. Its timestamp is stored inside the JSON as "sd",
        // and loadWeather reads it back through getSd.
        if (cityId == null || wh == null || wh.weather == null)
        {
            return;
        }
        PayloadCodec cip = new PayloadCodec();

        ContentValues values = new ContentValues();

        try
        {
            Gson gson = new Gson();
            String realStr = gson.toJson(wh.weather);
            
            JSONObject rp = new JSONObject(realStr);

            rp.put("sd", wh.timestamp); // 保存实况对象的时间戳
            
			realStr = rp.toString();

            values.put("e", cip.encodeText(realStr));

            Uri urix = Uri.parse(WtColumns.contentUri.toString() + "/"
                    + cityId);

            // Only updates an existing row; for a city that was never saved, no row changes.
            con.getContentResolver().update(urix, values, null, null);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 加载一个城市的实况
     */
    public static synchronized RealWeatherHolder loadWeather(Context con,
            String cityId)
    {

        if (cityId == null)
        {
            return null;
        }

        Cursor c = con.getContentResolver().query(
                WtColumns.contentUri, null, "id=?",
                new String[] { cityId }, null);

        PayloadCodec cip = new PayloadCodec();

        if (c != null && c.moveToFirst())
        {

            try
            {
                byte[] data = c.getBlob(c
                        .getColumnIndexOrThrow("e"));

                // An empty e column, meaning no weather was saved, returns null.
                if (data != null)
                {
                    byte[] realData = cip.decodeBytes(data);
                    String str = new String(realData, "utf-8");

                    RealWeatherHolder wh = new RealWeatherHolder();

                    Gson g = new Gson();

                    wh.weather = g.fromJson(str, Real.class);

                    // If "sd" is missing or not a number, the exception is caught and null is
                    // returned.
                    wh.timestamp = Long.parseLong(wh.weather.getSd());
                    
                    c.close();
                    
                    return wh;
                } else
                {
                    c.close();
                    return null;
                }

            } catch (Exception e)
            {

                e.printStackTrace();
            }

        }

        if (c != null)
        {
            c.close();
        }
        return null;
        
    }
    
    
    /**
     * Returns the first city in _id order, or null when none are saved.
     */
    public static synchronized String loadFirstCityId(Context con)
    {
        List<WeatherRecord> ls = loadAllCities(con);

        if (ls.size() == 0)
        {
            return null;
        } else
        {
            return ls.get(0).cityId;
        }
    }
    
    /**
     * 根据id删除数据库中的一个城市
     * 
     * @return 删除的行数
     */
    public static synchronized int deleteCity(Context con, String cityId)
    {

        if (cityId == null)
        {
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put("id", cityId); // 通过id删除

        // Deletes by the id column and returns the number of rows removed. A null id returns -1
        // without a query.
        return con.getContentResolver().delete(WtColumns.contentUri,
                "id=?", new String[] { cityId });

    }
}
