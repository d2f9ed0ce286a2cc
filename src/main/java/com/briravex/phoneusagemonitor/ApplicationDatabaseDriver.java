/*
 * Stores time-stamped events in one SQLite table with a type, begin and end times, three text
 * slots and six integer slots. A driver must be opened before Events or the transaction methods
 * are used, since they all go through iDatabase, which is null until open succeeds and again after
 * close. open, close and each Events call lock iSynchronizationObject, so they never interleave,
 * while the transaction methods take no lock. Events builds parameterised WHERE clauses and hands
 * them to the private Database, which fixes the table name for the EnhancedDatabase calls.
 */
package com.briravex.phoneusagemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

public class ApplicationDatabaseDriver {
	private static final String DATABASE_NAME = "application";
	private static final int DATABASE_VERSION = 1;
	public static final int ROW_ID_ERROR = -1;
	
	public static final String _ID = "_id";
	/**
	 * Each _ORDER constant is the position of its column in the CREATE TABLE statement in
	 * onCreatingDatabase.
	 */
	public static final int _ID_ORDER = 0;
	public static final String TYPE = "type";
	public static final int TYPE_ORDER = 1;
	public static final String BEGIN_TIME = "beginTime";
	public static final int BEGIN_TIME_ORDER = 2;
	public static final String END_TIME = "endTime";
	public static final int END_TIME_ORDER = 3;
	public static final String STRING1 = "string1";
	public static final int STRING1_ORDER = 4;
	public static final String STRING2 = "string2";
	public static final int STRING2_ORDER = 5;
	public static final String STRING3 = "string3";
	public static final int STRING3_ORDER = 6;
	public static final String NUMBER1 = "number1";
	public static final int NUMBER1_ORDER = 7;
	public static final String NUMBER2 = "number2";
	public static final int NUMBER2_ORDER = 8;
	public static final String NUMBER3 = "number3";
	public static final int NUMBER3_ORDER = 9;
	public static final String NUMBER4 = "number4";
	public static final int NUMBER4_ORDER = 10;
	public static final String NUMBER5 = "number5";
	public static final int NUMBER5_ORDER = 11;
	public static final String NUMBER6 = "number6";
	public static final int NUMBER6_ORDER = 12;
	
	/**
	 * Positional slot names: entry i of a strings or numbers array goes to column i here, so the
	 * arrays' lengths cap how many values a call may pass.
	 */
	private static final String[] STRINGS_NAMES = new String[] { STRING1, STRING2, STRING3 };
	private static final String[] NUMBERS_NAMES = new String[] { NUMBER1, NUMBER2, NUMBER3,
			NUMBER4, NUMBER5, NUMBER6 };
	
	public final Events Events;
	
	private final Object iSynchronizationObject = new Object();
	private Database iDatabase = null;
	private final Context iContext;
	
	public ApplicationDatabaseDriver(Context context) {
		iContext = context;
		Events = new Events();
	}
	
	private Context getContext() {
		return iContext;
	}
	
	/**
	 * A second call does not reopen. It only reports whether the existing Database is opened in
	 * the requested mode. If construction throws or database.open() fails, the exception is
	 * logged, iDatabase stays null and the result is false.
	 */
	public boolean open(boolean writable) {
		synchronized (iSynchronizationObject) {
			if (iDatabase == null) {
				try {
					Database database = new Database(getContext(),writable);
					if (database.open()) {
						iDatabase = database;
						return(true);
					}
				} catch (Exception e) {
					LogUtilities.show(this,e);
				}
			}
			return(iDatabase != null && iDatabase.isOpened(writable));
		}
	}
	
	public synchronized void close() throws Exception {
		synchronized (iSynchronizationObject) {
			if (iDatabase != null) {
				try {
					iDatabase.close();
				} catch (Exception e) {
					LogUtilities.show(this,e);
				} finally {
					// Clearing the reference in finally means that a later open builds a fresh
					// Database even if closing threw.
					iDatabase = null;
				}
			}
		}
	}
	
	public void beginTransaction() throws Exception {
		iDatabase.beginTransaction();
	}
	
	public void commitTransaction() throws Exception {
		iDatabase.commitTransaction();
	}
	
	public void rollbackTransaction() throws Exception {
		iDatabase.rollbackTransaction();
	}

	public class Events {
		/**
		 * Unset slots take the schema defaults. For example, strings {"a","b"} and numbers {5}
		 * store string1 "a", string2 "b", string3 null, number1 5 and number2 to number6 -1.
		 * Oversized arrays throw before anything is written, and the result is false only when the
		 * insert returns ROW_ID_ERROR.
		 */
		public boolean add(int type,long timeBegin,long timeEnd,String[] strings,long[] numbers) throws Exception {
			synchronized (iSynchronizationObject) {
				ContentValues values = new ContentValues();
				values.put(TYPE, type);
				values.put(BEGIN_TIME, timeBegin);
				values.put(END_TIME, timeEnd);
				if (strings != null) {
					if (strings.length > STRINGS_NAMES.length) throw new Exception("Strings length greater than available size");
					int pos = 0;
					for (String string : strings) values.put(STRINGS_NAMES[pos++], string);
				}
				if (numbers != null) {
					if (numbers.length > NUMBERS_NAMES.length) throw new Exception("Numbers length greater than available size");
					int pos = 0;
					for (long number : numbers) values.put(NUMBERS_NAMES[pos++], number);
				}
				return(iDatabase.addEvent(values) != ROW_ID_ERROR);
			}
		}
		
		/**
		 * Records an instant event whose begin and end times are equal.
		 */
		public boolean add(int type,long time,String[] strings,long[] numbers) throws Exception {
			return(add(type,time,time,strings,numbers));
		}
		
