/*
 * Shows an about screen. It loads WeatherReport.homeUrl into the inherited webView, titles the
 * screen with the app name and installed version, and wires a share button and a cancel button
 * that walks back through web history before closing.
 */
package com.sellaza.main;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.sellaza.R;
import com.sellaza.util.AppWebViewClient;

public class AboutActivity extends WebPageActivity {

	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		// Assigned after setContentView, since findViewById searches the layout inflated there.
		webView = (WebView) findViewById(R.id.web);
		webView.setWebViewClient(new AppWebViewClient(AboutActivity.this, null));
		webView.loadUrl(WeatherReport.homeUrl);

		PackageManager pm = getPackageManager();
		// Stays "?" if the package lookup throws, so the title still reads as the app name
		// followed by v?.
		String version = "?";
		try {
			PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
			version = info.versionName;
		} catch (Exception e) {
		}

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.app_name) + " v" + version);

		Button shareButton = (Button) findViewById(R.id.share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewsActivity.shareText(AboutActivity.this, "我一直用的天气软件,安卓版下载 http://weather-app.example/download.jsp ");
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel first steps back through the page history and closes the activity only
				// once there is no earlier entry.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});
	}

}
