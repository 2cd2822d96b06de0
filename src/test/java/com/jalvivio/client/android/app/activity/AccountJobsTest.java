/*
 * Each test signs in first, which leaves AppUtil.sPxAPI holding the tokens the screens use, then
 * builds screens with Robolectric and waits, through the helpers at the end, until their
 * background tasks have answered. Assertions read both the views and the server's own state:
 * server.program gives the outbox and, through account(), the signed-in account as a JSONObject,
 * which tests also change to make the server answer differently. Shared preferences carry state
 * from one screen to the next, such as the chosen store, the check-in code and the last locations
 * tab, while setOnline and gpsOff switch the device's network and GPS.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.ScreenTestBase;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.server.PxServer;
import com.viewpagerindicator.CirclePageIndicator;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs of the signed-in part: drawer, Home and its dashboard, Balance, Messages, Recharge, the QR
 * screen and the bottom tab bar, run through the screens against the server replacement.
 */
public class AccountJobsTest extends ScreenTestBase {

	/**
	 * A position whose nearest store, as the server lists them, is S001; the check-in label below
	 * names that store.
	 */
	private static final double MARKET_STREET_LAT = 37.789, MARKET_STREET_LNG = -122.401;

	// ------------------------------------------------------------------ drawer

	@Test
	public void drawerItemsOpenTheirScreens() throws Exception {
		signIn("alice", "alice123");
		Balance balance = openBalance();
		ListView drawer = (ListView) balance.findViewById(R.id.list_slidermenu);

		// Row 0 opens Home; the same Balance screen serves every tap, since clickDrawer takes each
		// started intent off the queue.
		assertEquals(Home.class.getName(), clickDrawer(balance, drawer, 0).getComponent().getClassName());
		assertEquals(ReferFriend.class.getName(), clickDrawer(balance, drawer, 2).getComponent().getClassName());
		assertEquals(EditAccount.class.getName(), clickDrawer(balance, drawer, 3).getComponent().getClassName());
		// alice's e-mail is verified: Recharge asks the server, then opens the recharge screen
		assertEquals(RechargeActivity.class.getName(), clickDrawer(balance, drawer, 4).getComponent().getClassName());
		assertEquals(LocationSettings.class.getName(), clickDrawer(balance, drawer, 5).getComponent().getClassName());
		// Row 6 starts no screen of the app: it is a view intent for the privacy policy URL from
		// the string resources.
		Intent privacy = clickDrawer(balance, drawer, 6);
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals(Uri.parse(context.getString(R.string.privacy_policy_url)), privacy.getData());
	}

