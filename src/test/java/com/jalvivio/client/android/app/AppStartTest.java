/*
 * Checks that the app's launcher activity, found through the package manager rather than named, is
 * the sign-in screen and shows its fields and buttons. It starts a server replacement of its own
 * on a free port, points the server preference at it, and stops it in finally even when an
 * assertion fails.
 */
package com.jalvivio.client.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.jalvivio.server.PxServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherOpensTheSignInForm() throws Exception {
		PxServer server = PxServer.start(0);
		try {
			Context app = RuntimeEnvironment.getApplication();
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_key", server.url()).commit();

			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			// Idling the main looper runs the work the screen posted during setup before its views
			// are checked.
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals("SocialLogin", launcher.getSimpleName());
			for (int id : new int[] { R.id.username, R.id.password, R.id.signin_btn, R.id.create_account }) {
				assertNotNull(activity.findViewById(id));
				assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
			}
		} finally {
			server.stop();
		}
	}
}
