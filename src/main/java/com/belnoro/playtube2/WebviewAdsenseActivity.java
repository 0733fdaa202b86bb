/*
 * Shows a single web page full screen in a WebView with JavaScript, plugins and zoom turned on.
 * The page address comes from the URL extra of the starting intent. A progress bar stays visible
 * until the page reports full progress, links keep loading in the same view, and a close button
 * finishes the activity.
 */
package com.belnoro.playtube2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class WebviewAdsenseActivity extends Activity {
	private WebView webView;
	/**
	 * Stays an empty string when the intent has no extras. Bundle.getString gives null when extras
	 * exist but have no URL key.
	 */
	private String url = "";
	private ProgressBar progressBar;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.adsense);

		progressBar = (ProgressBar) findViewById(R.id.progressBarAdsense);
		progressBar.setVisibility(View.VISIBLE);

		findViewById(R.id.buttonCloseBanner)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WebviewAdsenseActivity.this.finish();
					}
				});

		webView = (WebView) findViewById(R.id.webViewAdsense);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// Replaces the WebView's default user agent with a fixed short string.
		webView.getSettings().setUserAgentString("Android");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The requested page is loaded here, in this WebView.
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// The bar hides at 100 and is never shown again, so later navigations show no
				// progress.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});

		// Read after the WebView is set up, so the first load already uses these settings and
		// clients.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("URL");
		}

		webView.loadUrl(url);
	}
}
