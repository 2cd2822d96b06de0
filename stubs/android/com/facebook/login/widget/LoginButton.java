/*
 * Stand-in for the Facebook SDK's LoginButton: a Button whose click signs the stand-in user
 * (StandInUser) in through LoginManager and reports to the callback registered on it.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook sign-in button, declared in layouts as com.facebook.login.widget.LoginButton.
 */
public class LoginButton extends Button {
	private List<String> mReadPermissions = new ArrayList<String>();
	private CallbackManager mCallbackManager;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0) {
			setText("Log in with Facebook");
		}
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginManager.getInstance().logInWithReadPermissions(mCallbackManager, mReadPermissions);
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		mReadPermissions = permissions;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallbackManager = callbackManager;
		LoginManager.getInstance().registerCallback(callbackManager, callback);
	}
}
