/*
 * Schema hooks that a table adapter implements: create for a new database, update for a version
 * change, and destroy to drop the table.
 */
package com.dallario.tpan.db.adapter;

import android.database.sqlite.SQLiteDatabase;

public interface IDBAdapter {
	public void create(SQLiteDatabase db);
	public void destroy(SQLiteDatabase db);
	public void update(SQLiteDatabase db, int oldVersion, int newVersion);
}
