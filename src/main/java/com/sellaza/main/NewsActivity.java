/*
 * Two screens live here. The outer activity sends a request tagged 105, waits for onTag105Message
 * to fill a title and a body view added in code, and lets the user share or close it. The nested
 * Web activity hosts a WebView whose first page comes from the launching intent's extras or from
 * saved state. Its 'more' button either renders a generated page of hot-word links or toggles a
 * row of hot-word links, depending on a stored channel type. The WebView is destroyed and rebuilt
 * on each new intent.
 */
package com.sellaza.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellaza.R;
import com.sellaza.util.AppUtils;
import com.sellaza.util.AppWebViewClient;
import com.sellaza.util.DateUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends BaseActivity {
	/**
	 * The url and webView fields used here are inherited, and setupPage must run before any button
	 * or callback here touches them.
	 */
	public static class Web extends WebPageActivity {
		TextView titleView = null;
		private JSONArray hotKeys;
		private ArrayList<String> keywords;
		private TextView picButton = null;
		private String keyword;
		private String channelType;
		private TextView moreButton;

		private TextView closeButton = null;// 此浏览页关闭按钮

		private TextView shareButton = null;

		/**
		 * Intent extras passed here are treated like saved state by setupWebView, so a launching
		 * intent can carry the same url, word and array keys that setupWebView reads.
		 */
		private void setupPage(Intent intent, Bundle savedInstanceState) {
			// Default start address; setupWebView overwrites it whenever the bundle it receives is
			// non-null.
			url = MainActivity.apiUrl;

			setContentView(R.layout.web);

			if (savedInstanceState == null) {
				setupWebView(intent != null ? intent.getExtras() : null);
			} else {
				setupWebView(savedInstanceState);
			}

			final ViewGroup hotKeysGroup = (ViewGroup) findViewById(R.id.web_hotKeys_group);
			// The listener removes itself on its first layout pass, so the hot-word setup runs
			// once per setupPage call and is skipped if the group already has children. By then
			// setupWebView has assigned moreButton, which this code relies on.
			hotKeysGroup.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// 视图树变化时
							hotKeysGroup.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							if (hotKeysGroup.getChildCount() <= 0) {
								channelType = AppPrefs
										.getHkValue(getApplicationContext());
								hotKeys = AppPrefs.getDfArray(getApplicationContext());
								// Channels 002 and 004 make the button replace the current page
								// with a generated link list. Any other channel fills the group
								// with links and makes the button toggle the group.
								if (channelType.equals("002")
										|| channelType.equals("004")) {
									moreButton
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													StringBuilder sb = new StringBuilder();
													if (channelType
															.equals("004")) {
														// Channel 004 links come from the stored JSON array,
														// and each entry needs url and title strings. A bad
														// entry prints its stack trace and is skipped.
														sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><!--STATUS OK--><head><meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=utf-8\"/><title>小时更新，智能热词</title><style type=\"text/css\">\na:link { \ncolor:#196993; \ntext-decoration:none; \n} \na:visited { \ncolor:#5ac8fa; \ntext-decoration:none; \n}</style></head><body>");
														for (int i = 0; i < hotKeys
																.length(); i++) {
															try {
																JSONObject jo = hotKeys
																		.getJSONObject(i);
																sb.append(
																		"<h3><a href=\"")
																		.append(TextUtils.htmlEncode(jo.getString("url")))
																		.append("\">")
																		.append(TextUtils.htmlEncode(jo.getString("title")))
																		.append("</a></h3>");
															} catch (JSONException e1) {
																e1.printStackTrace();
															}
														}
													} else {
														// Other channels link each saved keyword to the API
														// address followed by the URL-encoded word. keywords
														// is only set when setupWebView restored it, so it
														// may be null and the list stays empty.
														sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><!--STATUS OK--><head><meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=utf-8\"/><title>随身天气每日热词</title><style type=\"text/css\">\na:link { \ncolor:#196993; \ntext-decoration:none; \n} \na:visited { \ncolor:#5ac8fa; \ntext-decoration:none; \n}</style></head><body><p><h5>每日更新,随机排序</h5>");
														if (keywords != null)
															for (String key : keywords) {
																sb.append(
																		"<h3><a href=\"")
																		.append(MainActivity.apiUrl)
																		.append(URLEncoder
																				.encode(key))
																		.append("\">")
																		.append(TextUtils.htmlEncode(key))
																		.append("</a></h3>");
															}
													}

													sb.append("</p></body></html>");
													webView.getSettings().setDefaultTextEncodingName(
															"utf-8");
													// No base URL is given, and the current address is
													// passed as the history URL of the generated page.
													webView.loadDataWithBaseURL(
															null,
															sb.toString(),
															"text/html",
															"utf-8",
															webView.getUrl());
												}
											});
								} else {
									WeatherWidget.fillUrls(hotKeysGroup, null);
									moreButton.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Only VISIBLE toggles to INVISIBLE; any other state,
											// including GONE, becomes VISIBLE on the first tap.
											int visibility = hotKeysGroup
													.getVisibility();
											hotKeysGroup
													.setVisibility(visibility == View.INVISIBLE ? View.VISIBLE
															: View.INVISIBLE);
										}
									});
								}
							}
						}

					});

			closeButton = (TextView) findViewById(R.id.web_close);// 返回按钮
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stops, hides and destroys the WebView before finishing, so loading stops and
					// its resources are released with the page.
					if (webView != null) {
						webView.stopLoading();
						webView.setVisibility(View.GONE);
						webView.destroy();
					}
					finish();
				}
			});

			picButton = (TextView) findViewById(R.id.pic);// 图片显示

			shareButton = (TextView) findViewById(R.id.web_share);
			shareButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (webView != null) {
						shareUrl(webView.getUrl());
					}
				}
			});
			titleView = (TextView) findViewById(R.id.top);
			View detailed = findViewById(R.id.detailed);
			// The background follows the static WeatherWidget.currentIcon, so it shows whatever
			// icon was last stored there.
			detailed.setBackgroundResource(WeatherWidget.currentIcon);
			titleView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppUtils.showToast(Web.this, "刷新本页");
					webView.reload();
				}
			});
			picButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppUtils.showToast(Web.this, "临时切换图片显示状态");
					// Toggles automatic image loading for this WebView only and reloads so the
					// change takes effect. setupWebView sets it back to true whenever it runs
					// again.
					webView.getSettings().setLoadsImagesAutomatically(
							!webView.getSettings()
									.getLoadsImagesAutomatically());
					webView.reload();
				}
			});
		}

		/**
		 * Returns a default title for null. Otherwise it strips each parenthesised part ending in
		 * .com, so "Sunny (example.com)" becomes "Sunny " with the trailing space kept.
		 */
		private String cleanTitle(String title) {
			if (title == null) {
				return "随身天气热词";
			}
			title = title.replaceAll("\\([^()]+?\\.com\\)", "");
			return title;
		}

		@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
		public void setupWebView(Bundle savedInstanceState) {
			webView = (WebView) findViewById(R.id.web_view);
			webView.setWebViewClient(new AppWebViewClient(this, null));
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
					false);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.getSettings().setBuiltInZoomControls(false);
			// Scrollbar fading is requested only on SDK level 5 and up, and any exception from it
			// is ignored.
			if (AppUtils.isSdkAtLeast(5)) {
				try {
					webView.setScrollbarFadingEnabled(true);
				} catch (Exception ignored) {
				}
			}
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.getSettings().setSupportMultipleWindows(false);
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setSavePassword(true);

			webView.getSettings().setDomStorageEnabled(true);
			// The app cache limit is 1024 * 1024 * 8 = 8,388,608 bytes, kept under the app's
			// private "cache" directory.
			webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
			String appCacheDir = this.getApplicationContext()
					.getDir("cache", Context.MODE_PRIVATE).getPath();
			webView.getSettings().setAppCachePath(appCacheDir);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

			moreButton = (TextView) findViewById(R.id.more);
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// While loading, the title shows the percentage in yellow. At 100 it turns
					// white and shows the cleaned page title.
					titleView.setTextColor(0xFFFFFF00);
					titleView.setText("已载入" + newProgress + "%");
					if (newProgress == 100) {
						titleView.setTextColor(0xFFFFFFFF);
						titleView.setText(cleanTitle(webView.getTitle()));
					}
				}
			});

			if (savedInstanceState != null) {
				url = savedInstanceState.getString("url");
				// An explicit url wins. Only without one is the page derived from the stored
				// channel type and the saved word and list.
				if (!TextUtils.isEmpty(url)) {
					webView.loadUrl(url);
				} else {
					channelType = AppPrefs.getHkValue(getApplicationContext());
					keyword = savedInstanceState.getString("word");
					keywords = savedInstanceState
							.getStringArrayList("array");
					hotKeys = AppPrefs.getDfArray(getApplicationContext());

					try {
						// For channel 004 the saved word is compared with each hot-key entry's
						// title, and the first match's url is loaded. With no match nothing is
						// loaded.
						if (channelType.equals("004")) {
							Log.i("th", "word=" + keyword);
							for (int i = 0; i < hotKeys.length(); i++) {
								JSONObject jo = hotKeys.getJSONObject(i);
								if (jo.getString("title").equals(keyword)) {
									webView.loadUrl(jo.getString("url"));
									break;
								}
							}
						} else {
							// With fewer than two saved keywords the fixed suffix "k" is appended,
							// so a one-item list loads apiUrl + "k". With two or more, the saved
							// word is URL-encoded in UTF-8 and appended.
							if (keywords != null) {
								webView.loadUrl(MainActivity.apiUrl
										+ (keywords.size() < 2 ? "k"
												: URLEncoder.encode(keyword,
														"utf-8")));
							}
						}
					} catch (Exception e) {
						// JSON and encoding errors both end here, leaving the WebView without a
						// loaded page.
						e.printStackTrace();
					}
				}

			}

		}

		/**
		 * Sends the given address as plain text through a system chooser.
		 */
		public void shareUrl(String str) {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT, str);
			shareIntent.setType("text/plain");
			startActivity(Intent.createChooser(shareIntent, "分享到"));
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setupPage(this.getIntent(), savedInstanceState);
		}

		@Override
		protected void onDestroy() {
			if (webView != null) {
				// The WebView is only hidden here, not destroyed.
				webView.setVisibility(View.GONE);
			}
			super.onDestroy();
		}

		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
			// The old WebView leaves with the old layout, so it is destroyed first.
			if (webView != null) {
				webView.destroy();
			}
			// Passing null state makes setupWebView read the url, word and array keys from the new
			// intent's extras.
			setupPage(intent, null);
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			// Only the word and the list are written here, while setupWebView also looks for url
			// in the restored bundle.
			outState.putString("word", keyword);
			outState.putStringArrayList("array", keywords);
			super.onSaveInstanceState(outState);
		}
	}

	protected TextView titleView;
	protected LinearLayout scrollLayout;
	/**
	 * Created in initBodyView rather than inflated. onTag105Message and buildShareText need it, so
	 * initBodyView must run first.
	 */
	private TextView bodyView;

	/**
	 * Trims the text and opens a plain-text share chooser with an empty subject, then shows a
	 * toast saying the text can be edited before sending.
	 */
	public static void shareText(Context context, String text) {
		Intent textIntent = new Intent(Intent.ACTION_SEND);
		textIntent.setType("text/plain");
		textIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		textIntent.putExtra(Intent.EXTRA_TEXT, text.trim());
		context.startActivity(Intent.createChooser(textIntent, "请选择你的分享方式"));
		AppUtils.showToast(context, "发送前可自行编辑内容!\n短信等同于手动发送文本短信!");
	}

	/**
	 * Joins the title and body with labels and newlines into the text the share button sends.
	 */
	protected String buildShareText() {
		return "标题：" + titleView.getText() + "\n" + "正文：" + "\n"
				+ bodyView.getText().toString();
	}

	protected void initBodyView() {

		bodyView = new TextView(this);
		// A 6 dp padding is converted to pixels so the spacing stays the same across screen
		// densities. The text size is set directly in dip.
		int padding = (int) DateUtil.dipToPixels(this, 6);
		bodyView.setPadding(padding, padding, padding, padding);
		bodyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		bodyView.setTextColor(getResources().getColor(R.color.text));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		scrollLayout.addView(bodyView, params);
		// Sends the request with tag 105. Its answer arrives in onTag105Message.
		SelectActivity.sendCityRequest(this, 105, null);
	}

	@Override
	protected void onTag105Message(Intent data) {
		// A failed request or a missing or empty result shows a network-error toast and closes the
		// screen.
		boolean success = data.getBooleanExtra("succes", false);
		String json = data.getStringExtra("result");
		if (!success || json == null || json.length() == 0) {
			dismissLoadingDialog();
			AppUtils.showToast(this, R.string.net_error);
			finish();
		} else {
			try {
				// Expects a JSON object with string fields title and body. Replacement characters
				// are removed from the body and each <br/> becomes a newline. A parse error leaves
				// the views unchanged but still dismisses the loading dialog.
				JSONObject jo = new JSONObject(json);
				String title = jo.getString("title");
				String body = jo.getString("body");
				bodyView.setText(body.replace("\uFFFD", "").replace("<br/>",
						"\n"));
				titleView.setText(title);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dismissLoadingDialog();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must provide the scroll, title, share and cancel views. initBodyView runs
		// last because it adds to scrollLayout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scroller);
		scrollLayout = (LinearLayout) findViewById(R.id.scroll);
		titleView = (TextView) findViewById(R.id.title);

		((Button) findViewById(R.id.share)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareText(NewsActivity.this, buildShareText());
			}
		});

		((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		initBodyView();
	}

}
