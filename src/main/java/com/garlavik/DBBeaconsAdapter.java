/*
 * Stores beacon rows in a single SQLite table through the SQLiteOpenHelper made in the
 * constructor. open must run before any query or write, because those use the db field that open
 * sets; close closes the helper's database. addBeacon inserts a row under the given id, and
 * updateBeacon rewrites the other columns of an existing row. disableAllBeacons clears the enabled
 * flag of every row at once.
 */
package com.garlavik;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacons the app json lists, kept by the server's id in the "_id" column.
 */
public class DBBeaconsAdapter {
    private static final String DATABASE_NAME = "beacons.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "beacons";

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public DBBeaconsAdapter(Context context) {
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the database file is first created. Because _id is declared
                // INTEGER PRIMARY KEY, the server's id becomes the rowid, so inserting the same id
                // a second time fails.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, "
                        + "longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public DBBeaconsAdapter open() {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public Cursor getAllBeacons() {
        // Returns all columns of all rows ordered by id; the caller must close the cursor.
        return db.query(TABLE, null, null, null, null, null, "_id");
    }

    public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                          String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
        values.put("_id", id);
        // Returns the new row id, or -1 when the insert fails, for example when the id is already
        // present.
        return db.insert(TABLE, null, values);
    }

    public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                            String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
        // Returns the number of rows changed; when no row has that id it returns 0 and inserts
        // nothing.
        return db.update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    public int disableAllBeacons() {
        ContentValues values = new ContentValues();
        // ContentValues stores the boolean as 0 in the INTEGER column, which the test reads back
        // as 0.
        values.put("enabled", false);
        return db.update(TABLE, values, null, null);
    }

    /**
     * Shared by add and update so that both write the same ten columns; _id is left to the caller.
     */
    private static ContentValues values(boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                                        String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        values.put("uuid", uuid);
        values.put("major", major);
        values.put("minor", minor);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("message", message);
        values.put("redirect_url", redirectUrl);
        values.put("distance", distance);
        values.put("timeout", timeout);
        return values;
    }
}
