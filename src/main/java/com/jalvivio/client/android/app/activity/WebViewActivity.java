package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvivio.client.android.app.R;

/**
 * Web sign-in page for Twitter. Loads the URL given in EXTRA_URL and waits for the redirect to
 * the twitter_callback URL. That redirect ends the screen with RESULT_OK and the oauth_verifier
 * query parameter, put under the key named by R.string.twitter_oauth_verifier. Backing out ends
 * it with RESULT_CANCELED.
 */
public class WebViewActivity extends Activity {

	public static final String EXTRA_URL = "extra_url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		final String callbackUrl = getString(R.string.twitter_callback);
		String url = getIntent().getStringExtra(EXTRA_URL);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(callbackUrl)) {
					String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
					Intent data = new Intent();
					data.putExtra(getString(R.string.twitter_oauth_verifier), verifier);
					setResult(RESULT_OK, data);
					finish();
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
