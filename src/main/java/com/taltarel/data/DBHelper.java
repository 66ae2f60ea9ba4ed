/*
 * Creates the schema for the tracking database. When SQLiteOpenHelper first creates the file,
 * onCreate runs three CREATE TABLE IF NOT EXISTS statements for track_history, track_express and
 * track_city, and DBManager's positional inserts follow these column orders. Each table begins
 * with an AUTOINCREMENT _id key.
 */
package com.taltarel.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	
	private String mCreateSql;
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	/**
	 * Form with the default cursor factory; DBManager calls it with version 1.
	 */
	public DBHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) throws SQLException {
		// mCreateSql holds each statement in turn, and execSQL runs them in order; if one fails,
		// the SQLException propagates out of onCreate.
		mCreateSql = "CREATE TABLE IF NOT EXISTS track_history(_id INTEGER PRIMARY KEY AUTOINCREMENT, expcode VARCHAR, expname VARCHAR, trackno VARCHAR, tracking VARCHAR, trackinfo TEXT, ischeck INTEGER, status INTEGER, dateline VARCHAR,remark VARCHAR)";
		db.execSQL(mCreateSql);
		mCreateSql = "CREATE TABLE IF NOT EXISTS track_express(_id INTEGER PRIMARY KEY AUTOINCREMENT, expid INTEGER, charfix VARCHAR, code VARCHAR, spellname VARCHAR, textname VARCHAR, servtel VARCHAR, version INTEGER)";
		db.execSQL(mCreateSql);
		mCreateSql = "CREATE TABLE IF NOT EXISTS track_city(_id INTEGER PRIMARY KEY AUTOINCREMENT, cid INTEGER, name VARCHAR, upid INTEGER, level INTEGER)";
		db.execSQL(mCreateSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLException {
	}
	
	public void dropDb() {
	}
}
