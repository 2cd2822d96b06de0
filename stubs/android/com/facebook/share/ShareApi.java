/*
 * Stand-in for the Facebook SDK's ShareApi: posts link content as the signed-in user, which needs
 * the "publish_actions" permission; the post is written to the device log instead of to Facebook.
 */
package com.facebook.share;

import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Shares without a dialog.
 */
public final class ShareApi {
	private static final AtomicLong sLastPostNumber = new AtomicLong(System.currentTimeMillis());

	private ShareApi() {
	}

	public static void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token == null || !token.getPermissions().contains("publish_actions")) {
			callback.onError(new FacebookException("ShareApi requires the publish_actions permission"));
			return;
		}
		try {
			callback.onSuccess(new Sharer.Result(post(content)));
		} catch (FacebookException e) {
			callback.onError(e);
		}
	}

	/**
	 * Checks the content as the SDK does (a link must be http or https), posts it and answers the
	 * new post id ("userId_number" when signed in).
	 */
	public static String post(ShareContent content) {
		ShareLinkContent link = (ShareLinkContent) content;
		String scheme = link.getContentUrl() == null ? null : link.getContentUrl().getScheme();
		if (link.getContentUrl() != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			throw new FacebookException("Content Url must be an http:// or https:// url");
		}
		AccessToken token = AccessToken.getCurrentAccessToken();
		String postId = (token != null ? token.getUserId() + "_" : "") + sLastPostNumber.incrementAndGet();
		Log.i("ShareApi", "post " + postId + ": " + link.getContentTitle() + " / " + link.getContentDescription()
				+ " / " + link.getContentUrl());
		return postId;
	}
}
