/*
 * Creates the shared BroadcastHandler that MainActivity passes as the response target for its
 * requests. It loads the typeface asset once and caches it, falling back to the default typeface
 * on failure, and makes startup calls whose errors are printed.
 */
package com.sellaza.main;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;

public class MainApp extends Application {
	
	public Handler handler;
	private Typeface typeface;
	
	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public Typeface getTypeface() {
		try {
			if (typeface == null) {
				typeface = Typeface.createFromAsset(getAssets(), "ok121");
			}
			return typeface;
		} catch (Exception e) {
			com.b.a.b.a(this, e);
			return Typeface.DEFAULT;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new BroadcastHandler(this);
		getTypeface();
		try {
            com.b.a.b.b(false);
			com.b.a.b.a(true);
        } catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
