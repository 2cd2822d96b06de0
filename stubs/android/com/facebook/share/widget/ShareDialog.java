/*
 * Stand-in for the Facebook SDK's ShareDialog: the user accepts the share at once; the post is
 * made by ShareApi.post and its new post id comes back through the CallbackManager, as the
 * dialog's result does in the SDK.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

/**
 * Share dialog for link content.
 */
public class ShareDialog {
	private static final String EXTRA_POST_ID = "com.facebook.share.post_id";

	private final Activity mActivity;
	private CallbackManager mCallbackManager;

	public ShareDialog(Activity activity) {
		mActivity = activity;
	}

	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return ShareLinkContent.class.isAssignableFrom(contentType);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		mCallbackManager = callbackManager;
		((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.SHARE_REQUEST_CODE,
				new CallbackManagerImpl.Callback() {
					@Override
					public boolean onActivityResult(int resultCode, Intent data) {
						if (resultCode == Activity.RESULT_OK) {
							callback.onSuccess(new Sharer.Result(data.getStringExtra(EXTRA_POST_ID)));
						} else {
							callback.onCancel();
						}
						return true;
					}
				});
	}

	public void show(ShareContent content) {
		String postId = ShareApi.post(content);
		Intent data = new Intent(mActivity, mActivity.getClass()).putExtra(EXTRA_POST_ID, postId);
		mCallbackManager.onActivityResult(CallbackManagerImpl.SHARE_REQUEST_CODE, Activity.RESULT_OK, data);
	}
}
