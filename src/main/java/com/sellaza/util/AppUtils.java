/*
 * Static helpers for the app: SDK-level checks, a reusable custom toast, a one-time dialog,
 * reflective static calls, intent resolution, and a lookup of an activity inside system apps.
 * findLaunchComponent takes its candidates from getSystemPackages and caches its answer through
 * AppPrefs, so once a match is saved, later calls return it without scanning. The toast and its
 * view are static state shared by every showToast overload.
 */
package com.sellaza.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sellaza.R;
import com.sellaza.main.AppPrefs;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AppUtils {

    /**
     * Created on the first showToast call and reused afterwards, so every message goes through the
     * same Toast and custom view.
     */
    private static Toast toast;
    private static View toastView;

    /**
     * Returns the Android SDK version, reading Build.VERSION.SDK first and falling back to
     * Build.VERSION.SDK_INT if that fails.
     *
     * @return Android SDK version; returns 0 in the worst-case scenario.
     */
    @SuppressLint("NewApi")
    private static int getSdkVersion() {
        // first try preferred method
        int version;
        try {
            // Build.VERSION.SDK is a string; if it is not a valid integer, valueOf throws and
            // SDK_INT is used instead.
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (Exception ignored) {
            // fallback
            try {
                version = Build.VERSION.SDK_INT;
            } catch (Exception e) {
                // worst scenario. setting to 0.
                version = 0;
            }
        }
        return version;
    }

    /**
     * Scans system packages whose name contains alarmkeyword, ignoring case, but not "widget", and
     * tests each one's first activity against either activity keyword. The last match in list
     * order is saved to prefs and returned. An empty list, no match or any Throwable gives null.
     */
    public static ComponentName findLaunchComponent(Context context, String alarmkeyword,String activitykeyword1, String activitykeyword2) {
        try {
                String savedAlarmPackageName= AppPrefs.getAlarmPackageName(context);
                String savedActivityName= AppPrefs.getActivityName(context);
                // Both saved values must be non-empty; a half-saved pair falls through to a fresh
                // scan, which overwrites both.
                if(!TextUtils.isEmpty(savedAlarmPackageName)&&!TextUtils.isEmpty(savedActivityName)){
                    return new ComponentName(savedAlarmPackageName,savedActivityName);
                }
                List<PackageInfo> infos = getSystemPackages(context);
                if (infos == null || infos.size() == 0) {
                    return null;
                }
                String mActivityInfoName = "";
                String mPackageInfoName="";
                PackageInfo mPackageInfo;
                for (int i = 0; i < infos.size(); i++) {
                    mPackageInfo = infos.get(i);
                    // 应用的包名
                    String packageName = mPackageInfo.packageName;
                    // The widget exclusion is case-sensitive, unlike the keyword test, so a
                    // package name containing "Widget" is not excluded.
                    if ((packageName.toLowerCase().contains(alarmkeyword.toLowerCase()))&&!packageName.contains("widget")) {
                        if (mPackageInfo.activities != null && mPackageInfo.activities.length != 0){
                            // Only the first declared activity is tested, so other activities of
                            // the same package are never considered.
                            ActivityInfo mActivityInfo = mPackageInfo.activities[0];
                            String activityName = mActivityInfo.name;
                            if (activityName.toLowerCase().contains(activitykeyword1.toLowerCase())||
                                    activityName.toLowerCase().contains(activitykeyword2.toLowerCase())) {
                                // The loop does not break, so a later match overwrites an earlier
                                // one: if packages A and then B both match, B's names are kept.
                                mActivityInfoName = activityName;
                                mPackageInfoName=packageName;
                            }
                        }
                    }
                }
                if (Objects.equals(mActivityInfoName, "") || Objects.equals(mPackageInfoName, "")) {
                    return null;
                }
                AppPrefs.setAlarmPackageName(context,mPackageInfoName);
                AppPrefs.setActivityName(context,mActivityInfoName);
                return new ComponentName(mPackageInfoName, mActivityInfoName);
            } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取系统应用
     *
     * @param context
     *            Context
     * @return List
     */
    private static List<PackageInfo> getSystemPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        // 获取系统中安装的所有软件信息
        List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES | PackageManager.GET_UNINSTALLED_PACKAGES);
        List<PackageInfo> systemPackageInfos = new ArrayList<PackageInfo>();
        // Returns null rather than an empty list here, and findLaunchComponent treats both the
        // same way.
        if (packageInfos == null || packageInfos.isEmpty()) {
            return null;
        }
        for (PackageInfo info : packageInfos) {
            ApplicationInfo applicationInfo = info.applicationInfo;
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                // 表示是系统的App
                systemPackageInfos.add(info);
            }
        }
        return systemPackageInfos;
    }

    /**
     * Convenience method that invokes a static method of a class. The method to be invoked must be public and have no
     * formal parameters.
     *
     * @param c          The Class on which the Method can be invoked.
     * @param methodName The name of the method to be invoked.
     * @return Whatever the method returns, or null in case of failure.
     */
    public static Object invokeStaticMethod(final Class<?> c, final String methodName) {
        try {
            Method m = c.getMethod(methodName);
            // getMethod finds only public methods, including inherited ones.
            m.setAccessible(true);
            // A null receiver works only for static methods; an instance method throws, is caught
            // below, and the call returns null.
            return m.invoke(null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void showFirstRunDialog(Activity activity, String pref, String title, String message, String buttonText) {
        SharedPreferences prefs = AppPrefs.getPrefs(activity);
        // Show the dialog only while the preference flag is still true
        if (prefs.getBoolean(pref, true)) {
            new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(buttonText, null).show();
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(pref, false);
            prefsEditor.commit();
        }
    }

    public static void showToast(Context context, int id) {
        showToast(context, context.getResources().getString(id));
    }

    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text, int duration) {
        // A null context or null text is silently ignored.
        if (context == null || text == null) {
            return;
        }
        if (toast != null) {
            toastView = toast.getView();
        } else {
            // The toast is kept for the whole process, so it holds the application, not an activity.
            context = context.getApplicationContext();
            toast = Toast.makeText(context, text, duration);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            toastView = inflater.inflate(R.layout.toast, null);
            toast.setView(toastView);
        }
        // The text goes into the R.id.t child of the custom layout, so that id must exist in
        // R.layout.toast.
        TextView tv = (TextView) toastView.findViewById(R.id.t);
        tv.setText(text);
        // Duration is set on every call, because the reused toast would otherwise keep the
        // previous call's duration.
        toast.setDuration(duration);
        toast.show();
    }

    /**
     * If the lookup falls back to 0, this returns false for any positive level, and isSdkBelow
     * returns true.
     */
    public static boolean isSdkAtLeast(int sdkVersion) {
        return getSdkVersion() >= sdkVersion;
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        PackageManager mPackageManager = context.getPackageManager();
        List<ResolveInfo> resInfo = mPackageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit startActivity can launch.
        return resInfo.size() > 0;
    }

    public static boolean isSdkBelow(int sdkVersion) {
        return getSdkVersion() < sdkVersion;
    }
}
