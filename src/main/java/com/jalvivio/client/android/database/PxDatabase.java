/*
 * Stores login identities, one default identity, and short card numbers cached per card and
 * location code, all in a local SQLite file through a nested SQLiteOpenHelper. Each read opens a
 * readable database, runs a query, builds a small value object from the first row and closes the
 * cursor. Each write opens a writable database and closes it afterward. Expiration times are saved
 * as whole seconds and read back as Date by multiplying by 1000. setDefaultIdentity and
 * setShortCardNum first look for an existing row, then update it or insert a new one, so this
 * class adds a default identity row only when none exists.
 */
package com.jalvivio.client.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PxDatabase {
	/**
	 * The _ID, CARD_NUM and EXPIRATION_TIME names are used in more than one table, so each query
	 * must name its table.
	 */
	public static final String _ID = "_id";
	public static final String USERNAME = "username";
	public static final String CARD_NUM = "card_num";
	public static final String SHORT_CARD_NUM = "short_card_num";
	public static final String IS_REGISTERED = "is_registered";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String REFRESH_TOKEN = "refresh_token";
	public static final String EXPIRATION_TIME = "expiration_time";
	public static final String LOCATION_CODE = "location_code";
	public static final String THIRD_PARTY_REFRESH_TOKEN = "third_party_refresh_token";

	protected static final String IDENTITY_TABLE_NAME = "identity";
	protected static final String DEFAULT_IDENTITY_TABLE_NAME = "default_identity";
	protected static final String SHORT_CARD_NUM_TABLE_NAME = "short_card_num";

	public static final String LOC_LAST_ME = "LAST_ME";

	/**
	 * The first open of a new file calls onCreate for all three tables. A file with an older
	 * version number calls onUpgrade instead.
	 */
	private class PxOpenHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 23;

		private static final String IDENTITY_TABLE_CREATE = "CREATE TABLE "
				+ IDENTITY_TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + USERNAME
				+ " TEXT, " + CARD_NUM + " TEXT, " + IS_REGISTERED
				+ " INTEGER DEFAULT 0, " + ACCESS_TOKEN + " TEXT, "
				+ REFRESH_TOKEN + " TEXT, " + EXPIRATION_TIME + " INTEGER, " + THIRD_PARTY_REFRESH_TOKEN + " TEXT );";

		private static final String DEFAULT_IDENTITY_TABLE_CREATE = "CREATE TABLE "
				+ DEFAULT_IDENTITY_TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ USERNAME + " TEXT, " 
				+ CARD_NUM + " TEXT );";
		
		private static final String SHORT_CARD_NUM_TABLE_CREATE = "CREATE TABLE "
				+ SHORT_CARD_NUM_TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ CARD_NUM + " TEXT, " 
				+ LOCATION_CODE + " TEXT, "
				+ SHORT_CARD_NUM + " TEXT, "
				+ EXPIRATION_TIME + " INTEGER );";

		PxOpenHelper(Context context) {
			super(context, "px.db", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(IDENTITY_TABLE_CREATE);
			db.execSQL(DEFAULT_IDENTITY_TABLE_CREATE);
			db.execSQL(SHORT_CARD_NUM_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Files below version 23 lack the third-party token column, so it is added here with
			// no declared type. New files get the column from onCreate and never reach this
			// method.
			if(oldVersion < 23)
				db.execSQL("ALTER TABLE " + IDENTITY_TABLE_NAME + " ADD COLUMN " + THIRD_PARTY_REFRESH_TOKEN);
		}
	}

	private final PxOpenHelper databaseOpenHelper;

	public PxDatabase(Context context) {
		databaseOpenHelper = new PxOpenHelper(context);
	}

	public void close() {
		databaseOpenHelper.close();
	}
	
	/**
	 * A null selection returns the first row of the whole table. The third-party token is not read
	 * here. A NULL expiration becomes a null Date; otherwise the stored seconds are scaled up, so
	 * 90 becomes a Date at 90000 ms.
	 */
	private Identity getFirstIdentity(String selection, String[] selectionArgs) {
		SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
		Cursor c = db.query(IDENTITY_TABLE_NAME, new String[] { _ID, USERNAME, CARD_NUM, IS_REGISTERED,
				ACCESS_TOKEN, REFRESH_TOKEN, EXPIRATION_TIME }, selection, selectionArgs,
				null, null, null);
		
		if (!c.moveToFirst()) {
			c.close();
			return null;
		} else {
			Identity identity = new Identity(c.getInt(c.getColumnIndex(_ID)),
						c.getString(c.getColumnIndex(USERNAME)),
						c.getString(c.getColumnIndex(CARD_NUM)),
						c.getInt(c.getColumnIndex(IS_REGISTERED)) != 0,
						c.getString(c.getColumnIndex(ACCESS_TOKEN)),
						c.getString(c.getColumnIndex(REFRESH_TOKEN)),
						c.isNull(c.getColumnIndex(EXPIRATION_TIME)) ? null : new Date(c.getLong(c.getColumnIndex(EXPIRATION_TIME)) * 1000));
			
			c.close();

			return identity;
		}
	}
	
	public DefaultIdentity getDefaultIdentity()
	{
		DefaultIdentity did = null;
		
		SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
		// Only the first row is read, which matches setDefaultIdentity keeping a single row.
		Cursor c = db.query(DEFAULT_IDENTITY_TABLE_NAME, new String[] { _ID, USERNAME, CARD_NUM }, null, null, null, null, null);
		if (!c.moveToFirst()) {
			c.close();
		} else {
			did = new DefaultIdentity(c.getInt(c.getColumnIndex(_ID)),
										c.getString(c.getColumnIndex(USERNAME)),
										c.getString(c.getColumnIndex(CARD_NUM)));
			c.close();
		}
		
		return did;
	}
	
	/**
	 * Returns the position, in cursor order and not by _id, of the first identity that matches the
	 * default by username or by card number. For example, with rows A, B and C and the default's
	 * card equal to B's, the result is 1. Returns -1 when there is no default, the table is empty
	 * or nothing matches.
	 */
	public int getDefaultIdentityIndex()
	{
		int index = -1;
		DefaultIdentity did = getDefaultIdentity();
		
		if (did != null)
		{
			SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
			Cursor c = db.query(IDENTITY_TABLE_NAME, new String[] { USERNAME, CARD_NUM }, null, null, null, null, null);
			if (!c.moveToFirst()) {
				c.close();
			} else {
				int i = 0;
				do {
					String username = c.getString(c.getColumnIndex(USERNAME));
					String cardNum = c.getString(c.getColumnIndex(CARD_NUM));
					
					// A NULL column cannot match. Either field matching is enough, so a row with
					// the same card but a different username still counts.
					if ( (username != null && username.equals(did.username)) || (cardNum != null && cardNum.equals(did.cardNum)) ) {
						index = i;
						break;
					}
					i++;
				} while (c.moveToNext());
				c.close();
			}
		}
		
		return index;
	}

	/**
	 * Returns one entry per identity row in query order, including null for rows without a card
	 * number. The list is empty when the table has no rows.
	 */
	public List<String> getCards() {
		List<String> l = new ArrayList<String>();
		
		SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
		Cursor c = db.query(IDENTITY_TABLE_NAME, new String[] { CARD_NUM }, null, null, null, null, null);
		if (!c.moveToFirst()) {
			c.close();
		} else {
			do {
				l.add(c.getString(c.getColumnIndex(CARD_NUM)));
			} while (c.moveToNext());
			c.close();
		}
		
		return l;
	}

    /**
     * The card number is tried first, and the username only if the card lookup finds nothing or no
     * card is given. Returns null when both are null.
     */
    public Identity getIdentity(String username, String cardNum) {
        Identity ret = null;

        if (cardNum != null) {
            ret = getFirstIdentity(CARD_NUM + " = ?", new String[] {cardNum});
        }
        if (ret == null && username != null) {
            ret = getFirstIdentity(USERNAME + " = ?", new String[] {username});
        }

        return ret;
    }
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getIdentities() {
		SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
		return db.query(IDENTITY_TABLE_NAME, new String[] { _ID, USERNAME, CARD_NUM, IS_REGISTERED,
				ACCESS_TOKEN, REFRESH_TOKEN, EXPIRATION_TIME }, null, null,
				null, null, null);
	}

	public Identity getFirstIdentity() {
		return getFirstIdentity(null, null);
	}

	public void insertIdentity(String username, String cardNum,
			boolean isRegistered, String accessToken, String refreshToken,
			Date expirationTime) {
		SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
		ContentValues cols = new ContentValues();
		cols.put(USERNAME, username);
		cols.put(CARD_NUM, cardNum);
		cols.put(IS_REGISTERED, isRegistered ? 1 : 0);
		cols.put(ACCESS_TOKEN, accessToken);
		cols.put(REFRESH_TOKEN, refreshToken);
		// Dividing by 1000 drops the milliseconds, so 1500 ms is stored as 1 second and reads back
		// as 1000 ms.
		cols.put(EXPIRATION_TIME, expirationTime == null ? null : expirationTime.getTime() / 1000);

		db.insert(IDENTITY_TABLE_NAME, CARD_NUM, cols);

		// Closing the database after each write means the next get call on the helper reopens it.
		db.close();
	}
	
	public void updateIdentity(Identity identity) {
		SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
		
		ContentValues cols = new ContentValues();		
		cols.put(USERNAME, identity.username);
		cols.put(CARD_NUM, identity.cardNum);
		cols.put(IS_REGISTERED, identity.isRegistered ? 1 : 0);
		cols.put(ACCESS_TOKEN, identity.accessToken);
		cols.put(REFRESH_TOKEN, identity.refreshToken);
		cols.put(EXPIRATION_TIME, identity.expirationTime == null ? null : identity.expirationTime.getTime() / 1000);

		// Rows are matched on the identity's id alone; if no row has that id, nothing changes.
		db.update(IDENTITY_TABLE_NAME, cols, _ID + " = ?", new String[] { String.valueOf(identity.id) });

		db.close();
	}
	
	private void insertDefaultIdentity(String username, String cardNum) {
		SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
		
		ContentValues cols = new ContentValues();		
		cols.put(USERNAME, username);
		cols.put(CARD_NUM, cardNum);

		db.insert(DEFAULT_IDENTITY_TABLE_NAME, CARD_NUM, cols);

		db.close();
	}
	
	/**
	 * Updates the existing default row by its id, or inserts one when none is found, so the table
	 * holds at most one row written by this class.
	 */
	public void setDefaultIdentity(String username, String cardNum) {
		DefaultIdentity did = getDefaultIdentity();
		
		if (did == null)
		{
			insertDefaultIdentity(username, cardNum);
		} else {
			SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
			
			ContentValues cols = new ContentValues();		
			cols.put(USERNAME, username);
			cols.put(CARD_NUM, cardNum);
	
			db.update(DEFAULT_IDENTITY_TABLE_NAME, cols, _ID + " = ?", new String[] { String.valueOf(did.id) });
	
			db.close();
		}
	}
	
	/**
	 * Requires both the card number and the location code to match, and reads only the first such
	 * row.
	 */
	public ShortCardNum getShortCardNum(String cardNum, String locationCode) {
		SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
		Cursor c = db.query(SHORT_CARD_NUM_TABLE_NAME, new String[] { _ID, CARD_NUM, LOCATION_CODE, SHORT_CARD_NUM, EXPIRATION_TIME },
				CARD_NUM + " = ? AND " + LOCATION_CODE + " = ?", new String[] { cardNum, locationCode }, null, null, null);
		
		if (!c.moveToFirst()) {
			c.close();
			return null;
		} else {
			ShortCardNum scn = new ShortCardNum(c.getInt(c.getColumnIndex(_ID)),
						c.getString(c.getColumnIndex(CARD_NUM)),
						c.getString(c.getColumnIndex(LOCATION_CODE)),
						c.getString(c.getColumnIndex(SHORT_CARD_NUM)),
						new Date(c.getLong(c.getColumnIndex(EXPIRATION_TIME)) * 1000));
			
			c.close();

			return scn;
		}
	}
	
	private void insertShortCardNum(String cardNum, String locationCode, String shortCardNum, Date expirationTime) {
		SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
		ContentValues cols = new ContentValues();
		cols.put(CARD_NUM, cardNum);
		cols.put(LOCATION_CODE, locationCode);
		cols.put(SHORT_CARD_NUM, shortCardNum);
		// expirationTime must not be null, because getTime is called on it.
		cols.put(EXPIRATION_TIME, expirationTime.getTime() / 1000);

		db.insert(SHORT_CARD_NUM_TABLE_NAME, EXPIRATION_TIME, cols);

		db.close();
	}
	
	/**
	 * An existing row keeps its card number and location code; only the short number and
	 * expiration time change.
	 */
	public void setShortCardNum(String cardNum, String locationCode, String shortCardNum, Date expirationTime) {
		ShortCardNum scn = getShortCardNum(cardNum, locationCode);
		
		if (scn == null)
		{
			insertShortCardNum(cardNum, locationCode, shortCardNum, expirationTime);
		} else {
			SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
			
			ContentValues cols = new ContentValues();		
			cols.put(SHORT_CARD_NUM, shortCardNum);
			cols.put(EXPIRATION_TIME, expirationTime.getTime() / 1000);
	
			db.update(SHORT_CARD_NUM_TABLE_NAME, cols, _ID + " = ?", new String[] { String.valueOf(scn.id) });
	
			db.close();
		}
	}

    /**
     * Returns null when no identity has this card number or when the column is NULL. If several
     * rows share the card number, the first one wins.
     */
    public String getThirdPartyRefreshToken(String printedCardNumber) {

        String thirdPartyRefreshToken = null;

        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor c = db.query(IDENTITY_TABLE_NAME, new String[] { THIRD_PARTY_REFRESH_TOKEN }, CARD_NUM + " = ? ", new String[] { printedCardNumber }, null, null, null);

        if (!c.moveToFirst()) {
            c.close();
        } else {
            thirdPartyRefreshToken = c.getString(c.getColumnIndex(THIRD_PARTY_REFRESH_TOKEN));
            c.close();
            db.close();
        }

        return thirdPartyRefreshToken;
    }

    public void setThirdPartyRefreshToken(String printedCardNumber, String refreshToken) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

        ContentValues cols = new ContentValues();
        cols.put(THIRD_PARTY_REFRESH_TOKEN, refreshToken);

        // Sets the token on every identity with this card number. If none has it, nothing is
        // written and no row is added.
        db.update(IDENTITY_TABLE_NAME, cols, CARD_NUM + " = ?", new String[] {printedCardNumber});

        db.close();
    }
}
