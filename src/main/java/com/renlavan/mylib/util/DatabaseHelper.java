package com.renlavan.mylib.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renlavan.mylib.base.Constants;

/**
 * Schema used by SQLiteDBManager: the search history table queryrecord, whose column order matters
 * because rows are inserted positionally, and the three book cache tables (bookRecNo spelt as
 * SQLiteDBManager.query reads it: cursor column lookup is case-sensitive).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	private static final String[] BOOK_TABLES = { Constants.SQLITE_QUERYTABLE,
			Constants.SQLITE_RECOMMENDTABLE, Constants.SQLITE_INTERESTTABLE };

	public DatabaseHelper(Context context, String dbName) {
		super(context, dbName, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE queryrecord (queryno INTEGER PRIMARY KEY, keyword TEXT, "
				+ "field TEXT, queryresult INTEGER, querytime TEXT)");
		for (String t : BOOK_TABLES) {
			db.execSQL("CREATE TABLE " + t + " (bookRecNo INTEGER, author TEXT, pubdate TEXT, "
					+ "publisher TEXT, bookjpgs TEXT, bookjpgb TEXT, summary TEXT, isbn TEXT, "
					+ "libcode TEXT, booksize TEXT, edition TEXT, page TEXT, subject TEXT, issn TEXT)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS queryrecord");
		for (String t : BOOK_TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + t);
		}
		onCreate(db);
	}
}
