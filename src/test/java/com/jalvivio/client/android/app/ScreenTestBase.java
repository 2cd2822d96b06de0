package com.jalvivio.client.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.server.PxServer;

import java.net.BindException;
import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the screen tests: a fresh server replacement for each test with the app pointed at it,
 * and a wait that lets the screens' background tasks answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
	protected PxServer server;
	protected Context context;

	/**
	 * Starts the server replacement on the first free listed server URL (R.array.server_url): the
	 * screens pick the card template by that URL.
	 */
	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		for (String url : context.getResources().getStringArray(R.array.server_url)) {
			try {
				server = PxServer.start(new URI(url).getPort());
			} catch (BindException e) {
				continue;
			}
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_key", url).commit();
			AppUtil.sPxAPI = null;
			return;
		}
		throw new AssertionError("every listed server port is in use");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the screen");
			}
			Thread.sleep(20);
		}
	}

	/** Signs in as the sign-in screen leaves the app: AppUtil.sPxAPI holding the tokens. */
	protected void signIn(String username, String password) throws Exception {
		GuestAuthenticationFields fields = new GuestAuthenticationFields();
		fields.setUsername(username);
		fields.setPassword(password);
		AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(context);
		AppUtil.sPxAPI.signIn(context, context.getResources().getStringArray(R.array.card_template_code)[0], fields);
	}

	/** Lets the background tasks that follow each other finish. */
	protected void settle() throws Exception {
		for (int i = 0; i < 15; i++) {
			waitUntil(() -> true);
			Thread.sleep(20);
		}
	}

	/** Waits until the screen starts another one and returns that intent. */
	protected Intent next(final Activity activity) throws Exception {
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
