/*
 * Base activity for screens that show a web page. It keeps `url` across recreation through the
 * saved-state bundle. The back key steps back through the page history of `webView`. On SDK levels
 * below 11 it calls WebView's static platform-notification methods by name, enabling them in
 * onResume and disabling them in onStop.
 */
package com.sellaza.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sellaza.util.AppUtils;

@SuppressLint("Registered")
public class WebPageActivity extends Activity {

	protected String url;
	WebView webView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		if(savedInstanceState != null){
			// The url is restored before super.onCreate, so subclasses see it during their own
			// onCreate.
			url = savedInstanceState.getString("url");
		}
		super.onCreate(savedInstanceState);
   	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is handled here only when a webView is set and has history; otherwise the
	    // activity's default back handling runs.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	    	webView.goBack();
	    	return true;
	    }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		if (AppUtils.isSdkBelow(11)) {
			AppUtils.invokeStaticMethod(WebView.class, "enablePlatformNotifications");
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("url", url);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onStop() {
		if (AppUtils.isSdkBelow(11)) {
			AppUtils.invokeStaticMethod(WebView.class, "disablePlatformNotifications");
		}
		super.onStop();
	}
}
