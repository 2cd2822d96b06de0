package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalvivio.client.android.app.R;

/**
 * Shown once after a new member has enrolled. It greets the member and leads on into the app:
 * Balance, or Home for builds with the boudin flag, as the sign-in screen does.
 */
public class Welcome extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		Button continueButton = (Button) findViewById(R.id.welcome_continue);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getResources().getBoolean(R.bool.boudin)) {
					startActivity(new Intent(Welcome.this, Home.class));
				} else {
					startActivity(new Intent(Welcome.this, Balance.class));
				}
				// Welcome is not kept on the back stack once the member has moved on.
				finish();
			}
		});
	}
}
