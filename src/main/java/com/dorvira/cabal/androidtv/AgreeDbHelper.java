/*
 * Persists a single integer agreement value in the local SQLite database agree.db, reached through
 * one lazily created shared helper. On first open, onCreate builds AgreeTable. saveAgreement then
 * writes the value into the row keyed idx 0, replacing any earlier value.
 */
package com.dorvira.cabal.androidtv;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AgreeDbHelper extends SQLiteOpenHelper{
	private static AgreeDbHelper instance;
	public AgreeDbHelper(Context context) {
		super(context, "agree.db", null, 1);
	}
	public static synchronized AgreeDbHelper getInstance(Context context)
	{
		// Only the first caller's context builds the instance; later contexts are ignored.
		if (instance == null)
		{
			instance = new AgreeDbHelper(context);
		}
		return instance;
	}
	public void saveAgreement(int agree)
	{
		SQLiteDatabase db = null;
		ContentValues values = new ContentValues();
		// A fixed key of 0 makes replace overwrite the one row rather than add rows.
		values.put("idx", 0);
		values.put("agree", agree);
		try
		{
			db = getWritableDatabase();
			db.replace("AgreeTable", null, values);
		}
		finally
		{
			// Runs even if replace throws, so the database is always closed.
			if(db!=null)
				db.close();
		}
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.v("GamePot", "ArgreeDB onCreate");
		String create_sql = "create table AgreeTable (idx integer primary key,agree integer);";
		db.execSQL(create_sql);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
