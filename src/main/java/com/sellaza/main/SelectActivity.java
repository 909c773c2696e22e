/*
 * Screen for choosing a city. One ListView shows either a fixed menu, a server-supplied city list
 * or search results. The parallel list cities holds one CityItem per row, with the row's city id
 * and a type that decides what a tap does. Requests go to the city query endpoint with a "tag"
 * parameter, and replies come back through app.handler to the matching onTagNNNMessage callback,
 * which rebuilds the adapter and cities together. Tapping a 102 row requests list 103, and a 103
 * row requests list 104. Tag 101 is a text search and 106 locates the current city. Tapping a 100
 * or 104 row calls RequestHelper.sendReport. onTag100Message closes the screen on success.
 */
package com.sellaza.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.sellaza.R;
import com.sellaza.net.HttpClientTask;
import com.sellaza.net.RequestHelper;
import com.sellaza.util.AppUtils;
import com.sellaza.util.DialogHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectActivity extends BaseActivity
{
    /**
     * Backing list of the adapter; adapter.add and adapter.clear change it, so it always mirrors
     * the visible rows.
     */
    private final List<String> cityNames = new ArrayList<String>();
    private ArrayAdapter<String> adapter;


    private ListView listView;

    private LinearLayout bottomLayout;

    /**
     * Kept index-aligned with the adapter rows: onItemClick uses the clicked position to index it,
     * so every add or clear must happen on both lists together.
     */
    private List<CityItem> cities = new ArrayList<CityItem>();
    private AlertDialog dialog;

    private RequestHelper cityFetcher = new RequestHelper();


    // 处理102、103、104三个接口返回的城市列表
    private void handleCityResult(Intent intent, int tag)
    {

        // Success flag read under the key "succes", exactly as spelled here; a different key would
        // always read false.
        boolean ok = intent.getBooleanExtra("succes", false);
        String result = intent.getStringExtra("result");

        if (!ok)
        {
            dismissLoadingDialog();
            AppUtils.showToast(this, R.string.net_error);
        } else
        {

            // Notification is turned off so the list does not redraw on every add; it is restored,
            // with one notifyDataSetChanged, after parsing.
            adapter.setNotifyOnChange(false);

            adapter.clear();
            cities.clear();

            JSONObject root;

            try
            {
                root = new JSONObject(result);
                JSONArray jsArray = root.getJSONArray("cities"); // 必须有cities
                                                                 // 的列表
                JSONObject city;
                String name, id;

                for (int i = 0; i < jsArray.length(); i++)
                {
                    city = jsArray.getJSONObject(i);
                    name = city.getString("name");
                    CityItem item = new CityItem();
                    // The request tag becomes the row type, so tapping a row from a 102 reply is
                    // handled by case 102 in onItemClick.
                    item.type = tag;
                    item.cityId = city.getString("id");
                    // Added only once both fields are read, so rows and items stay in step.
                    adapter.add(name);
                    cities.add(item);

                }

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            adapter.setNotifyOnChange(true);
            adapter.notifyDataSetChanged();

            dismissLoadingDialog();

        }

    }

    /**
     * 定位城市的请求，自动地
     */
    static void locateCity(BaseActivity context, int tag)
    {

        AppUtils.showToast(context, "正在自动定位当前城市", Toast.LENGTH_LONG);

        // No location is passed; the request is built the same way whatever the device position.
        sendLocationRequest(context, tag, null);

    }

    static void sendLocationRequest(BaseActivity context, int tag, Location location)
    {

        HttpClientTask task = new HttpClientTask(context);

        Map<String, String> map = new HashMap<String, String>();
        map.put("tag", String.valueOf(106));

        // The server always receives tag 106, but the reply is delivered under the caller's tag
        // argument.
        task.requestWithParams(tag, "http://weather.example/city/query.jsp", map,
                context.app.handler, false);

    }

    static void sendCityRequest(BaseActivity activity, int tag, String city)
    {

        // Shows the loading dialog; each reply handler dismisses it.
        activity.showLoadingDialog();

        HttpClientTask task = new HttpClientTask(activity);

        Map<String, String> map = new HashMap<String, String>();
        map.put("tag", String.valueOf(tag));

        // Without an id, the request asks for the top-level list, as the menu's first entry does
        // with tag 102.
        if (city != null)
            map.put("id", city);

        task.requestWithParams(tag, "http://weather.example/city/query.jsp", map,
                activity.app.handler, false);

    }

    @Override
    protected void onTag100Message(Intent intent)
    {
        // 保存当前城市并退出
        dismissLoadingDialog();

        boolean ok = intent.getBooleanExtra("succes", false);

        if (!ok)
        {
            AppUtils.showToast(this, R.string.net_error);
        } else
        {

            // A successful save closes the screen.
            finish();

        }

    }

    @Override
    protected void onTag106Message(Intent intent)
    {
        boolean ok = intent.getBooleanExtra("succes", false);
        if (ok)
        {
            // A successful location reply is handled like a save: the loading dialog is dismissed
            // and the screen closes.
            onTag100Message(intent);
        } else
        {
            AppUtils.showToast(this, R.string.net_error);
            dismissLoadingDialog();
        }

    }

    @Override
    protected void onTag101Message(Intent intent)
    {

        // Dismissed first, so the loading dialog closes whatever the outcome of parsing.
        dismissLoadingDialog();

        boolean ok = intent.getBooleanExtra("succes", false);
        String result = intent.getStringExtra("result");
        if (!ok)
        {
            AppUtils.showToast(this, R.string.net_error);

        } else
        {

            try
            {

                JSONObject root = new JSONObject(result);
                JSONArray jsArray = root.getJSONArray("cities"); // 必须有cities
                                                                 // 的列表
                if (jsArray.length() > 0)
                {
                    // Only a non-empty result replaces the list; an empty result keeps the current
                    // rows and shows a notice.
                    cities.clear();
                    adapter.setNotifyOnChange(false);
                    adapter.clear();
                    for (int i = 0; i < jsArray.length(); i++)
                    {
                        CityItem item = new CityItem();
                        // Search results are final choices: type 100 makes a tap send the report
                        // straight away.
                        item.type = 100;
                        JSONObject city = jsArray.getJSONObject(i);
                        // Row text is the name followed by the province in parentheses, e.g.
                        // "name(province)".
                        String name = city.getString("name") + "("
                                + city.getString("province") + ")";
                        item.cityId = city.getString("id");
                        adapter.add(name);
                        cities.add(item);
                    }
                    adapter.setNotifyOnChange(true);
                    adapter.notifyDataSetChanged();
                    // The search dialog closes only when results were found, so after an empty
                    // search the user can edit the query.
                    if (dialog != null)
                    {
                        dialog.dismiss();
                    }
                    AppUtils.showToast(this, "找到" + jsArray.length() + "个城镇",
                            Toast.LENGTH_LONG);
                } else
                {
                    AppUtils.showToast(this, "没有找到任何城镇",
                            Toast.LENGTH_LONG);
                }

            } catch (JSONException e)
            {
                e.printStackTrace();
                // Shows the rows read so far; this also turns notification back on.
                adapter.notifyDataSetChanged();
                AppUtils.showToast(this, R.string.net_error);
            }
        }
    }

    @Override
    protected void onTag102Message(Intent intent)
    {

        handleCityResult(intent, 102);

    }

    @Override
    protected void onTag103Message(Intent intent)
    {

        handleCityResult(intent, 103);

    }

    @Override
    protected void onTag104Message(Intent intent)
    {

        handleCityResult(intent, 104);
    }

    @Override
    public void onBackPressed()
    {

        // Back on any non-menu list returns to the menu; on the menu itself (type 99) or an empty
        // list, the screen exits.
        if (cities != null && cities.size() > 0
                && cities.get(0).type != 99)
        {
            showDefaultMenu();
        } else
        {
            super.onBackPressed();
        }
    }

    /**
     * Row metadata: type 99 is a menu entry without an id, 100 a search result, and 102 to 104 the
     * tag of the list the row came from.
     */
    class CityItem
    {
        String cityId;
        int type;
    }

    private void showDefaultMenu()
    {
        Resources res = listView.getResources();
        // Menu text comes from the city_method array, but onItemClick acts by position 0 to 3, so
        // reordering the array changes which action each entry runs.
        String[] methods = res.getStringArray(R.array.city_method);
        adapter.setNotifyOnChange(false);
        adapter.clear();
        cities.clear();
        for (int i = 0; i < methods.length; i++)
        {
            adapter.add(methods[i]);
            CityItem item = new CityItem();
            item.type = 99;
            cities.add(item);
        }
        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();

    }

    /**
     * 联网搜索城市
     */
    private void showSearchDialog()
    {
        LayoutInflater factory = getLayoutInflater();

        // The dialog is built only once and then reused, so its EditText and the listener keep the
        // view from the first call, and typed text stays between openings.
        final View view = factory.inflate(R.layout.new_city,
                (ViewGroup) findViewById(R.id.dialog));
        if (dialog == null)
        {
            dialog = new AlertDialog.Builder(SelectActivity.this).setTitle("联网搜索城市")
                    .setView(view)
                    .setPositiveButton("搜索", new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog,
                                int whichButton)
                        {
                            EditText et = (EditText) view
                                    .findViewById(R.id.city);
                            // Input is trimmed and lowercased with the English locale, e.g. " Abc
                            // " becomes "abc".
                            String str = et.getText().toString()
                                    .toLowerCase(Locale.ENGLISH).trim();
                            if (str.length() < 1)
                            {
                                AppUtils.showToast(SelectActivity.this, "至少输入一个字");
                                return;
                            }

                            showLoadingDialog();

                            HttpClientTask task = new HttpClientTask(
                                    SelectActivity.this);

                            Map<String, String> map = new HashMap<String, String>();

                            map.put("tag", String.valueOf(101));
                            map.put("search", str);

                            // The reply arrives as tag 101 and is handled by onTag101Message.
                            task.requestWithParams(101, "http://weather.example/city/query.jsp",
                                    map, app.handler, false);
                        }
                    })
                    .setNegativeButton("返回", new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog,
                                int whichButton)
                        {
                            dialog.dismiss();
                        }
                    }).create();
        }

        try
        { // 替换AlertDialog内部的mHandler
            // Reflects into AlertDialog's private mAlert field and sets its mHandler to a
            // DialogHandler wrapping the dialog. These are framework-internal names, so any
            // failure is ignored and the dialog keeps its default handler.
            Field field = dialog.getClass().getDeclaredField("mAlert");
            field.setAccessible(true);
            Object mAlert = field.get(dialog);
            Field handlerField = mAlert.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            handlerField.set(mAlert, new DialogHandler(dialog));
        } catch (Exception e)
        {
        }

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        listView = (ListView) findViewById(R.id.lv);
        // The adapter shows cityNames with the select_single row layout.
        adapter = new ArrayAdapter<String>(SelectActivity.this,
                R.layout.select_single, cityNames);

        listView.setAdapter(adapter);
        // The menu is filled before the click listener is set, so cities is never empty when a tap
        // arrives.
        showDefaultMenu(); // 显示初始菜单

        bottomLayout = (LinearLayout) findViewById(R.id.menu_ll);
        bottomLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                SelectActivity.this.finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {

                // The clicked position indexes cities, which relies on cities staying aligned with
                // the adapter rows.
                switch (cities.get(position).type)
                {
                case 99:
                    // Menu positions: 0 starts browsing with tag 102, 1 locates the current city,
                    // 2 opens the search dialog, 3 closes the screen.
                    switch (position) // 对于菜单项
                    {
                    case 0:
                    	sendCityRequest(SelectActivity.this, 102, null);
                        break;
                    case 1: // 当前所在城市
                        // The loading dialog is shown here because locateCity, unlike
                        // sendCityRequest, does not show one.
                        SelectActivity.this.showLoadingDialog();
                        locateCity(SelectActivity.this, 106);
                        break;
                    case 2: // 联网搜索
                        SelectActivity.this.showSearchDialog();
                        break;
                    case 3:
                        SelectActivity.this.finish();
                        break;
                    default:
                        break;
                    }
                    break;
                case 100: // 搜索到的城镇
                    SelectActivity.this.showLoadingDialog();
                    // Sends the chosen city's id with the list view's context and the app handler.
                    cityFetcher.sendReport(cities.get(position).cityId,
                            SelectActivity.this.listView.getContext(), app.handler);
                    break;
                case 102:
                    SelectActivity.sendCityRequest(SelectActivity.this, 103,
                            cities.get(position).cityId);
                    break;

                case 103:
                    String cityId = cities.get(position).cityId;

                    // A trailing "00" is cut from the id before the next request, e.g. "123400"
                    // becomes "1234"; other ids are sent unchanged.
                    if (cityId.endsWith("00"))
                        cityId = cityId.substring(0, cityId.length() - 2);

                    SelectActivity.sendCityRequest(SelectActivity.this, 104,
                            cityId);
                    break;

                case 104:
                    SelectActivity.this.showLoadingDialog();
                    cityFetcher.sendReport(cities.get(position).cityId,
                            SelectActivity.this.listView.getContext(), app.handler);
                    break;

                default:
                    break;

                }

            }

        });

    }

}
