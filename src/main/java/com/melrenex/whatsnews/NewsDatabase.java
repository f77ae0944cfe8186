/*
 * Stores newspaper entries for an Android news app in a local SQLite database and hands them back
 * as JSON. Each database method takes the shared static dbLock monitor and opens a connection
 * through the nested DatabaseHelper into the shared database field. It then runs its query and
 * closes the connection before releasing the lock, so calls from any instance are serialized.
 * World newspaper entries are written one row at a time from a Bundle and read back as a JSONArray
 * whose keys match the Bundle keys. Each country's newspaper list is cached as one JSON text row,
 * stamped with the local day number from getTodayStamp. The class also extends AdActivity and
 * reports whether a network connection is up.
 */
package com.melrenex.whatsnews;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDatabase extends AdActivity {

	/**
	 * Static, so it is shared by every instance. The no-argument constructor reads it, so a
	 * NewsDatabase must first be built with a Context (or prepareDatabase called) for later
	 * no-argument instances to get a non-null context.
	 */
	private static Context appContext = null;
	/**
	 * One String object used as the monitor by every database method in all instances, so opens,
	 * queries and closes from different instances never interleave.
	 */
	public static String dbLock = "dblock";

	private String deleteAllMarker = "DELETE_ALL";
	/**
	 * Set by saveWorldNews to the _id condition of its update; it is rebuilt before each use, so
	 * nothing depends on its old value.
	 */
	private String whereClause = "";

	final private String newsPaperNameColumn = "NEWS_PAPER_NAME";
	final private String newsPaperWebLinkColumn = "NEWS_PAPER_WEB_LINK";
	final private String newsPaperCaptionColumn = "NEWS_PAPER_CAPTION";
	final private String newsPaperCategoryColumn = "NEWS_PAPER_CATEGORY";
	final private String newsPaperIconColumn = "NEWS_PAPER_ICON";
	final private String newsSourceColumn = "NEWS_RSS_OR_PAPER";
	final private String uidColumn = "UID";

	final private String nationalCountryColumn = "NATIONAL_NEWS_PAPER_COUNTRY";
	final private String nationalNewsPaperNameColumn = "NATIONAL_NEWS_PAPER_NAME";
	final private String nationalWebLinkColumn = "NATIONAL_NEWS_PAPER_WEB_LINK";
	final private String nationalCaptionColumn = "NATIONAL_NEWS_PAPER_CAPTION";
	final private String nationalCategoryColumn = "NATIONAL_NEWS_PAPER_CATEGORY";
	final private String nationalIconColumn = "NATIONAL_NEWS_PAPER_ICON";
	final private String nationalNewsSourceColumn = "NATIONAL_NEWS_RSS_OR_PAPER";

	final private String dataOfUpdateColumn = "DATA_OF_UPDATE";

	final private String countryNameColumn = "COUNTRY_NAME";
	final private String newsPapersListJsonColumn = "NEWS_PAPERS_LIST_JSON_OBJECT";

	private final byte[] lockBytes = new byte[1];
	final private String webNewsTitle = "Web News";

	/**
	 * Reassigned by each database method under dbLock and closed before the lock is released, so
	 * it holds no open connection between calls.
	 */
	private SQLiteDatabase database = null;
	private DatabaseHelper dbHelper = null;

	protected AlertDialog.Builder primaryDialogBuilder = null, secondaryDialogBuilder = null, tertiaryDialogBuilder = null;
	protected AlertDialog alertDialog = null;

	public NewsDatabase() {
		dbHelper = new DatabaseHelper(appContext);
	}

	public NewsDatabase(Context appContext) {
		super();
		NewsDatabase.appContext = appContext;
		dbHelper = new DatabaseHelper(appContext);
	}
	
	/**
	 * Opening the writable database makes SQLiteOpenHelper run DatabaseHelper.onCreate on first
	 * use. A true result therefore means the file opened and the three tables exist; the
	 * connection is closed straight away. An SQLException is printed and gives false.
	 */
	protected boolean prepareDatabase(Context appContext) {
		boolean dbReady = false;
		
		NewsDatabase.appContext = appContext;

		synchronized (dbLock) {
			try {
				database = dbHelper.getWritableDatabase();
				if (database == null) {
					database.close();
					return dbReady;
				}
				database.close();
				dbReady = true;
			} catch (SQLException sqle) {
				if (database != null)
					database.close();
				sqle.printStackTrace();
				return dbReady;
			}

			return dbReady;
		}
	}

	/* returns whether any entry is stored in WorldNewsTable */
	protected boolean hasWorldNews() {
		boolean returnStatus = false;

		synchronized (dbLock) {
			database = dbHelper.getReadableDatabase();
			// Runs the same full select as getWorldNews but only checks the row count, so the
			// ordering has no effect on the result.
			Cursor cursor = database
					.rawQuery("select * from WorldNewsTable ORDER BY NEWS_PAPER_NAME COLLATE LOCALIZED", null);
			if (cursor.getCount() > 0) {
				returnStatus = true;
			}

			cursor.close();
			database.close();

		}
		return returnStatus;
	}

	/**
	 * Returns null, not an empty array, when the table has no rows. Otherwise it returns one
	 * object per row, sorted by paper name with Android's locale-aware LOCALIZED collation. Keys
	 * mirror the Bundle keys read by saveWorldNews, and config_row_id carries _id, so an entry
	 * passed back there updates its row instead of inserting a new one.
	 */
	protected JSONArray getWorldNews() {
		JSONArray arrayForDisplay = null;

		synchronized (dbLock) {
			database = dbHelper.getReadableDatabase();
			Cursor cursor = database
					.rawQuery("select * from WorldNewsTable ORDER BY NEWS_PAPER_NAME COLLATE LOCALIZED", null);
			if (cursor.getCount() > 0) {
				arrayForDisplay = new JSONArray();
				cursor.moveToFirst();
				do {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject();
						jsonObject.put("config_row_id", cursor.getString(cursor.getColumnIndex("_id")));
						jsonObject.put("uid", cursor.getString(cursor.getColumnIndex(uidColumn)));
						jsonObject.put("name", cursor.getString(cursor.getColumnIndex(newsPaperNameColumn)));
						jsonObject.put("link", cursor.getString(cursor.getColumnIndex(newsPaperWebLinkColumn)));
						jsonObject.put("caption", cursor.getString(cursor.getColumnIndex(newsPaperCaptionColumn)));
						jsonObject.put("category", cursor.getString(cursor.getColumnIndex(newsPaperCategoryColumn)));
						jsonObject.put("icon", cursor.getString(cursor.getColumnIndex(newsPaperIconColumn)));
						jsonObject.put("newsSource", cursor.getString(cursor.getColumnIndex(newsSourceColumn)));
						byte[] imageBlob = cursor.getBlob(cursor.getColumnIndex("NEWS_IMAGE"));
						// org.json's put with a null value removes the key, so rows without an
						// image simply lack "newsImage"; otherwise the raw byte array becomes the
						// value.
						if (imageBlob == null) {
							jsonObject.put("newsImage", null);
						} else {
							jsonObject.put("newsImage", cursor.getBlob(cursor.getColumnIndex("NEWS_IMAGE")));
						}
						arrayForDisplay.put(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			database.close();
		}
		return arrayForDisplay;
	}

	/**
	 * Looks up rows for the country and inserts one if none exist; otherwise every matching row is
	 * overwritten with the JSON text and today's day stamp. Returns true on success and false when
	 * the insert or update throws SQLException.
	 */
	protected boolean saveCountryNewspapers(String country, JSONArray newspapersArrayForDb) {
		boolean saveCountryNewspapersFlag = false;

		synchronized (dbLock) {
			database = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Day number such as "19676"; getCountryDataUpdate returns this same string, so it can
			// be compared with a later stamp.
			String dataOfUpdateTime = getTodayStamp();
			String oldWhereClause = "COUNTRY_NAME =?";
			String[] whereArgs = new String[] { String.valueOf(country) };
			try {
				values.put(countryNameColumn, country);
				values.put(newsPapersListJsonColumn, newspapersArrayForDb.toString());
				values.put(dataOfUpdateColumn, dataOfUpdateTime);
				String selectQuery = "SELECT * FROM " + "CountryNewspapersListObjectTable" + " WHERE "
						+ oldWhereClause;
				Cursor cursor = database.rawQuery(selectQuery, whereArgs);
				if (cursor.getCount() == 0)
					database.insertOrThrow("CountryNewspapersListObjectTable", null, values);
				else
					database.update("CountryNewspapersListObjectTable", values, oldWhereClause, whereArgs);
				cursor.close();

				saveCountryNewspapersFlag = true;
			} catch (SQLException sqle) {
				sqle.printStackTrace();
				saveCountryNewspapersFlag = false;
				database.close();
				return saveCountryNewspapersFlag;
			}

			database.close();
		}
		return saveCountryNewspapersFlag;
	}

	/**
	 * Parses the stored JSON text back into a JSONArray. With several matching rows the last one
	 * parsed wins. No row gives null, and text that fails to parse leaves null or an earlier row's
	 * array.
	 */
	protected JSONArray getCountryNewspapers(String country) {
		JSONArray arrayForDisplay = null;

		synchronized (dbLock) {
			database = dbHelper.getReadableDatabase();
			String selectQuery = "SELECT * FROM " + "CountryNewspapersListObjectTable" + " WHERE " + countryNameColumn
					+ " =?";
			Cursor cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(country) });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					try {
						arrayForDisplay = new JSONArray(cursor.getString(cursor.getColumnIndex(newsPapersListJsonColumn)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			database.close();

		}
		return arrayForDisplay;
	}

	/**
	 * Returns the DATA_OF_UPDATE stamp written by saveCountryNewspapers, or null when the country
	 * has no row; with several rows the last one read wins.
	 */
	protected String getCountryDataUpdate(String country) {
		String dataOfUpdate = null;

		synchronized (dbLock) {
			database = dbHelper.getReadableDatabase();
			String selectQuery = "SELECT " + dataOfUpdateColumn + " FROM " + "CountryNewspapersListObjectTable"
					+ " WHERE " + countryNameColumn + " =?";
			Cursor cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(country) });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					dataOfUpdate = cursor.getString(cursor.getColumnIndex(dataOfUpdateColumn));
				} while (cursor.moveToNext());
			}
			cursor.close();
			database.close();

		}
		return dataOfUpdate;
	}

	/**
	 * Maps the Bundle's string entries onto WorldNewsTable columns. With config_row_id present it
	 * updates that row and returns the number of rows changed (0 if the id no longer exists).
	 * Without it, it inserts and returns the new _id. An SQLException gives -1.
	 */
	protected long saveWorldNews(Bundle configEntryBundle) {
		long returnStatus = -1;
		
		
		synchronized (dbLock) {
			database = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			try {
				values.put(uidColumn, configEntryBundle.getString("uid"));
				values.put(newsPaperNameColumn, configEntryBundle.getString("name"));
				values.put(newsPaperWebLinkColumn, configEntryBundle.getString("link"));
				values.put(newsPaperCaptionColumn, configEntryBundle.getString("caption"));
				values.put(newsPaperCategoryColumn, configEntryBundle.getString("category"));
				values.put(newsPaperIconColumn, configEntryBundle.getString("icon"));
				values.put(newsSourceColumn, configEntryBundle.getString("newsSource"));
				if (configEntryBundle.getString("config_row_id") != null) {
					// Parsing to int keeps the clause purely numeric. A non-numeric id throws
					// NumberFormatException, which the SQLException handler does not catch.
					whereClause = "_id="
							+ Integer.parseInt(configEntryBundle.getString("config_row_id"));
					
					returnStatus = database.update("WorldNewsTable", values, whereClause, null);
				} else {
					returnStatus = database.insertOrThrow("WorldNewsTable", null, values);
				}
			} catch (SQLException sqle) {
				sqle.printStackTrace();
				returnStatus = -1;
			}
			database.close();
		}
		return returnStatus;
	}

	/**
	 * Stores the image blob on the row whose _id is rowId, and an empty rowId skips the update.
	 * True is returned whether or not a row matched.
	 */
	public boolean updateWorldNewsImage(String rowId, String newsCode, byte[] newsImage) {
		boolean returnStatus = true;

		synchronized (dbLock) {
			database = dbHelper.getWritableDatabase();
			if (rowId.length() > 0) {
				String rowWhereClause = "_id=" + Integer.parseInt(rowId);
				ContentValues values = new ContentValues();
				values.put("NEWS_IMAGE", newsImage);
				database.update("WorldNewsTable", values, rowWhereClause, null);
			}
			database.close();
		}
		return returnStatus;
	}

	/**
	 * A null rowId deletes every row, and an empty string deletes nothing yet still returns true.
	 * Any other value deletes the row with that numeric _id. The method also locks the instance in
	 * addition to dbLock.
	 */
	synchronized protected boolean deleteWorldNews(String rowId) {
		boolean returnStatus = false;

		synchronized (dbLock) {
			try {
				database = dbHelper.getWritableDatabase();
				if (rowId == null)
					database.delete("WorldNewsTable", null, null);
				else if (rowId.length() > 0)
					database.delete("WorldNewsTable", "_id=" + Integer.parseInt(rowId), null);
				returnStatus = true;
				database.close();
			} catch (SQLException sqle) {
				database.close();
				returnStatus = false;
				sqle.printStackTrace();
			}
		}
		return returnStatus;
	}

	/**
	 * Same steps as updateWorldNewsImage, applied to NationalNewsTable.
	 */
	public boolean updateNationalNewsImage(String rowId, String newsCode, byte[] newsImage) {
		boolean returnStatus = true;

		synchronized (dbLock) {
			database = dbHelper.getWritableDatabase();
			if (rowId.length() > 0) {
				String rowWhereClause = "_id=" + Integer.parseInt(rowId);
				ContentValues values = new ContentValues();
				values.put("NEWS_IMAGE", newsImage);
				database.update("NationalNewsTable", values, rowWhereClause, null);
			}
			database.close();
		}
		return returnStatus;
	}

	/* number of days since the epoch in local time */
	public String getTodayStamp() {
		Calendar cal = Calendar.getInstance();
		// Adding the zone and daylight offsets makes the division count local days rather than UTC
		// days. For example, 1,700,000,000,000 ms plus an offset of 19,800,000 ms gives
		// 1,700,019,800,000, and dividing by 86,400,000 ms per day truncates to 19676.
		long offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		long todayNoOfDays = (cal.getTimeInMillis() + offset) / 86400000L;

		return Long.toString(todayNoOfDays);
	}

	/**
	 * True only when an active network exists and reports connected. Any exception from the lookup
	 * is printed and yields false.
	 */
	@Override
	public boolean isNetworkAvailable() {

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Opens WorldNews.db at version 1. SQLiteOpenHelper calls onCreate when the database is first
	 * created and onUpgrade when DATABASE_VERSION is raised.
	 */
	protected static class DatabaseHelper extends SQLiteOpenHelper {
		final private static int DATABASE_VERSION = 1;
		final private static String DATABASE_NAME = "WorldNews.db";

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// WorldNewsTable holds one row per world paper with an optional image blob, and
				// NationalNewsTable adds a country and update stamp.
				// CountryNewspapersListObjectTable keeps one JSON list per country. IF NOT EXISTS
				// lets onUpgrade call this again after dropping the tables.
				db.execSQL("CREATE TABLE IF NOT EXISTS WorldNewsTable"
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, UID TEXT, NEWS_PAPER_NAME TEXT, NEWS_PAPER_WEB_LINK TEXT, NEWS_PAPER_CAPTION TEXT, NEWS_PAPER_CATEGORY TEXT, NEWS_PAPER_ICON TEXT, NEWS_RSS_OR_PAPER TEXT, NEWS_IMAGE BLOB);");
				db.execSQL("CREATE TABLE IF NOT EXISTS NationalNewsTable"
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, UID TEXT, NATIONAL_NEWS_PAPER_COUNTRY TEXT, NATIONAL_NEWS_PAPER_NAME TEXT, NATIONAL_NEWS_PAPER_WEB_LINK TEXT, NATIONAL_NEWS_PAPER_CAPTION TEXT, NATIONAL_NEWS_PAPER_CATEGORY TEXT, NATIONAL_NEWS_PAPER_ICON TEXT, NATIONAL_NEWS_RSS_OR_PAPER TEXT, DATA_OF_UPDATE TEXT, NEWS_IMAGE BLOB);");
				db.execSQL("CREATE TABLE IF NOT EXISTS CountryNewspapersListObjectTable"
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, COUNTRY_NAME TEXT, NEWS_PAPERS_LIST_JSON_OBJECT TEXT, DATA_OF_UPDATE TEXT );");
			} catch (SQLiteException sqle) {
				sqle.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Raising DATABASE_VERSION drops all three tables and recreates them empty, so stored
			// entries are discarded rather than carried over.
			if (newVersion > oldVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + "WorldNewsTable");
				db.execSQL("DROP TABLE IF EXISTS " + "NationalNewsTable");
				db.execSQL("DROP TABLE IF EXISTS " + "CountryNewspapersListObjectTable");
				onCreate(db);
			}
		}
	}

}
