/*
 * In-memory order record mapped onto the SQLite table TORDER, whose schema CreateTable defines.
 * clearValues resets every field to defaults, and the constructor calls it. UpdateVisit writes the
 * persisted columns in one transaction with replace, stores the resulting row id back into _id and
 * gives the order a UUID on its first save. pax and oldSumamnt are held in memory only and are not
 * written.
 */
package rp.HotelRest;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.UUID;

public class Order 
{

	public static String TABLE_NAME = "TORDER";
	public static String CreateTable = "CREATE TABLE " + TABLE_NAME + " (" +
		"_id INTEGER PRIMARY KEY, " +
		"TRNDATE TEXT NOT NULL , " +
		"TRAPEZI INTEGER NOT NULL, " +
		"POSTO INTEGER, " +
		"CANCELED INTEGER, " +
		"SEND INTEGER, " +
		"CCCHRORDER INTEGER, " +
		"ORDERPRINTED INTEGER, " +
		"RECEIPTPRINTED INTEGER, " +
		"PAYMENTCOLLECTED INTEGER, " +
		"SUMAMNT REAL, " +
		"TOTQTY REAL, " +
		"ISREORDER INTEGER, " +
		"PARENTORDER INTEGER, " +
		"UUID TEXT " +
		");";
		
	/**
	 * Column names used when reading orders that are to be sent.
	 */
	public static String[] SELECT_TO_SEND = { "_id", "TRNDATE", "TRAPEZI", "POSTO", "ISREORDER", "PARENTORDER", "CCCHRORDER", "UUID"};
	public static final String UUID_COLNAME = "UUID";
	
	public int _id;
	public Date trndate;
	public int trapezi;
	public int posto;
	public boolean canceled;
	public boolean send;
	public int ccchrorder;
	public boolean orderPrinted;
	public boolean receiptPrinted;
	public boolean paymentCollected;
	public double sumamnt;
	public int totqty;
	public boolean isReOrder;
	public int parentOrder;
	public int pax;
	public double oldSumamnt;
	public String uuid;
	/**
	 * One ContentValues is created once and reused by each UpdateVisit call.
	 */
	private	ContentValues values;

	public Order()
	{
		clearValues();
	}
	
	public void clearValues()
	{
		_id = 0;
		// A cleared order takes the current time as its transaction date.
		trndate = new Date();
		trapezi = 0;
		posto = 0;
		canceled = false;
		send = false;
		ccchrorder = 0;
		orderPrinted = false;
		receiptPrinted = false;
		paymentCollected = false;
		sumamnt = 0.0;
		totqty = 0;
		isReOrder = false;
		parentOrder = 0;
		pax = 0;
		oldSumamnt = 0.0;
		// Repeated clearValues calls keep the existing ContentValues rather than allocating a new
		// one.
		if(values == null)
			values = new ContentValues();
		uuid = "";
	}

	public boolean UpdateVisit(SQLiteDatabase db) 
	{
		db.beginTransaction();
		try
		{
			values.clear();
			// A zero _id is written as null so SQLite assigns a new rowid; a nonzero _id makes
			// replace overwrite the row with that key.
			values.put("_id", _id == 0 ? null : _id);
			values.put("TRNDATE", Globals.dateFormat.format(trndate));
			values.put("TRAPEZI", trapezi);
			values.put("POSTO", posto);
			values.put("CANCELED", canceled);
			values.put("SEND", send);
			values.put("CCCHRORDER", ccchrorder);
			values.put("ORDERPRINTED", orderPrinted);
			values.put("RECEIPTPRINTED", receiptPrinted);
			values.put("PAYMENTCOLLECTED", paymentCollected);			
			values.put("SUMAMNT", sumamnt);
			values.put("TOTQTY", totqty);
			values.put("ISREORDER", isReOrder);
			values.put("PARENTORDER", parentOrder);
			// The UUID is made only while empty, so later saves keep the same value until
			// clearValues blanks it.
			if(uuid.equals(""))
				uuid = UUID.randomUUID().toString();
			values.put("UUID", uuid);
			// replace returns the row id, or -1 on failure; a new order might get 7, while -1
			// makes the method return false.
			_id = (int) db.replace(TABLE_NAME, null, values);
			db.setTransactionSuccessful();
		}
		catch(Exception ex)
		{
			// The transaction is never marked successful on this path, so endTransaction in
			// finally rolls it back.
			return(false);
		}
		finally
		{
			db.endTransaction();
		}
		// True only for a positive row id, so a failed replace returning -1 gives false.
		return(_id > 0);
	}

}
