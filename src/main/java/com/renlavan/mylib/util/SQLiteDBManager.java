/*
 * Wraps one writable SQLite database used to cache books and keep a search history. The
 * constructor opens the database through DatabaseHelper, and each method then uses that handle
 * until closeDB, so closeDB must come last. Book rows are written by table name through add and
 * read back through query. The queryrecord table holds keyword searches, written by
 * saveQueryString and read by retrieveQueryString.
 */
package com.renlavan.mylib.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renlavan.mylib.data.Book;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SQLiteDBManager {
	  private DatabaseHelper helper;
	 
	  private SQLiteDatabase db;
	 
	  public SQLiteDBManager(Context context,String dbname) {
	    helper = new DatabaseHelper(context,dbname);
	 
	    db = helper.getWritableDatabase();
	  }
	
	  public void add(List<Book> books,String tablename) {
	    String format="INSERT INTO %s(bookrecno,author,pubdate,publisher,bookjpgs,bookjpgb,summary,isbn,libcode) " +
	    		"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
	    // The table name is formatted straight into the SQL, so it must name an existing table.
	    // The book values themselves are bound as parameters.
	    String insertSQL=String.format(format, tablename);
		// All inserts share one transaction. If any row throws, endTransaction runs without
		// setTransactionSuccessful, and every row of the batch is rolled back.
		db.beginTransaction();
	    try {
	      for (Book book : books) {
	        db.execSQL(insertSQL, new Object[] { book.getBookRecNo(), book.getAuthor(),
	            book.getPubdate(), book.getPublisher(),book.getBookjpgs(),book.getBookjpgb(),
	            book.getSummary(),book.getIsbn(),book.getLibcode()});
	      }
	      db.setTransactionSuccessful();
	    } finally {
	      db.endTransaction();
	    }
	  }
	  
	  public void updateBook(Book book) {
		    ContentValues cv = new ContentValues();
		    cv.put("author", book.getAuthor());
		    cv.put("pubdate", book.getPubdate());
		    cv.put("publisher", book.getPublisher());
		    cv.put("bookjpgs", book.getBookjpgs());
		    cv.put("bookjpgb", book.getBookjpgb());
		    cv.put("summary", book.getSummary());
		    cv.put("isbn", book.getIsbn());
		    cv.put("libcode", book.getLibcode());
		    // Always writes to the cachedbook table, matching rows by bookrecno. The record number
		    // itself is not changed.
		    db.update("cachedbook", cv, "bookrecno = ?", new String[] { String.valueOf(book.getBookRecNo()) });
		  }
	 
	  public void deleteBook(Book book,String tablename) {
		    // A null book deletes every row of the table instead of a single one.
		    if(book!= null){
		    	db.delete(tablename,"bookrecno=?", new String[] { String.valueOf(book.getBookRecNo()) });
		    } else{
		    	db.delete(tablename,null, null);
		    }
		  }
	 
	  public List<Book> query(String tablename) {
	    ArrayList<Book> persons = new ArrayList<Book>();
	    Cursor c = queryTheCursor(tablename);
	    // Each cursor row becomes one Book. Columns are looked up by name on every row.
	    while (c.moveToNext()) {
	      Book book = new Book();
	      book.setBookRecNo((long)c.getInt(c.getColumnIndex("bookRecNo")));
	      book.setAuthor(c.getString(c.getColumnIndex("author")));
	      book.setBooksize(c.getString(c.getColumnIndex("booksize")));
	      book.setPublisher(c.getString(c.getColumnIndex("publisher")));
	      book.setPubdate(c.getString(c.getColumnIndex("pubdate")));
	      book.setSummary(c.getString(c.getColumnIndex("summary")));
	      book.setEdition(c.getString(c.getColumnIndex("edition")));
	      book.setLibcode(c.getString(c.getColumnIndex("libcode")));
	      book.setPage(c.getString(c.getColumnIndex("page")));
	      book.setSubject(c.getString(c.getColumnIndex("subject")));
	      book.setIsbn(c.getString(c.getColumnIndex("isbn")));
	      book.setIssn(c.getString(c.getColumnIndex("issn")));
	      book.setBookjpgs(c.getString(c.getColumnIndex("bookjpgs")));
	      book.setBookjpgb(c.getString(c.getColumnIndex("bookjpgb")));
	      persons.add(book);
	    }
	    c.close();
	    return persons;
	  }
	 
	  public Cursor queryTheCursor(String tablename) {
	    Cursor c =db.rawQuery("SELECT * FROM "+tablename, null);
	    // The caller owns the returned cursor and must close it, as query does.
	    return c;
	  }
	  
	  public void saveQueryString(String qStr,String field,int result){
		  String format=
	    		"INSERT INTO queryrecord values((SELECT max(queryno) FROM queryrecord)+1,?,?,?,?)";
		  String insertSQL=String.format(format, qStr,field,result);
		  // Hours, minutes and seconds are not zero-padded, so 9:05:03 is written as 9:5:3.
		  SimpleDateFormat   dateformat=new   SimpleDateFormat(   "yyyy-MM-dd H:m:s"   ); 
		  String
	 currentTime=dateformat.format(new Date());
		  db.beginTransaction();
		  try {
			  db.execSQL(insertSQL, new Object[] {qStr,field,result,currentTime});
			  
			  db.setTransactionSuccessful();
		  } finally {
		      db.endTransaction();
		    }
	 }
	  
	  public void clearQueryString(){
		  db.delete("queryrecord",null, null);
	  }
	  
	  public List<QueryString> retrieveQueryString(){
		  Cursor c =db.rawQuery("SELECT * FROM QUERYRECORD", null);
		  List<QueryString> list=new ArrayList<QueryString>();
		  while(c.moveToNext()){
			  QueryString item=new QueryString();
			  item.queryRows=c.getInt(c.getColumnIndex("queryresult"));
			  item.queryString=c.getString(c.getColumnIndex("keyword"));
			  item.queryTime=c.getString(c.getColumnIndex("querytime"));
			  item.field=c.getString(c.getColumnIndex("field"));
			  list.add(item);
		  }
		  c.close();
		  // An empty history is returned as null rather than as an empty list, so callers must
		  // check for null.
		  if(list.isEmpty()) list=null;
		  return list;
	  }
	 
	  public void closeDB() {
	    // After this call, the manager's methods can no longer use the database.
	    db.close();
	  }

}
