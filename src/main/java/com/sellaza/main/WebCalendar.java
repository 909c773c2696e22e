/*
 * Shows a calendar web page from WeatherReport.calendarUrl in a WebView. A text label reports the
 * load percentage and hides at 100. The url and webView fields are inherited from WebPageActivity,
 * and url is assigned before the superclass's onCreate runs. The settings enable JavaScript but
 * stop scripts from opening windows, and prefer cached content over the network. The page load is
 * posted to the view's message queue so it runs after onCreate returns, and a first-run notice
 * keyed "firstweb3" is requested during onCreate.
 */
package com.sellaza.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.sellaza.R;
import com.sellaza.util.AppUtils;
import com.sellaza.util.AppWebViewClient;

public class WebCalendar extends WebPageActivity
{

    
    
    
    TextView progressText;
    
    @SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	
    	 url = WeatherReport.calendarUrl;
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);
        
        webView = (WebView) findViewById(R.id.webview);
        progressText = (TextView) findViewById(R.id.progess);
        
        progressText.setText("正在联网...\n请保持信号通畅...");
        
        // Navigation is handled by AppWebViewClient, built with this activity and a null second
        // argument.
        webView.setWebViewClient(new AppWebViewClient(this, null));
        WebSettings ws = webView.getSettings();
        ws.setSupportZoom(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);// 禁止js打开window对象
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(false);
        ws.setSupportMultipleWindows(false);
        // LOAD_CACHE_ELSE_NETWORK uses any cached copy even if it has expired, and goes to the
        // network only when nothing is cached.
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        ws.setLoadsImagesAutomatically(true);
        ws.setSavePassword(true);
        // The scrollbar calls run only on SDK 5 or later, and any exception from them is ignored.
        if (AppUtils.isSdkAtLeast(5))
        {

            try
            {
                webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                webView.setScrollbarFadingEnabled(true);
            } catch (Exception e)
            {

            }

        }
        
        webView.setWebChromeClient(new WebChromeClient()
        {

            public void onProgressChanged(WebView view, int newProgress)
            {
            
            	// The label is made visible on every progress event, so later page loads show
            	// their progress again after an earlier one hid it.
            	progressText.setVisibility(View.VISIBLE);
            
        		progressText.setText("已载入" + newProgress + "%");
                // Only exactly 100 hides the label; a load that stops earlier leaves the last
                // percentage on screen.
                if (newProgress == 100)
                {
                	progressText.setVisibility(View.GONE);
                	
                }
            }
        });
        
        // The cache mode is set again just before loadUrl, inside the posted task that runs after
        // onCreate has returned.
        webView.post(new Runnable()
        {
            public void run()
            {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                webView.loadUrl(url);
            }
        });
        
        
        // The notice is requested right away, while the page loads in the background.
        AppUtils.showFirstRunDialog(this, "firstweb3", "首次使用万年历提示", "此功能将跳转到其他网站，其中内容和随身天气没有关系。",
                "我已阅读完毕");

        
    }
}
