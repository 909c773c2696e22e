package com.b.a;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the analytics and error-report SDK. It sends nothing anywhere: errors are
 * written to the log, and the session and settings calls do nothing.
 */
public class b {
	/** Reports an error. */
	public static void a(Context context, Throwable t) {
		Log.e("sellaza", "error", t);
	}

	/** Error capture on or off. */
	public static void a(boolean enabled) {
	}

	/** Debug mode on or off. */
	public static void b(boolean enabled) {
	}

	/** A screen is paused. */
	public static void a(Context context) {
	}

	/** A screen is resumed. */
	public static void b(Context context) {
	}

	/** The app is about to exit. */
	public static void c(Context context) {
	}
}
