/*
 * Wraps an SQLite database opened through a private SQLiteOpenHelper. The helper forwards its
 * create, upgrade and downgrade callbacks to the subclass. open must run before any other call,
 * because the query, insert, delete and transaction methods all go through the database handle
 * that open stores. The protected helpers pass table names, where clauses and arguments straight
 * to SQLiteDatabase.
 */
package com.briravex.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class EnhancedDatabase {
	/**
	 * Shared by all instances and set only by initialize, which keeps the application context
	 * rather than the caller's context.
	 */
	private static Context iApplicationContext = null;

	private final Context iContext;
	private final String iName;
	private final int iVersion;
	private final boolean iWritable;
	private OpenHelper iHelper = null;
	private SQLiteDatabase iDatabase = null;

	public static void initialize(Context context) {
		iApplicationContext = context.getApplicationContext();
	}

	public EnhancedDatabase(Context context, String name, int version, boolean writable) {
		iContext = context;
		iName = name;
		iVersion = version;
		iWritable = writable;
	}

	protected abstract void onCreatingDatabase(SQLiteDatabase database);

	protected abstract void onUpgradingDatabase(SQLiteDatabase database, int oldVersion, int newVersion);

	protected abstract void onDowngradingDatabase(SQLiteDatabase database, int oldVersion, int newVersion);

	/**
	 * Each call builds a new helper. Getting the database runs onCreatingDatabase on a new file,
	 * or the upgrade or downgrade callback when the stored version differs from iVersion.
	 */
	public boolean open() throws Exception {
		iHelper = new OpenHelper();
		iDatabase = iWritable ? iHelper.getWritableDatabase() : iHelper.getReadableDatabase();
		return iDatabase.isOpen();
	}

	/**
	 * A writable request is satisfied only by a database that is not read-only.
	 */
	public boolean isOpened(boolean writable) {
		return (iDatabase != null) && iDatabase.isOpen() && ((! writable) || (! iDatabase.isReadOnly()));
	}

	/**
	 * Closing the helper closes its database. Clearing the handle then makes isOpened report
	 * false.
	 */
	public void close() throws Exception {
		iHelper.close();
		iDatabase = null;
	}

	public void beginTransaction() throws Exception {
		iDatabase.beginTransaction();
	}

	/**
	 * Marks the transaction successful before ending it, so its changes are kept. It must follow
	 * beginTransaction on the same thread.
	 */
	public void commitTransaction() throws Exception {
		iDatabase.setTransactionSuccessful();
		iDatabase.endTransaction();
	}

	/**
	 * Ending without setTransactionSuccessful discards the changes.
	 */
	public void rollbackTransaction() throws Exception {
		iDatabase.endTransaction();
	}

	/**
	 * Returns the new row id, or -1 when the insert fails.
	 */
	protected long add(String table, ContentValues values) throws Exception {
		return iDatabase.insert(table, null, values);
	}

	/**
	 * A null where clause removes every row of the table.
	 */
	protected void delete(String table) throws Exception {
		iDatabase.delete(table, null, null);
	}

	/**
	 * Returns how many rows were deleted.
	 */
	protected int delete(String table, String where, String[] args) throws Exception {
		return iDatabase.delete(table, where, args);
	}

	/**
	 * All columns, in table column order, so callers can read them by position.
	 */
	protected Cursor get(String table, String where, String[] args, String orderBy) throws Exception {
		return iDatabase.query(table, null, where, args, null, null, orderBy);
	}

	/**
	 * The long row count from DatabaseUtils is narrowed to int.
	 */
	protected int count(String table, String where, String[] args) throws Exception {
		return (int) DatabaseUtils.queryNumEntries(iDatabase, table, where, args);
	}

	/**
	 * Uses the default cursor factory (null). It takes its name and version from the enclosing
	 * instance.
	 */
	private class OpenHelper extends SQLiteOpenHelper {
		OpenHelper() {
			super(iContext, iName, null, iVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			onCreatingDatabase(database);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			onUpgradingDatabase(database, oldVersion, newVersion);
		}

		@Override
		public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			onDowngradingDatabase(database, oldVersion, newVersion);
		}
	}
}
