/*
 * Wraps one writable SQLite database and offers insert, lookup, update, delete, list and count
 * calls for track_history, track_express and track_city, mapping each row to and from Tracker,
 * Corp and City. The constructor opens the database through DBHelper, which creates the tables on
 * first use. Every data call then works on the shared db field, and all of them except queryCursor
 * do nothing and return an empty result when db is closed. After close(), resume() must run before
 * those calls do any work again.
 */
package com.taltarel.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.taltarel.kdsearch.BaseApplication;

import java.util.ArrayList;

public class DBManager {
	
	/**
	 * Created once in the constructor and reused by resume() to reopen the same database file.
	 */
	private DBHelper helper;
	/**
	 * Shared connection used by every call; resume() replaces it and close() closes it.
	 */
	private SQLiteDatabase db;
	/**
	 * Builds the helper for the file named by BaseApplication.SQLiteName at schema version 1 and
	 * opens it for writing, which runs DBHelper.onCreate when the file does not yet exist. An
	 * SQLiteException is printed and not rethrown, which leaves db unassigned.
	 */
	public DBManager(Context context) {
		try {
			helper = new DBHelper(context, BaseApplication.SQLiteName, 1);
			db = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 每次db被关闭时，都需要重新获得一个SQLiteDatabase对象
	 */
	public void resume() {
		try {
			// getWritableDatabase returns an open connection even after close(), so the isOpen
			// checks in the other methods pass again.
			db = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts one history row from the nine Tracker fields; data._id is ignored because SQLite
	 * assigns it. bindString rejects null, and a null ischeck or status throws when it is unboxed
	 * for bindLong, so every field must be set first.
	 */
	public void addTracker(Tracker data) throws Throwable {
		if(db.isOpen()) {
			// The leading null fills the AUTOINCREMENT _id column, so the nine placeholders must
			// follow the column order from DBHelper.onCreate.
			String sql = "INSERT INTO track_history VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			SQLiteStatement sqlListStatment = db.compileStatement(sql);
			// The insert is committed only if setTransactionSuccessful is reached. If a bind or
			// the insert throws, endTransaction in the finally block rolls it back, and the
			// statement is closed either way.
			db.beginTransaction();
			try {
				sqlListStatment.bindString(1, data.expcode);
				sqlListStatment.bindString(2, data.expname);
				sqlListStatment.bindString(3, data.trackno);
				sqlListStatment.bindString(4, data.tracking);
				sqlListStatment.bindString(5, data.trackinfo);
				sqlListStatment.bindLong(6, data.ischeck);
				sqlListStatment.bindLong(7, data.status);
				sqlListStatment.bindString(8, data.dateline);
				sqlListStatment.bindString(9, data.remark);
				sqlListStatment.executeInsert();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				sqlListStatment.close();
			}
		}
	}
	
	/**
	 * Reads the history row whose _id matches. On a miss or a closed db it returns a fresh Tracker
	 * with every field null, so callers can test _id for null to detect a miss.
	 */
	public Tracker findTracker(int _id) throws Throwable {
		Tracker data = new Tracker();
		if(db.isOpen()) {
			// A null projection selects every column, so each getColumnIndex below finds its
			// column.
			Cursor c = db.query("track_history", null, "_id = ?", new String[] { String.valueOf(_id) }, null, null, null);
			int num = c.getCount();
			// A new cursor starts before the first row, so moveToFirst is needed before reading;
			// only that first row is used.
			if(num > 0) {
				c.moveToFirst();
				data._id = c.getInt(c.getColumnIndex("_id"));
				data.expcode = c.getString(c.getColumnIndex("expcode"));
				data.expname = c.getString(c.getColumnIndex("expname"));
				data.trackno = c.getString(c.getColumnIndex("trackno"));
				data.tracking = c.getString(c.getColumnIndex("tracking"));
				data.trackinfo = c.getString(c.getColumnIndex("trackinfo"));
				data.ischeck = c.getInt(c.getColumnIndex("ischeck"));
				data.status = c.getInt(c.getColumnIndex("status"));
				data.dateline = c.getString(c.getColumnIndex("dateline"));
				data.remark = c.getString(c.getColumnIndex("remark"));
			}
			c.close();
		}
		return data;
	}
	
	/**
	 * Looks up a history row by the pair expcode and trackno. If several rows share the pair, only
	 * the first one the cursor yields is returned, and no ordering is requested. A miss returns a
	 * Tracker whose fields are all null.
	 */
	public Tracker findTracker(String expcode, String trackno) throws Throwable {
		Tracker data = new Tracker();
		if(db.isOpen()) {
			Cursor c = db.query("track_history", null, "expcode = ? AND trackno = ?", new String[]{ expcode, trackno }, null, null, null);
			int num = c.getCount();
			if(num > 0) {
				c.moveToFirst();
				data._id = c.getInt(c.getColumnIndex("_id"));
				data.expcode = c.getString(c.getColumnIndex("expcode"));
				data.expname = c.getString(c.getColumnIndex("expname"));
				data.trackno = c.getString(c.getColumnIndex("trackno"));
				data.tracking = c.getString(c.getColumnIndex("tracking"));
				data.trackinfo = c.getString(c.getColumnIndex("trackinfo"));
				data.ischeck = c.getInt(c.getColumnIndex("ischeck"));
				data.status = c.getInt(c.getColumnIndex("status"));
				data.dateline = c.getString(c.getColumnIndex("dateline"));
				data.remark = c.getString(c.getColumnIndex("remark"));
			}
			c.close();
		}
		return data;
	}
	
	/**
	 * Updates the history row whose _id equals data._id and writes only the fields that are not
	 * null. A column therefore cannot be set to NULL here, and fields left out keep their stored
	 * values. For example, a Tracker with _id 5 and only status 2 changes just the status of row
	 * 5. A null _id becomes the string "null" and matches no row.
	 */
	public void updateTracker(Tracker data) throws Throwable {
		if(db.isOpen()) {
			ContentValues cv = new ContentValues();
			if(data.expcode != null) {
				cv.put("expcode", data.expcode);
			}
			if(data.expname != null) {
				cv.put("expname", data.expname);
			}
			if(data.trackno != null) {
				cv.put("trackno", data.trackno);
			}
			if(data.tracking != null) {
				cv.put("tracking", data.tracking);
			}
			if(data.trackinfo != null) {
				cv.put("trackinfo", data.trackinfo);
			}
			if(data.ischeck != null) {
				cv.put("ischeck", data.ischeck);
			}
			if(data.status != null) {
				cv.put("status", data.status);
			}
			if(data.dateline != null) {
				cv.put("dateline", data.dateline);
			}
			if(data.remark != null) {
				cv.put("remark", data.remark);
			}
			// SQLiteDatabase.update rejects empty ContentValues, so at least one field besides _id
			// must be non-null.
			db.update("track_history", cv, "_id = ?", new String[]{ String.valueOf(data._id) });
		}
	}
	
	/**
	 * Deletes the history row with this _id; an unknown _id deletes nothing and raises no error.
	 */
	public void deleteTracker(int _id) throws Throwable {
		if(db.isOpen()) {
			db.delete("track_history", "_id = ?", new String[]{ String.valueOf(_id) });
		}
	}
	
	/**
	 * Returns every history row, highest _id first, in a new list; the list is empty when the
	 * table is empty or db is closed.
	 */
	public ArrayList<Tracker> queryTracker() throws Throwable {
		ArrayList<Tracker> datas = new ArrayList<Tracker>();
		if(db.isOpen()) {
			Cursor c = queryCursor("track_history", "_id DESC");
			// moveToNext starts from before the first row, so the loop visits each row once and
			// never runs for an empty cursor.
			while(c.moveToNext()) {
				Tracker data = new Tracker();
				data._id = c.getInt(c.getColumnIndex("_id"));
				data.expcode = c.getString(c.getColumnIndex("expcode"));
				data.expname = c.getString(c.getColumnIndex("expname"));
				data.trackno = c.getString(c.getColumnIndex("trackno"));
				data.tracking = c.getString(c.getColumnIndex("tracking"));
				data.ischeck = c.getInt(c.getColumnIndex("ischeck"));
				data.status = c.getInt(c.getColumnIndex("status"));
				data.dateline = c.getString(c.getColumnIndex("dateline"));
				data.remark = c.getString(c.getColumnIndex("remark"));
				datas.add(data);
			}
			c.close();
		}
		return datas;
	}
	
	/**
	 * Builds "SELECT * FROM " + table + " ORDER BY " + orderBy by concatenation; for example,
	 * ("track_city", "_id ASC") yields SELECT * FROM track_city ORDER BY _id ASC. It skips the
	 * isOpen check, and the caller owns the returned cursor and must close it.
	 */
	public Cursor queryCursor(String table, String orderBy) throws Throwable {
		return db.rawQuery("SELECT * FROM " + table + " ORDER BY " + orderBy, null);
	}
	
	/**
	 * Inserts one express row from the seven Corp fields in column order. As in addTracker,
	 * bindString rejects null strings, a null expid or version throws when unboxed, and a throw
	 * before setTransactionSuccessful rolls the insert back.
	 */
	public void addCorp(Corp data) throws Throwable {
		if(db.isOpen()) {
			String sql = "INSERT INTO track_express VALUES(null, ?, ?, ?, ?, ?, ?, ?)";
			SQLiteStatement sqlListStatment = db.compileStatement(sql);
			db.beginTransaction();
			try {
				sqlListStatment.bindLong(1, data.expid);
				sqlListStatment.bindString(2, data.charfix);
				sqlListStatment.bindString(3, data.code);
				sqlListStatment.bindString(4, data.spellname);
				sqlListStatment.bindString(5, data.textname);
				sqlListStatment.bindString(6, data.servtel);
				sqlListStatment.bindLong(7, data.version);
				sqlListStatment.executeInsert();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				sqlListStatment.close();
			}
		}
	}
	
	/**
	 * Finds the express row by expid, not by _id. A null expid becomes "null" and finds nothing,
	 * and a miss returns a Corp with all fields null.
	 */
	public Corp findCorp(Integer expid) throws Throwable {
		Corp data = new Corp();
		if(db.isOpen()) {
			Cursor c = db.query("track_express", null, "expid = ?", new String[] { String.valueOf(expid) }, null, null, null);
			int num = c.getCount();
			if(num > 0) {
				c.moveToFirst();
				data._id = c.getInt(c.getColumnIndex("_id"));
				data.expid = c.getInt(c.getColumnIndex("expid"));
				data.charfix = c.getString(c.getColumnIndex("charfix"));
				data.code = c.getString(c.getColumnIndex("code"));
				data.spellname = c.getString(c.getColumnIndex("spellname"));
				data.textname = c.getString(c.getColumnIndex("textname"));
				data.servtel = c.getString(c.getColumnIndex("servtel"));
				data.version = c.getInt(c.getColumnIndex("version"));
			}
			c.close();
		}
		return data;
	}
	
	/**
	 * Same pattern as updateTracker: non-null fields are written to the express row whose _id
	 * equals data._id, so expid itself can be changed here.
	 */
	public void updateCorp(Corp data) throws Throwable {
		if(db.isOpen()) {
			ContentValues cv = new ContentValues();
			if(data.expid != null) {
				cv.put("expid", data.expid);
			}
			if(data.charfix != null) {
				cv.put("charfix", data.charfix);
			}
			if(data.code != null) {
				cv.put("code", data.code);
			}
			if(data.spellname != null) {
				cv.put("spellname", data.spellname);
			}
			if(data.textname != null) {
				cv.put("textname", data.textname);
			}
			if(data.servtel != null) {
				cv.put("servtel", data.servtel);
			}
			if(data.version != null) {
				cv.put("version", data.version);
			}
			db.update("track_express", cv, "_id = ?", new String[]{ String.valueOf(data._id) });
		}
	}
	
	/**
	 * Deletes by _id, not expid, so a caller holding only an expid needs findCorp first to get the
	 * row's _id.
	 */
	public void deleteCorp(int _id) throws Throwable {
		if(db.isOpen()) {
			db.delete("track_express", "_id = ?", new String[]{ String.valueOf(_id) });
		}
	}
	
	/**
	 * Lists all express rows in ascending _id order, which with AUTOINCREMENT is insertion order.
	 */
	public ArrayList<Corp> queryCorp() throws Throwable {
		ArrayList<Corp> datas = new ArrayList<Corp>();
		if(db.isOpen()) {
			Cursor c = queryCursor("track_express", "_id ASC");
			while(c.moveToNext()) {
				Corp data = new Corp();
				data._id = c.getInt(c.getColumnIndex("_id"));
				data.expid = c.getInt(c.getColumnIndex("expid"));
				data.charfix = c.getString(c.getColumnIndex("charfix"));
				data.code = c.getString(c.getColumnIndex("code"));
				data.spellname = c.getString(c.getColumnIndex("spellname"));
				data.textname = c.getString(c.getColumnIndex("textname"));
				data.servtel = c.getString(c.getColumnIndex("servtel"));
				datas.add(data);
			}
			c.close();
		}
		return datas;
	}
	
	/**
	 * Counts express rows by running the full ordered query and reading getCount. It returns 0
	 * when db is closed, and an error is printed and also yields 0, so a zero does not prove the
	 * table is empty.
	 */
	public Integer countCorp() {
		Integer count = 0;
		if(db.isOpen()) {
			try {
				Cursor c = queryCursor("track_express", "_id ASC");
				count = c.getCount();
				c.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return count;
	}
	
	/**
	 * Inserts one city row. cid, upid and level are unboxed for bindLong and so must be non-null,
	 * and name must be non-null for bindString.
	 */
	public void addCity(City data) throws Throwable {
		if(db.isOpen()) {
			String sql = "INSERT INTO track_city VALUES(null, ?, ?, ?, ?)";
			SQLiteStatement sqlListStatment = db.compileStatement(sql);
			db.beginTransaction();
			try {
				sqlListStatment.bindLong(1, data.cid);
				sqlListStatment.bindString(2, data.name);
				sqlListStatment.bindLong(3, data.upid);
				sqlListStatment.bindLong(4, data.level);
				sqlListStatment.executeInsert();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				sqlListStatment.close();
			}
		}
	}
	
	/**
	 * Looks up a city by cid, not _id; a miss or a closed db returns a City with all fields null.
	 */
	public City findCity(Integer cid) throws Throwable {
		City data = new City();
		if(db.isOpen()) {
			Cursor c = db.query("track_city", null, "cid = ?", new String[] { String.valueOf(cid) }, null, null, null);
			int num = c.getCount();
			if(num > 0) {
				c.moveToFirst();
				data._id = c.getInt(c.getColumnIndex("_id"));
				data.cid = c.getInt(c.getColumnIndex("cid"));
				data.name = c.getString(c.getColumnIndex("name"));
				data.upid = c.getInt(c.getColumnIndex("upid"));
				data.level = c.getInt(c.getColumnIndex("level"));
			}
			c.close();
		}
		return data;
	}
	
	/**
	 * Lists all city rows in ascending _id order, filling all five columns of each City.
	 */
	public ArrayList<City> queryCity() throws Throwable {
		ArrayList<City> datas = new ArrayList<City>();
		if(db.isOpen()) {
			Cursor c = queryCursor("track_city", "_id ASC");
			while(c.moveToNext()) {
				City data = new City();
				data._id = c.getInt(c.getColumnIndex("_id"));
				data.cid = c.getInt(c.getColumnIndex("cid"));
				data.name = c.getString(c.getColumnIndex("name"));
				data.upid = c.getInt(c.getColumnIndex("upid"));
				data.level = c.getInt(c.getColumnIndex("level"));
				datas.add(data);
			}
			c.close();
		}
		return datas;
	}
	
	/**
	 * Same counting approach as countCorp, on track_city, with the same 0 for a closed db or an
	 * error.
	 */
	public Integer countCity() {
		Integer count = 0;
		if(db.isOpen()) {
			try {
				Cursor c = queryCursor("track_city", "_id ASC");
				count = c.getCount();
				c.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return count;
	}
	
	/**
	 * Closes the shared connection if it is open. Later guarded calls return empty results until
	 * resume() reopens it.
	 */
	public void close() {
		if(db.isOpen()) {
			db.close();
		}
	}
}