	@Test
	public void drawerRechargeSendsToEditAccountOrAsksToVerifyTheEmail() throws Exception {
		// bob has no e-mail on file: Edit account opens, told that the e-mail is needed
		signIn("bob", "bob123");
		Balance balance = openBalance();
		Intent edit = clickDrawer(balance, (ListView) balance.findViewById(R.id.list_slidermenu), 4);
		assertEquals(EditAccount.class.getName(), edit.getComponent().getClassName());
		// The intent carries the ENF extra set to nf; expanding the stored-value row in a later
		// test asserts the same pair.
		assertEquals("nf", edit.getStringExtra("ENF"));

		// sam's e-mail is not verified: a question; NO only explains, YES sends the e-mail
		signIn("sam.standin", "sam12345");
		balance = openBalance();
		ListView drawer = (ListView) balance.findViewById(R.id.list_slidermenu);
		// No screen starts: the tap only shows the question dialog.
		assertNull(clickDrawer(balance, drawer, 4));
		clickDialog(context.getString(R.string.recharge_unverified_email_title), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(context.getString(R.string.recharge_unverified_email_cannot_continue), ShadowToast.getTextOfLatestToast());
		// NO sends nothing: the server's outbox is still empty.
		assertTrue(server.program.outbox.isEmpty());

		// The question comes again on a second tap, so a NO is not remembered.
		assertNull(clickDrawer(balance, drawer, 4));
		clickDialog(context.getString(R.string.recharge_unverified_email_title), DialogInterface.BUTTON_POSITIVE);
		// The e-mail is requested in the background, so the toast is awaited by its prefix before
		// its full text, ending with the account's address, is compared.
		waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.recharge_unverified_email_sent_email_prefix)));
		assertEquals("Verification e-mail sent to sam.standin@example.com", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.program.outbox.size());
		assertEquals("sam.standin@example.com", server.program.outbox.get(0).getString("to"));
	}

	@Test
	public void drawerRechargeCanBeTappedAgainAfterItFailed() throws Exception {
		signIn("alice", "alice123");
		Balance balance = openBalance();
		ListView drawer = (ListView) balance.findViewById(R.id.list_slidermenu);
		// With no active network the tap stops before any request and shows the not-connected
		// toast.
		setOnline(false);
		assertNull(clickDrawer(balance, drawer, 4));
		assertEquals(context.getString(R.string.not_connected_message), ShadowToast.getTextOfLatestToast());
		setOnline(true);
		// the username was changed on another device: the server turns the request down
		account().getJSONObject("user").put("username", "alice.archer");
		// The toast begins with the error code the server sent back.
		assertNull(clickDrawer(balance, drawer, 4));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("insufficient_scope"));
		// the server was restarted and has forgotten the session: nothing is shown
		int port = new URI(server.url()).getPort();
		server.stop();
		server = PxServer.start(port);
		// Nothing starts and no toast is checked; a new sign-in then makes the row open the
		// recharge screen, so none of the three failures left the row unusable.
		assertNull(clickDrawer(balance, drawer, 4));
		signIn("alice", "alice123");
		assertEquals(RechargeActivity.class.getName(), clickDrawer(balance, drawer, 4).getComponent().getClassName());
	}

	// ------------------------------------------------------------------ Home

	@Test
	public void homeSignsInWithTheSavedCardAndShowsThePromotionsAndTheDashboard() throws Exception {
		signIn("alice", "alice123");
		AppUtil.sPxAPI = null; // the app starts again: only the saved card is left
		// The test waits for the pager's adapter, then reads the sPxAPI that Home set up.
		final Home home = Robolectric.buildActivity(Home.class).setup().get();
		final ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		waitUntil(() -> pager.getAdapter() != null);

		// sPxAPI was set again by Home, holding a token for the saved card.
		assertEquals("6001000000000011", AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber());
		// Three pages, the first of them the dashboard.
		assertEquals(3, pager.getAdapter().getCount());
		CirclePageIndicator indicator = (CirclePageIndicator) home.findViewById(R.id.indicator);
		assertEquals(View.VISIBLE, indicator.getVisibility());
		// the first entry of promotional_images is no picture: that page is the dashboard
		assertEquals(0, pager.getCurrentItem());
		assertTrue(((Home.PromotionalAdapter) pager.getAdapter()).getItem(0) instanceof DashboardScreen);
		// Home records the page it shows under curr_item.
		assertEquals("0", AppUtil.getStringToPrefs(context, "curr_item"));
		// The dashboard fills its message once its own loads answer, after the pager is set up.
		waitUntil(() -> home.findViewById(R.id.generic_message) != null
				&& ((TextView) home.findViewById(R.id.generic_message)).length() > 0);

		// the next page is a promotion picture
		pager.setCurrentItem(1);
		// settle lets the newly shown page load its picture before the ImageView is read.
		settle();
		assertEquals(1, pager.getCurrentItem());
		assertNotNull(((ImageView) pager.findViewById(R.id.promotional_picture)).getDrawable());
	}

	@Test
	public void homePromotionsKeepTheirPicturesWhenRestored() throws Exception {
		signIn("alice", "alice123");
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		settle();
		Bundle saved = new Bundle();
		// The first Home goes through its whole teardown, saving its state into the bundle.
		controller.pause().stop().saveInstanceState(saved).destroy();
		AppUtil.sPxAPI = null;
		// the process was gone: the fragment manager brings the pages back on start
		Home restored = Robolectric.buildActivity(Home.class).create(saved).start().get();
		// The restored page has its picture although sPxAPI was cleared and no other Home was
		// shown.
		assertNotNull(((ImageView) restored.findViewById(R.id.pager).findViewById(R.id.promotional_picture)).getDrawable());
	}

	// ------------------------------------------------------------------ dashboard

	@Test
	public void dashboardShowsPointsAndChecksInAtTheNearestStore() throws Exception {
		signIn("alice", "alice123");
		// Storing a position before Home opens lets the dashboard look up the nearest store at
		// once.
		AppUtil.updateMyLocation(context, MARKET_STREET_LAT, MARKET_STREET_LNG);
		Home home = openHome();
		final Button checkin = (Button) home.findViewById(R.id.btn_code);
		waitUntil(() -> checkin.getText().toString().startsWith("Tap to check in to "));
		assertEquals("Tap to check in to Jalvivio Market Street!", checkin.getText().toString());
		// The chosen store's code is kept in the store preference.
		assertEquals("S001", AppUtil.getStringToPrefs(context, "store"));

		// 80 of 100 points, and a $5 reward waiting: the reward message wins
		final ProgressBar progress = (ProgressBar) home.findViewById(R.id.progress_bar);
		// 80 of the 100 points, the same count the Balance screen shows for this account.
		waitUntil(() -> progress.getProgress() == 80);
		assertEquals(100, progress.getMax());
		assertEquals(context.getString(R.string.generic_reward_label), text(home, R.id.generic_message));

		checkin.performClick();
		// A check-in opens a window whose countdown text is first read as 9 minutes.
		waitUntil(() -> checkin.getText().toString().endsWith("Expires in 9 minutes"));
		assertTrue(checkin.getText().toString().startsWith(context.getString(R.string.check_in_header) + "\n\n"));
		// The button text is the header, an empty line and the code, so split("\n") puts the code
		// at index 2: "HEADER\n\nABCDE\n..." gives "ABCDE".
		String shortCode = checkin.getText().toString().split("\n")[2];
		assertEquals(5, shortCode.length());
		// The code shown is the one PxAPI keeps for store S001.
		assertEquals(shortCode, AppUtil.sPxAPI.getShortCardNumberForLocation(context, "S001"));
		// The button stays disabled while the window runs.
		assertFalse(checkin.isEnabled());
		// it counts down
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		// Idling the main looper for two simulated minutes runs the countdown's delayed updates,
		// so 9 becomes 7.
		assertTrue(checkin.getText().toString(), checkin.getText().toString().endsWith("Expires in 7 minutes"));

		// back on the dashboard later, inside the window: checking in again shows the same code
		Home again = openHome();
		final Button checkinAgain = (Button) again.findViewById(R.id.btn_code);
		waitUntil(() -> checkinAgain.getText().toString().startsWith("Tap to check in to "));
		checkinAgain.performClick();
		waitUntil(() -> checkinAgain.getText().toString().contains("minutes"));
		// The second check-in inside the window shows the same code, so no new code replaces the
		// running one.
		assertEquals(shortCode, checkinAgain.getText().toString().split("\n")[2]);
		assertFalse(checkinAgain.isEnabled());
	}

	@Test
	public void dashboardChecksInAtCorporateWithoutGps() throws Exception {
		signIn("sam.standin", "sam12345");
		gpsOff();
		Home home = openHome();
		final Button checkin = (Button) home.findViewById(R.id.btn_code);
		waitUntil(() -> text(home, R.id.generic_message).length() > 0);
		// 42 points, below the 75 of the countdown message, and no reward
		assertEquals("Collect 100 points to earn a reward.", text(home, R.id.generic_message));
		// No store is chosen without GPS, so the button keeps its plain label rather than naming a
		// store.
		assertEquals(context.getString(R.string.checkin_button_label), checkin.getText().toString());

		checkin.performClick();
		waitUntil(() -> checkin.getText().toString().contains("minutes"));
		String shortCode = checkin.getText().toString().split("\n")[2];
		// A check-in without a store is filed under the location code corp.
		assertEquals(shortCode, AppUtil.sPxAPI.getShortCardNumberForLocation(context, "corp"));
		// corporate_checkin records that the running check-in has no store.
		assertEquals("true", AppUtil.getStringToPrefs(context, "corporate_checkin"));

		// the dashboard opened again resumes the running check-in by itself
		Home again = openHome();
		final Button checkinAgain = (Button) again.findViewById(R.id.btn_code);
		waitUntil(() -> checkinAgain.getText().toString().contains("minutes"));
		assertEquals(shortCode, checkinAgain.getText().toString().split("\n")[2]);
		// The resumed button stays disabled, as during the first window.
		assertFalse(checkinAgain.isEnabled());
	}

	@Test
	public void dashboardCheckInOverTheDailyLimitSaysSoAndLetsTheUserTapAgain() throws Exception {
		signIn("alice", "alice123");
		// three check-ins today elsewhere (the program allows three a day)
		List<Store> stores = AppUtil.sPxAPI.nearbyLocations(context, MARKET_STREET_LAT, MARKET_STREET_LNG, 50.0, null, null);
		for (Store store : stores.subList(1, 4)) {
			AppUtil.sPxAPI.checkIn(context, store);
		}
		AppUtil.updateMyLocation(context, MARKET_STREET_LAT, MARKET_STREET_LNG);
		Home home = openHome();
		final Button checkin = (Button) home.findViewById(R.id.btn_code);
		waitUntil(() -> checkin.getText().toString().startsWith("Tap to check in to "));
		checkin.performClick();
		// The refused check-in shows the daily-limit title as a toast.
		waitUntil(() -> context.getString(R.string.max_limit_exceed_title).equals(ShadowToast.getTextOfLatestToast()));
		// The button goes back to its tap label and stays enabled, and no code is kept for S001.
		assertEquals("Tap to check in to Jalvivio Market Street!", checkin.getText().toString());
		assertTrue(checkin.isEnabled());
		assertNull(AppUtil.sPxAPI.getShortCardNumberForLocation(context, "S001"));
	}

	@Test
	public void dashboardFindsTheNearestStoreWhenTheFirstGpsFixArrives() throws Exception {
		signIn("alice", "alice123");
		Home home = openHome(); // no position known yet
		final Button checkin = (Button) home.findViewById(R.id.btn_code);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(MARKET_STREET_LAT);
		fix.setLongitude(MARKET_STREET_LNG);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the listeners registered with the LocationManager, so
		// the dashboard must have asked for updates while no position was known.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitUntil(() -> checkin.getText().toString().startsWith("Tap to check in to "));
		assertEquals("Tap to check in to Jalvivio Market Street!", checkin.getText().toString());
		assertEquals("S001", AppUtil.getStringToPrefs(context, "store"));
	}

	@Test
	public void dashboardCheckInEndsQuietlyAfterTheUserLeftHome() throws Exception {
		signIn("sam.standin", "sam12345");
		gpsOff();
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		// Waits until the dashboard's button exists; settle then lets the opening loads finish
		// before the tap.
		waitUntil(() -> controller.get().findViewById(R.id.btn_code) != null);
		settle();
		synchronized (server.program) { // the reply comes after Home is gone
			controller.get().findViewById(R.id.btn_code).performClick();
			// Home is torn down before the lock is released, so the check-in's answer arrives with
			// no screen.
			controller.pause().stop().destroy();
		}
		settle();
		// The answer is still kept: the code in the short_card_number preference equals the one
		// PxAPI holds for corp.
		assertEquals(AppUtil.sPxAPI.getShortCardNumberForLocation(context, "corp"), AppUtil.getStringToPrefs(context, "short_card_number"));
		assertEquals("true", AppUtil.getStringToPrefs(context, "corporate_checkin"));
		// the countdown runs out with no screen left to show it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
	}

	// ------------------------------------------------------------------ Balance

	@Test
	public void balanceShowsBalancesCardTierAndMessagesAndAsksForPushOnce() throws Exception {
		signIn("alice", "alice123");
		Balance balance = openBalance();

		ExpandableListAdapter list = ((ExpandableListView) balance.findViewById(android.R.id.list)).getExpandableListAdapter();
		// Three rows: stored value, the reward and the points.
		assertEquals(3, list.getGroupCount());
		assertGroup(list, 0, "Stored Value", "25.00");
		assertGroup(list, 1, "$5 off your next visit", "1");
		assertGroup(list, 2, "Points toward your next reward", "80");
		// The stored-value row has no children; expanding it leads toward recharge instead, as
		// later tests show.
		assertEquals(0, list.getChildrenCount(0));
		// Expiration text agrees with the count: 1 expires, 30 expire.
		assertEquals("1 expires on 2030-12-31", ((Map<?, ?>) list.getChild(1, 0)).get("EXPIRATION"));
		assertEquals("30 expire on 2030-06-30", ((Map<?, ?>) list.getChild(2, 0)).get("EXPIRATION"));
		assertEquals("Card number\n 6001000000000011", text(balance, R.id.card_list));
		assertEquals("Tier\n Gold", text(balance, R.id.tier));
		Button messages = (Button) balance.findViewById(R.id.messages_button);
		assertEquals(View.VISIBLE, messages.getVisibility());
		assertEquals("2 new messages", messages.getText().toString());
		// geofencing is allowed (no setting yet): the regions are watched
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With no location_geofence setting yet, Balance registers location listeners for its
		// regions.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		// Accepting the push question stores gcm_checkbox_mode as true and marks dialog_Shown in
		// the PREFERENCE file; the next Balance asks no more.
		clickDialog(context.getString(R.string.gcm_dialog_title), DialogInterface.BUTTON_POSITIVE);
		assertEquals("true", AppUtil.getStringToPrefs(context, "gcm_checkbox_mode"));
		assertTrue(context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("dialog_Shown", false));

		// the account tab again, geofencing now turned off: no second question, no watching
		AppUtil.saveStringToPrefs(context, "location_geofence", "false");
		// Dialogs shown so far are counted so that only those of the next Balance are checked.
		int dialogs = ShadowDialog.getShownDialogs().size();
		Balance again = openBalance();
		for (Dialog d : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
			assertFalse(d instanceof AlertDialog && context.getString(R.string.gcm_dialog_title).equals(shadowOf(d).getTitle()));
		}
		// No location listener remains once a Balance has opened with geofencing set to false.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertEquals("Card number\n 6001000000000011", text(again, R.id.card_list));
	}

	@Test
	public void balancePullToRefreshShowsTheMessageOfAnEnteredRegion() throws Exception {
		signIn("alice", "alice123");
		Balance balance = openBalance();
		// the device enters the Mission region: the server records it and sends its message
		Location mission = new Location(LocationManager.GPS_PROVIDER);
		// A position inside the region the server calls R-S002.
		mission.setLatitude(37.7599);
		mission.setLongitude(-122.4148);
		mission.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(mission);
		// The region event reaches the server through the location listeners Balance registered,
		// not through a refresh.
		waitUntil(() -> account().getJSONArray("regionEvents").length() == 1);
		assertEquals("R-S002", account().getJSONArray("regionEvents").getJSONObject(0).getString("region"));
		// The screen still shows two messages: the region's message appears only on the next load.
		assertEquals("2 new messages", text(balance, R.id.messages_button));

		((SwipeRefreshLayout) balance.findViewById(R.id.swipe_container)).setRefreshing(true);
		// Calling onRefresh with the layout already refreshing stands for the user's pull gesture.
		balance.onRefresh();
		// Five simulated seconds pass on the main looper so delayed refresh work can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitUntil(() -> text(balance, R.id.messages_button).equals("3 new messages"));
		// When the reload ends the spinner is turned off.
		assertFalse(((SwipeRefreshLayout) balance.findViewById(R.id.swipe_container)).isRefreshing());
	}

	@Test
	public void balanceLoadsEvenWhenTheMessagesCannotBeRead() throws Exception {
		signIn("alice", "alice123");
		// the username was changed on another device: this session's username no longer opens the messages
		account().getJSONObject("user").put("username", "alice.archer");
		Balance balance = Robolectric.buildActivity(Balance.class).setup().get();
		final ExpandableListView list = (ExpandableListView) balance.findViewById(android.R.id.list);
		// The balances still load: three groups appear although the message request failed.
		waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 3);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("insufficient_scope"));
		// Without messages the messages button is hidden.
		assertEquals(View.GONE, balance.findViewById(R.id.messages_button).getVisibility());
		assertEquals("Card number\n 6001000000000011", text(balance, R.id.card_list));
	}

	@Test
	public void balanceLoadsAgainAfterAResumeWhileOffline() throws Exception {
		signIn("alice", "alice123");
		// The controller is kept so the same screen can be paused and resumed.
		ActivityController<Balance> account = Robolectric.buildActivity(Balance.class).setup();
		final ExpandableListView list = (ExpandableListView) account.get().findViewById(android.R.id.list);
		waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 3);
		settle();
		setOnline(false);
		// A resume while offline; settle lets whatever it started finish.
		account.pause().resume();
		settle();
		// back online, the next resume loads the balances again
		setOnline(true);
		// The server's stored value is changed so a fresh load can be told from the old one: 25.00
		// becomes 30.00.
		account().getJSONObject("balances").getJSONObject("storedValueBalance").put("balance", "30.00");
		account.pause().resume();
		// The next resume online shows 30.00, so the offline resume did not stop later loads.
		waitUntil(() -> "30.00".equals(((Map<?, ?>) list.getExpandableListAdapter().getGroup(0)).get("BALANCE")));
	}

	@Test
	public void balanceOpensMessagesWhenTheAccountCannotBeLoaded() throws Exception {
		signIn("alice", "alice123");
		// suspended after sign-in: the messages load, the account does not
		account().put("status", "SUSPENDED");
		Balance balance = Robolectric.buildActivity(Balance.class).setup().get();
		// The messages button turns visible from the messages load alone, with the account load
		// failing.
		waitUntil(() -> balance.findViewById(R.id.messages_button).getVisibility() == View.VISIBLE);
		settle();
		balance.findViewById(R.id.messages_button).performClick();
		// The messages screen is opened for the signed-in username.
		assertEquals("alice", next(balance).getStringExtra("username"));
	}

	@Test
	public void balanceOpensMessagesAndAddCardForAnotherAccount() throws Exception {
		signIn("alice", "alice123");
		Balance balance = openBalance();
		// The accountdetails view opens Add card.
		balance.findViewById(R.id.accountdetails).performClick();
		assertEquals(AddCard.class.getName(), next(balance).getComponent().getClassName());

		// the messages button opens alice's messages; deleting one removes it everywhere
		balance.findViewById(R.id.messages_button).performClick();
		Intent intent = next(balance);
		assertEquals("alice", intent.getStringExtra("username"));
		// Messages is built with the intent Balance started, so it reads the same username.
		Messages messages = Robolectric.buildActivity(Messages.class, intent).setup().get();
		final ListView list = (ListView) messages.findViewById(R.id.messages_list);
		waitUntil(() -> list.getCount() == 2);
		assertEquals("Welcome to Jalvivio Rewards", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		// Tapping a message opens a dialog titled with its subject; its positive button deletes
		// it.
		shadowOf(list).performItemClick(0);
		clickDialog("Welcome to Jalvivio Rewards", DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> list.getCount() == 1);
		assertEquals("Your reward is ready", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		// The server's copy lost the message too, leaving only the second one.
		assertEquals(1, account().getJSONArray("messages").length());
		assertEquals("Your reward is ready", account().getJSONArray("messages").getJSONObject(0).getString("subject"));

		// "Add card" signs another account in while signed in, and shows its balance
		balance.btn1.performClick();
		// The addcard preference is true once the button has been tapped.
		assertEquals("true", AppUtil.getStringToPrefs(context, "addcard"));
		AddCard addCard = Robolectric.buildActivity(AddCard.class, next(balance)).setup().get();
		type(addCard, R.id.username, "bob");
		type(addCard, R.id.password, "bob123");
		addCard.findViewById(R.id.signin_btn).performClick();
		// A successful sign-in on Add card goes back to Balance.
		assertEquals(Balance.class.getName(), next(addCard).getComponent().getClassName());
		// A Balance opened now shows the card of the account just signed in.
		assertEquals("Card number\n 6001000000000060", text(openBalance(), R.id.card_list));
	}

	@Test
	public void balanceStoredValueChecksTheEmailBeforeRecharge() throws Exception {
		signIn("bob", "bob123");
		final Balance bob = openBalance();
		((ExpandableListView) bob.findViewById(android.R.id.list)).expandGroup(0);
		// Expanding the stored-value row checks the e-mail first; for an account with no e-mail it
		// starts Edit account.
		waitUntil(() -> shadowOf(bob).peekNextStartedActivity() != null);
		Intent edit = next(bob);
		assertEquals(EditAccount.class.getName(), edit.getComponent().getClassName());
		assertEquals("nf", edit.getStringExtra("ENF"));

		signIn("sam.standin", "sam12345");
		Balance balance = openBalance();
		((ExpandableListView) balance.findViewById(android.R.id.list)).expandGroup(0);
		// For an unverified e-mail the question dialog appears instead of a screen.
		waitUntil(() -> dialog(context.getString(R.string.recharge_unverified_email_title)) != null);
		clickDialog(context.getString(R.string.recharge_unverified_email_title), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> server.program.outbox.size() == 1);
		// Sending the e-mail starts no screen.
		assertNull(shadowOf(balance).getNextStartedActivity());
	}

	// ------------------------------------------------------------------ recharge

	@Test
	public void rechargeWithANewCardThenTheSavedCardRaisesTheStoredValue() throws Exception {
		signIn("alice", "alice123");
		ActivityController<Balance> account = Robolectric.buildActivity(Balance.class).setup();
		final Balance balance = account.get();
		final ExpandableListView list = (ExpandableListView) balance.findViewById(android.R.id.list);
		waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 3);
		list.expandGroup(0); // "Stored Value"
		waitUntil(() -> shadowOf(balance).peekNextStartedActivity() != null);
		Intent intent = next(balance);
		assertEquals(RechargeActivity.class.getName(), intent.getComponent().getClassName());

		// Balance is paused while the recharge screen is in front, as on a device, and resumed
		// after so that it reloads.
		account.pause();
		RechargeActivity recharge = openRecharge(intent);
		assertEquals("Minimum amount: 10.00\nMaximum amount: 200.00", text(recharge, R.id.recharge_amount_limits));
		// No saved card yet, so the choice between a saved and a new card is hidden.
		assertEquals(View.GONE, recharge.findViewById(R.id.recharge_card_choice).getVisibility());
		type(recharge, R.id.recharge_amount, "20");
		fillNewCard(recharge, "4111111111111111");
		((CheckBox) recharge.findViewById(R.id.recharge_save_card)).setChecked(true);
		// The card is saved with this recharge; the success dialog names the amount, 20.00.
		submitAndConfirm(recharge, "20.00 has been added to your stored value.");
		account.resume();
		// The stored value was 25.00, so 25.00 + 20.00 = 45.00 after the reload.
		waitUntil(() -> "45.00".equals(((Map<?, ?>) list.getExpandableListAdapter().getGroup(0)).get("BALANCE")));

		// the card was saved: the next recharge offers it
		account.pause();
		recharge = openRecharge(null);
		RadioButton saved = (RadioButton) recharge.findViewById(R.id.recharge_saved_card);
		// The saved card is offered by its last four digits, 1111 from 4111111111111111, and is
		// checked by default.
		assertEquals("Saved card: VISA ending in 1111", saved.getText().toString());
		assertTrue(saved.isChecked());
		// With the saved card chosen the new-card fields are hidden, so only an amount is typed.
		assertEquals(View.GONE, recharge.findViewById(R.id.recharge_new_card_layout).getVisibility());
		type(recharge, R.id.recharge_amount, "15");
		submitAndConfirm(recharge, "15.00 has been added to your stored value.");
		account.resume();
		// 45.00 + 15.00 = 60.00.
		waitUntil(() -> "60.00".equals(((Map<?, ?>) list.getExpandableListAdapter().getGroup(0)).get("BALANCE")));
	}

	@Test
	public void rechargeShowsTheErrorOfAnEmptyAmountABadCardOrAnAmountOutOfRange() throws Exception {
		signIn("alice", "alice123");
		RechargeActivity recharge = openRecharge(null);
		fillNewCard(recharge, "4111111111111112");
		// Checks run in order: the amount must be given, then be in range, then the card number
		// must pass; each failure shows a toast.
		recharge.findViewById(R.id.recharge_submit).performClick();
		assertEquals(context.getString(R.string.recharge_amount_required), ShadowToast.getTextOfLatestToast());
		// The empty amount also sets the error on its field.
		assertEquals(context.getString(R.string.recharge_amount_required), ((EditText) recharge.findViewById(R.id.recharge_amount)).getError());

		type(recharge, R.id.recharge_amount, "5");
		recharge.findViewById(R.id.recharge_submit).performClick();
		// 5 is below the minimum of 10.00.
		assertEquals("Minimum amount: 10.00", ShadowToast.getTextOfLatestToast());

		type(recharge, R.id.recharge_amount, "20");
		recharge.findViewById(R.id.recharge_submit).performClick();
		// 20 passes the range check, so the card number is checked next and rejected, with the
		// error set on its field as well.
		assertEquals(context.getString(R.string.recharge_card_number_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(context.getString(R.string.recharge_card_number_invalid), ((EditText) recharge.findViewById(R.id.recharge_card_number)).getError());
		settle();
		// After settling, the server's stored value is unchanged at 25.00: no rejected attempt
		// charged anything.
		assertEquals("25.00", account().getJSONObject("balances").getJSONObject("storedValueBalance").getString("balance"));
	}

	// ------------------------------------------------------------------ QR screen

	@Test
	public void qrScreenShowsTheCardNumberAsTextAndAsAQrCode() throws Exception {
		signIn("alice", "alice123");
		// The dashboard page is recorded as the current Home page before the QR screen opens.
		AppUtil.saveStringToPrefs(context, "curr_item", "0");
		QRScreen qr = Robolectric.buildActivity(QRScreen.class).setup().get();
		assertEquals("6001000000000011", text(qr, R.id.card_number));
		// The QR code is read back from the ImageView's bitmap pixels.
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.img_qrcode)).getDrawable()).getBitmap();
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// ZXing decodes the pixels, turned into a black-and-white image by HybridBinarizer, and
		// must yield the card number.
		String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
		assertEquals("6001000000000011", decoded);
		// Home will reopen on the dashboard page
		assertEquals("0", AppUtil.getStringToPrefs(context, "dash_index"));
	}

	// ------------------------------------------------------------------ tab bar

	@Test
	public void tabBarsGoWhereTheirButtonsSay() throws Exception {
		signIn("alice", "alice123");
		Home home = openHome();
		// The tab of the screen already shown cannot be tapped.
		assertFalse(home.findViewById(R.id.homebtn).isClickable());
		home.findViewById(R.id.accountbtn).performClick();
		assertEquals(Balance.class.getName(), next(home).getComponent().getClassName());
		home.findViewById(R.id.locationbtn).performClick();
		assertEquals(LocationsList.class.getName(), next(home).getComponent().getClassName());
		home.findViewById(R.id.embeddedbrowserbtn).performClick();
		assertEquals(EmbeddedBrowser.class.getName(), next(home).getComponent().getClassName());

		Balance balance = openBalance();
		assertFalse(balance.findViewById(R.id.accountbtn).isClickable());
		balance.findViewById(R.id.homebtn).performClick();
		assertEquals(Home.class.getName(), next(balance).getComponent().getClassName());
		// locations_tab chooses the locations screen: 2 opens the map, 3 the store details, and no
		// value the list.
		AppUtil.saveStringToPrefs(context, "locations_tab", "2");
		balance.findViewById(R.id.locationbtn).performClick();
		assertEquals(LocationsMap.class.getName(), next(balance).getComponent().getClassName());
		balance.findViewById(R.id.embeddedbrowserbtn).performClick();
		assertEquals(EmbeddedBrowser.class.getName(), next(balance).getComponent().getClassName());

		// the QR screen's account tab goes back to the account screen last used
		AppUtil.saveStringToPrefs(context, "locations_tab", "3");
		// With PREF at 2 the QR screen's account tab first opens Recharge, then Balance on the
		// next tap.
		AppUtil.PREF = 2;
		QRScreen qr = Robolectric.buildActivity(QRScreen.class).setup().get();
		qr.findViewById(R.id.accountbtn).performClick();
		assertEquals(RechargeActivity.class.getName(), next(qr).getComponent().getClassName());
		qr.findViewById(R.id.accountbtn).performClick();
		assertEquals(Balance.class.getName(), next(qr).getComponent().getClassName());
		qr.findViewById(R.id.locationbtn).performClick();
		assertEquals(LocationsDetails.class.getName(), next(qr).getComponent().getClassName());
		// The back button returns to Home.
		qr.findViewById(R.id.back_button).performClick();
		assertEquals(Home.class.getName(), next(qr).getComponent().getClassName());

		// signed out (AppUtil.tab_UI, here on Add card): home is the sign-in screen, no account tab
		AppUtil.sPxAPI = null;
		// Clearing locations_tab brings back the list.
		AppUtil.saveStringToPrefs(context, "locations_tab", null);
		AddCard addCard = Robolectric.buildActivity(AddCard.class).setup().get();
		// The account tab is hidden while signed out, and home leads to the sign-in screen.
		assertEquals(View.GONE, addCard.findViewById(R.id.accountbtn).getVisibility());
		addCard.findViewById(R.id.homebtn).performClick();
		assertEquals(SocialLogin.class.getName(), next(addCard).getComponent().getClassName());
		addCard.findViewById(R.id.locationbtn).performClick();
		assertEquals(LocationsList.class.getName(), next(addCard).getComponent().getClassName());
	}

	// ------------------------------------------------------------------ helpers

	/** The Account tab, once its balances have loaded. */
	private Balance openBalance() throws Exception {
		final Balance balance = Robolectric.buildActivity(Balance.class).setup().get();
		// The card number text is filled once the balances have loaded; settle then lets the tasks
		// that follow finish.
		waitUntil(() -> text(balance, R.id.card_list).length() > 0);
		settle();
		return balance;
	}

	private Home openHome() throws Exception {
		final Home home = Robolectric.buildActivity(Home.class).setup().get();
		// btn_code belongs to the dashboard, so its presence shows the dashboard page was built.
		waitUntil(() -> home.findViewById(R.id.btn_code) != null);
		settle();
		return home;
	}

	private RechargeActivity openRecharge(Intent intent) throws Exception {
		// A null intent gives the screen Robolectric's default one.
		final RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class, intent).setup().get();
		// Waits until the submit button is enabled before the tests type into the form.
		waitUntil(() -> recharge.findViewById(R.id.recharge_submit).isEnabled());
		return recharge;
	}

	/**
	 * Fills a new card with a fixed expiry, security code and billing address; only the number
	 * varies between tests.
	 */
	private void fillNewCard(Activity a, String number) {
		type(a, R.id.recharge_card_number, number);
		type(a, R.id.recharge_expiration_month, "12");
		type(a, R.id.recharge_expiration_year, "2031");
		type(a, R.id.recharge_security_code, "123");
		type(a, R.id.recharge_first_name, "Alice");
		type(a, R.id.recharge_last_name, "Archer");
		type(a, R.id.recharge_address1, "12 Pine Street");
		type(a, R.id.recharge_city, "San Francisco");
		type(a, R.id.recharge_state_province, "CA");
		type(a, R.id.recharge_postal_code, "94105");
		type(a, R.id.recharge_country, "US");
	}

	private void submitAndConfirm(RechargeActivity recharge, String message) throws Exception {
		recharge.findViewById(R.id.recharge_submit).performClick();
		// The success dialog appears after the background recharge answers; its message is
		// compared, then OK must finish the recharge screen.
		waitUntil(() -> dialog(context.getString(R.string.success)) != null);
		assertEquals(message, shadowOf(dialog(context.getString(R.string.success))).getMessage().toString());
		clickDialog(context.getString(R.string.success), DialogInterface.BUTTON_POSITIVE);
		assertTrue(recharge.isFinishing());
	}

	/** Taps a drawer row and returns the screen it started, or null. */
	private Intent clickDrawer(Activity activity, ListView drawer, int position) throws Exception {
		// settle lets the tap's background work finish; getNextStartedActivity then takes the
		// started intent off the queue, so each call sees only its own.
		shadowOf(drawer).performItemClick(position);
		settle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The showing alert dialog with this title, or null. */
	private AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Shown dialogs include ones already closed, so only one still showing counts;
			// String.valueOf turns a missing title into the text null.
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private void clickDialog(String title, int button) throws Exception {
		AlertDialog d = dialog(title);
		assertNotNull("no dialog " + title, d);
		// settle lets whatever the button started finish before the test goes on.
		d.getButton(button).performClick();
		settle();
	}

	private void gpsOff() {
		// Turning the GPS provider off leaves the dashboard without a position.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
	}

	/** Takes the device off the network, or puts it back on. */
	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected WiFi network info means online; null means no active network.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** The signed-in account as the server holds it. */
	private JSONObject account() throws Exception {
		// authenticate gives the account that the access token belongs to; tests read it and also
		// change it to alter what the server answers next.
		return server.program.authenticate(AppUtil.sPxAPI.getTokenInfo().getAccessToken());
	}

	private static void assertGroup(ExpandableListAdapter list, int group, String name, String amount) {
		// Each group row is a map with NAME and BALANCE keys.
		Map<?, ?> row = (Map<?, ?>) list.getGroup(group);
		assertEquals(name, row.get("NAME"));
		assertEquals(amount, row.get("BALANCE"));
	}
}