		public int delete(long id) throws Exception {
			synchronized (iSynchronizationObject) {
				String query = String.format("%s=?",_ID);
				String[] params = new String[] { Long.toString(id) };
				return(iDatabase.deleteEvents(query,params));
			}
		}

		/**
		 * Type always takes part in the match. A time of zero or less and a null string entry each
		 * act as a wildcard. The position still advances past a null, so strings {null,"x"}
		 * matches rows with type and string2 equal to "x", whatever string1 holds.
		 */
		public int delete(int type,long timeBegin,long timeEnd,String[] strings) throws Exception {
			synchronized (iSynchronizationObject) {
				List<String> queries = new ArrayList<String>();
				List<String> params = new ArrayList<String>();
				queries.add(String.format("%s=?",TYPE));
				params.add(Integer.toString(type));
				if (timeBegin > 0) {
					queries.add(String.format("%s=?",BEGIN_TIME));
					params.add(Long.toString(timeBegin));
				}
				if (timeEnd > 0) {
					queries.add(String.format("%s=?", END_TIME));
					params.add(Long.toString(timeEnd));
				}
				if (strings != null) {
					if (strings.length > STRINGS_NAMES.length) throw new Exception("Strings length greater than available size");
					int pos = 0;
					for (String string : strings) {
						if (string != null) {
							queries.add(String.format("%s=?", STRINGS_NAMES[pos]));
							params.add(string);
						}
						pos++;
					}
				}
				// The collected conditions are joined with AND, and their order matches params,
				// which bind to the ? placeholders in sequence.
				return(iDatabase.deleteEvents(StringUtilities.join(queries, " AND ", " AND "),params.toArray(new String[params.size()])));
			}
		}
		
		/**
		 * Removes only events whose end time lies strictly between the bounds, so an event ending
		 * exactly at timeBegin or timeEnd survives.
		 */
		public int delete(long timeBegin,long timeEnd) throws Exception {
			synchronized (iSynchronizationObject) {
				String query = String.format("%s>? AND %s<?",END_TIME,END_TIME);
				String[] params = new String[] { Long.toString(timeBegin),Long.toString(timeEnd) };
				return(iDatabase.deleteEvents(query,params));
			}
		}
		
		/**
		 * Selects events that overlap the open interval: each must end after timeBegin and begin
		 * before timeEnd. With bounds 100 and 200, an event from 50 to 150 matches, but one from
		 * 200 to 300 does not.
		 */
		public Cursor get(long timeBegin,long timeEnd,String orderBy) throws Exception {
			synchronized (iSynchronizationObject) {
				String query = String.format("%s>? AND %s<?",END_TIME,BEGIN_TIME);
				String[] params = new String[] { Long.toString(timeBegin),Long.toString(timeEnd) };
				return(iDatabase.getEvents(query,params,orderBy));
			}
		}
		
		/**
		 * Uses the same overlap condition as get, so the count equals the number of rows get would
		 * return for the same bounds.
		 */
		public int count(long timeBegin,long timeEnd) throws Exception {
			synchronized (iSynchronizationObject) {
				String query = String.format("%s>? AND %s<?",END_TIME,BEGIN_TIME);
				String[] params = new String[] { Long.toString(timeBegin),Long.toString(timeEnd) };
				return(iDatabase.countEvents(query,params));
			}
		}
	}

	private class Database extends EnhancedDatabase {

		Database(Context context,boolean writable) {
			super(context,DATABASE_NAME,DATABASE_VERSION,writable);
		}

		@Override
		protected void onCreatingDatabase(SQLiteDatabase database) {
			LogUtilities.show(this,"Creating database tables");
			// Every number column defaults to ROW_ID_ERROR (-1), which lets a stored -1 mark a
			// slot that add never filled, while the string columns default to null.
			database.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT,"
					+ " %s INTEGER DEFAULT %d, %s INTEGER DEFAULT %d, %s INTEGER DEFAULT %d,"
					+ " %s INTEGER DEFAULT %d, %s INTEGER DEFAULT %d, %s INTEGER DEFAULT %d)",
					EVENTS_TABLE_NAME,_ID,TYPE,BEGIN_TIME,END_TIME,STRING1,STRING2,STRING3,
					NUMBER1,ROW_ID_ERROR,NUMBER2,ROW_ID_ERROR,NUMBER3,ROW_ID_ERROR,
					NUMBER4,ROW_ID_ERROR,NUMBER5,ROW_ID_ERROR,NUMBER6,ROW_ID_ERROR));
			LogUtilities.show(this,"Database tables created");
		}

		@Override
		protected void onUpgradingDatabase(SQLiteDatabase database,int oldVersion,int newVersion) {}

		@Override
		protected void onDowngradingDatabase(SQLiteDatabase database,int oldVersion,int newVersion) {}
		
		private static final String EVENTS_TABLE_NAME = "events";
		
		public long addEvent(ContentValues values) throws Exception {
			return(add(EVENTS_TABLE_NAME,values));
		}
		
		public void clearEvents() throws Exception {
			// Calls the base delete with only the table name and no condition.
			delete(EVENTS_TABLE_NAME);
		}

		public int deleteEvents(String query,String[] params) throws Exception {
			return(delete(EVENTS_TABLE_NAME,query,params));
		}
		
		public Cursor getEvents(String query,String[] params,String orderBy) throws Exception {
			return(get(EVENTS_TABLE_NAME,query,params,orderBy));
		}
		
		public int countEvents(String query,String[] params) throws Exception {
			return(count(EVENTS_TABLE_NAME,query,params));
		}
		
	}
}
