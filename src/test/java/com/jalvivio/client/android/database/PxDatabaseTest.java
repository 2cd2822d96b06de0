/*
 * Checks PxDatabase under Robolectric, with each test building a new instance on the application
 * context. The first test traces the default identity: it is chosen by username or card number,
 * reported as a zero-based position among the inserted identities or -1, and stored as a single
 * row of the default_identity table. The other tests check that short card numbers are keyed by
 * card and location, third-party refresh tokens by card, and that unknown keys return null.
 */
package com.jalvivio.client.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PxDatabaseTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void defaultIdentityStaysOneRowAndIsFoundByUsernameOrCard() {
		PxDatabase db = new PxDatabase(context);
		assertEquals(-1, db.getDefaultIdentityIndex());
		db.insertIdentity("anna", "1001", true, "a1", "r1", new Date(5000));
		db.insertIdentity(null, "1002", false, null, null, null);
		db.insertIdentity("carl", "1003", true, "a3", "r3", new Date(7000));

		// The null username is matched by card "1002", the second insert, so the index is 1.
		db.setDefaultIdentity(null, "1002");
		assertEquals(1, db.getDefaultIdentityIndex());
		db.setDefaultIdentity("carl", "other");
		assertEquals(2, db.getDefaultIdentityIndex());
		// No identity matches either value, so the index falls back to -1, yet the pair is still
		// stored.
		db.setDefaultIdentity("nobody", "0000");
		assertEquals(-1, db.getDefaultIdentityIndex());

		// The table is read directly to prove that three set calls replaced one row rather than
		// adding rows.
		SQLiteDatabase raw = context.openOrCreateDatabase("px.db", 0, null);
		Cursor c = raw.rawQuery("SELECT COUNT(*) FROM default_identity", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
		assertEquals("nobody", db.getDefaultIdentity().username);

		// Card "9999" matches nothing, so the lookup succeeds through the username.
		Identity anna = db.getIdentity("anna", "9999");
		assertEquals("1001", anna.cardNum);
		assertEquals(5000, anna.expirationTime.getTime());
		anna.accessToken = "a1b";
		db.updateIdentity(anna);
		assertEquals("a1b", db.getIdentity(null, "1001").accessToken);
	}

	@Test
	public void shortCardNumberIsKeptPerCardAndLocation() {
		PxDatabase db = new PxDatabase(context);
		db.setShortCardNum("1001", "S1", "111", new Date(10_999));
		db.setShortCardNum("1001", "S2", "222", new Date(20_000));
		// The same card and location replace both the number and the expiry written at 55.
		db.setShortCardNum("1001", "S1", "333", new Date(30_000));

		ShortCardNum s1 = db.getShortCardNum("1001", "S1");
		assertEquals("333", s1.shortCardNum);
		assertEquals(30_000, s1.expirationTime.getTime());
		assertEquals("222", db.getShortCardNum("1001", "S2").shortCardNum);
		assertNull(db.getShortCardNum("1002", "S1"));
	}

	@Test
	public void thirdPartyRefreshTokenIsKeptPerCard() {
		PxDatabase db = new PxDatabase(context);
		db.insertIdentity("anna", "1001", true, "a1", "r1", null);
		db.insertIdentity("bert", "1002", true, "a2", "r2", null);
		db.setThirdPartyRefreshToken("1002", "tp2");
		// Only card "1002" was given a token, so the lookup for "1001" returns null.
		assertNull(db.getThirdPartyRefreshToken("1001"));
		assertEquals("tp2", db.getThirdPartyRefreshToken("1002"));
	}
}
