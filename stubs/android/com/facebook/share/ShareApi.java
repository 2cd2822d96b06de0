/*
 * Stand-in for the Facebook SDK's ShareApi: posts link content as the signed-in user; the post is
 * written to the device log instead of to Facebook.
 */
package com.facebook.share;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Shares without a dialog.
 */
public final class ShareApi {
	private static final AtomicLong sLastPostNumber = new AtomicLong();

	private ShareApi() {
	}

	public static void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
		callback.onSuccess(new Sharer.Result(post(content)));
	}

	/**
	 * Posts the content and answers the new post id.
	 */
	public static String post(ShareContent content) {
		ShareLinkContent link = (ShareLinkContent) content;
		String postId = String.valueOf(sLastPostNumber.incrementAndGet());
		Log.i("ShareApi", "post " + postId + ": " + link.getContentTitle() + " / " + link.getContentDescription()
				+ " / " + link.getContentUrl());
		return postId;
	}
}
