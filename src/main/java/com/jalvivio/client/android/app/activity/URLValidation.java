package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.net.Uri;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.jalvivio.client.android.app.R;

/**
 * Checks the configured embedded-browser address (R.string.embedded_browser_url) before the
 * embedded browser is opened, and tells the user when it cannot be opened.
 */
public class URLValidation {

	private final Activity activity;

	public URLValidation(Activity activity) {
		this.activity = activity;
	}

	/**
	 * True when the address is a usable URL: http or https with a host, or a file, asset or
	 * content URL. Otherwise shows a toast and returns false. The $OAUTH and $PCN placeholders the
	 * embedded browser fills in later may appear after the host.
	 */
	public boolean validateUrl() {
		String url = activity.getString(R.string.embedded_browser_url).trim();
		boolean valid;
		if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
			String host = Uri.parse(url).getHost();
			valid = host != null && host.length() > 0;
		} else {
			valid = URLUtil.isFileUrl(url) || URLUtil.isAssetUrl(url) || URLUtil.isContentUrl(url);
		}
		if (valid) {
			return true;
		}
		Toast.makeText(activity, R.string.embedded_browser_invalid_url, Toast.LENGTH_LONG).show();
		return false;
	}
}
