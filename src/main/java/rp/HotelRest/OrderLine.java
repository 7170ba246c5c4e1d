/*
 * Holds one order line in memory and stores it in the ORDERLINE SQLite table. Most write methods
 * read, change, then write: ReadOrderLine loads a row by _id into the fields, or clears them when
 * the row is not found. The caller then changes a few fields, and UpdateRow writes every mapped
 * field back with a replace and keeps the resulting row id in _id. Because the fields are the
 * shared state between these calls, each call overwrites whatever line the object held before. The
 * pay and value helpers work out money amounts from the fields already in memory, not from the
 * database.
 */
package rp.HotelRest;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class OrderLine {
	public static String TABLE_NAME="ORDERLINE";
	public static String CreateTable="CREATE TABLE ORDERLINE (_id INTEGER PRIMARY KEY, TORDER INTEGER NOT NULL , PARENTORDER INTEGER, SEIRAPROETOIMASIAS INTEGER, MTRL INTEGER, MTRLNAME TEXT, QTY REAL, COMMENTS TEXT, PRICE REAL, DISCPRC REAL, DISCVAL REAL, LINEVAL REAL, CANCELED INTEGER, SEND INTEGER, ORDERPRINTED INTEGER, RECEIPTPRINTED INTEGER, PAYMENTCOLLECTED INTEGER, TRAPEZIGROUP INTEGER, CCCROOM INTEGER, ROOM TEXT, TRDR INTEGER, REMARKS2 TEXT, SXOLIA TEXT, MEALTYPE INTEGER, POSITION TEXT, PRICELIST INTEGER, PRICELISTLINE INTEGER, PRICELISTGROUP INTEGER);";
	public static String TABLE_ORDEREDLINE="ORDEREDLINE";
	/**
	 * Has the same column list as ORDERLINE, so UpdateRow can write one object into either table
	 * just by passing the table name.
	 */
	public static String CreateTableOrderedLine="CREATE TABLE ORDEREDLINE (_id INTEGER PRIMARY KEY, TORDER INTEGER NOT NULL , PARENTORDER INTEGER, SEIRAPROETOIMASIAS INTEGER, MTRL INTEGER, MTRLNAME TEXT, QTY REAL, COMMENTS TEXT, PRICE REAL, DISCPRC REAL, DISCVAL REAL, LINEVAL REAL, CANCELED INTEGER, SEND INTEGER, ORDERPRINTED INTEGER, RECEIPTPRINTED INTEGER, PAYMENTCOLLECTED INTEGER, TRAPEZIGROUP INTEGER, CCCROOM INTEGER, ROOM TEXT, TRDR INTEGER, REMARKS2 TEXT, SXOLIA TEXT, MEALTYPE INTEGER, POSITION TEXT, PRICELIST INTEGER, PRICELISTLINE INTEGER, PRICELISTGROUP INTEGER);";	
	public int _id;
	public int order;
	public int parentOrder;
	public int seiraProetoimasias;
	public int mtrl;
	public String mtrlName;
	public double qty;
	/**
	 * Not a database column: it is never read or written by the SQL here, and getLineVal
	 * multiplies by it instead of qty.
	 */
	public double selectedQty;
	public String comments;
	public double price;
	public double lineval;
	public double discval;
	public double discprc;
	public boolean canceled;
	public boolean selected;
	public boolean send;
	public boolean orderPrinted;
	public boolean receiptPrinted;
	public boolean paymentCollected;
	public double qtyall;
	public double orderedQty;
	public int trapezigroup;
	public int roomid;
	public String room;
	public int trdr;
	public Parea parea;
	public boolean enabled=true;
	public int mealType;
	public String remarks2;
	public String sxoliastr;
	public String position;
	public int ccchrorder;
	public int ccchrorderlines;
	public boolean inTM;
	public boolean showTM;
	public boolean redTM;
	public int dpfindoc;
	public int efindoc;
	
    /**
     * Buffer kept between writes; UpdateRow creates it if needed and clears it on every call, so
     * no column from an earlier line carries over.
     */
    private ContentValues values;
    public int pricelist;
    public int pricelistline;
    public int pricelistgroup;
    
	/**
	 * Columns ReadOrderLine reads; DISCVAL and LINEVAL are not among them, so the discval and
	 * lineval fields are never loaded.
	 */
	private static String[] SELECTION_CLAUSE=new String[] {"_id","TORDER","PARENTORDER","SEIRAPROETOIMASIAS","MTRL","MTRLNAME","QTY","COMMENTS","PRICE","CANCELED","SEND","ORDERPRINTED","RECEIPTPRINTED","PAYMENTCOLLECTED","TRAPEZIGROUP","CCCROOM","ROOM","TRDR","REMARKS2","SXOLIA","MEALTYPE","POSITION","PRICELIST","DISCPRC","PRICELISTLINE","PRICELISTGROUP"};
    
	public static String[] SELECT_TOSEND=new String[] {"_id","TORDER","PARENTORDER","SEIRAPROETOIMASIAS","MTRL","MTRLNAME","QTY","COMMENTS","TRAPEZIGROUP","CCCROOM","ROOM","TRDR","PRICE","REMARKS2","SXOLIA","MEALTYPE","POSITION","PRICELIST","DISCPRC","PRICELISTLINE","PRICELISTGROUP"};
	
	private static final String[] DELETE_SELECTION_CLAUSE=new String[] {"_id"};
	
	/**
	 * Indexes TORDER, which the lookups in DeleteItem and UpdateSxolio filter on.
	 */
	public static String CREATE_INDEX="CREATE INDEX INX_ORDERLINE ON ORDERLINE (TORDER)";
	
	/**
	 * Resets the stored fields to empty values and gives parea a new object; selectedQty,
	 * selected, qtyall, discval, lineval, ccchrorder and ccchrorderlines are left as they were.
	 */
	public void clearValues(){
		_id=0;
		order=0;
		parentOrder=0;
		seiraProetoimasias=0;
		mtrl=0;
		mtrlName="";
		qty=0;
		comments="";
		price=0;
		discprc=0;
		canceled=false;
		send=false;
		orderPrinted=false;
		receiptPrinted=false;
		paymentCollected=false;
		orderedQty=0;
		trapezigroup=0;
		roomid=0;
		room="";
		trdr=0;
		parea=new Parea();
		enabled=true;
		if(values==null)
			values=new ContentValues();
		remarks2="";
		sxoliastr="";
		mealType=0;
		position="";
		pricelist=0;
		pricelistline=0;
		pricelistgroup=0;
		inTM = false;
		dpfindoc = 0;
		efindoc = 0;
		showTM = false;
		redTM = false;
	}
	
	/**
	 * Writes the mapped fields in one transaction and returns true when SQLite gives back a
	 * positive row id.
	 */
	public boolean UpdateRow(SQLiteDatabase db, String table){
		db.beginTransaction();
		if(values==null)
			values=new ContentValues();
		else
			values.clear();
		
		// A null key lets SQLite assign a new rowid, so a line with _id 0 is inserted, while a
		// non-zero _id replaces that existing row.
		values.put("_id",(_id==0)?null:_id);
		values.put("TORDER", order);
		values.put("PARENTORDER", parentOrder);
		values.put("SEIRAPROETOIMASIAS", seiraProetoimasias);
		values.put("MTRL", mtrl);
		values.put("MTRLNAME", mtrlName);
		values.put("QTY", qty);
		values.put("COMMENTS", comments);
		values.put("PRICE", price);
		// The flags go in as integers 1 or 0, which ReadOrderLine turns back into booleans by
		// comparing with 1.
		values.put("CANCELED", canceled);
		values.put("SEND", send);
		values.put("ORDERPRINTED", orderPrinted);
		values.put("RECEIPTPRINTED", receiptPrinted);
		values.put("PAYMENTCOLLECTED", paymentCollected);
		values.put("TRAPEZIGROUP", trapezigroup);
    	values.put("CCCROOM", roomid);
    	values.put("ROOM", room);
    	values.put("TRDR", trdr);
    	values.put("REMARKS2", remarks2);
    	values.put("SXOLIA", sxoliastr);
    	values.put("MEALTYPE", mealType);
    	values.put("POSITION",position);
    	values.put("PRICELIST",pricelist);
    	values.put("DISCPRC",discprc);
    	values.put("PRICELISTLINE", pricelistline);
    	values.put("PRICELISTGROUP", pricelistgroup);
		// replace returns the row id, or -1 on failure, in which case _id becomes -1 and the
		// method returns false.
		_id=(int)db.replace(table, null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
		return (_id>0);
	}	
	
	/**
	 * With orderlinesin 0 it always adds a new line. Otherwise it adds one to the quantity of that
	 * line, but only while the line still exists and is in the same table group.
	 */
	public boolean InsertItem(SQLiteDatabase db, 
			int order, int mtrl, String mtrlName, Parea parea, int orderlinesin, double price, int seiraProetoimasias, 
			int pricelist, double discprc, int mealType, int pricelistgroup, int pricelistline, int seiraProetoimasiasMat){
				
		// Clearing first means no field from whatever line this object held before can leak into
		// the new or updated row.
		this.clearValues();
		if(orderlinesin==0){
			return InsertItemAgain(db, order, mtrl, mtrlName, parea, price, seiraProetoimasias,
					pricelist, discprc, mealType, pricelistgroup, pricelistline, seiraProetoimasiasMat);
		}

		ReadOrderLine(db,orderlinesin);	
		if(_id!=orderlinesin || trapezigroup!=parea.parea) {
			// the line is gone or belongs to another table group: add a new line
			return InsertItemAgain(db, order, mtrl, mtrlName, parea, price,
					seiraProetoimasias, pricelist, discprc, mealType, pricelistgroup, pricelistline, seiraProetoimasiasMat);
		}
			
		// Only quantity and price change; the line's comments, room and other stored fields stay
		// as read. A line with qty 2 becomes 3.
		qty=qty+1;
		this.price=price;
		return UpdateRow(db, TABLE_NAME);
	}
	
	
	/**
	 * Builds a new line with quantity 1 and the table-group, room and customer fields taken from
	 * parea, then inserts it because _id is 0.
	 */
	public boolean InsertItemAgain(SQLiteDatabase db, 
			int order, int mtrl, String mtrlName, Parea parea, double price, int seiraProetoimasias, 
			int pricelist, double discprc, int mealType, int pricelistgroup, int pricelistline, int seiraProetoimasiasMat){
		this.clearValues();
		_id=0;
		this.order=order;
		this.mtrl=mtrl;
		this.mtrlName=mtrlName;
		qty=1.0;
		this.price=price;
		this.trapezigroup=parea.parea;
		this.roomid=parea.roomid;
		this.room=parea.room;
		this.trdr=parea.trdr;
		// Falls back to the second value when the first is 0 or negative, so 0 with
		// seiraProetoimasiasMat 5 stores 5.
		this.seiraProetoimasias=(seiraProetoimasias>0)?seiraProetoimasias:seiraProetoimasiasMat;
		this.pricelist=pricelist;
		this.discprc=discprc;
		this.mealType=mealType;
		this.pricelistgroup=pricelistgroup;
		this.pricelistline=pricelistline;
		return UpdateRow(db, TABLE_NAME);
	}
	
	public void DeleteItem(SQLiteDatabase db, int order, int mtrl, String mtrlName){
		int id = -1;
		// COALESCE treats a NULL comment the same as an empty one.
		Cursor cursor = db.query(TABLE_NAME, DELETE_SELECTION_CLAUSE, " COALESCE(COMMENTS,'')='' AND TORDER=" + ((Integer) order).toString() + " AND MTRL="+ ((Integer) mtrl).toString(), null, null, null, "_id DESC");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			id = cursor.getInt(cursor.getColumnIndex("_id"));
		} else {
			cursor.close();
			cursor = db.query(TABLE_NAME, DELETE_SELECTION_CLAUSE, "TORDER=" + ((Integer) order).toString() + " AND MTRL="+ ((Integer) mtrl).toString(), null, null, null, "_id DESC");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getInt(cursor.getColumnIndex("_id"));
			}
		}
		cursor.close();
		// When the order has no line for this item, nothing is deleted.
		if(id!=-1)
			db.delete(TABLE_NAME, " _id=" + ((Integer) id).toString(), null);
	}
	
	/**
	 * Loads only when exactly one row has this _id. Otherwise it clears every field, so _id is 0
	 * and no earlier line is written back in its place.
	 */
	public void ReadOrderLine(SQLiteDatabase db, int orderLinesIn){
		Cursor cursor =  db.query(TABLE_NAME, SELECTION_CLAUSE, "_id =" + ((Integer) orderLinesIn).toString(), null, null, null, null);
		if(cursor.getCount()!=1) {
			clearValues();
			cursor.close();
			return;
		}
		cursor.moveToFirst();
		// Clearing before loading resets the fields that the query does not read, such as
		// orderedQty and the TM flags, so they don't keep values from the previous line.
		clearValues();
		this._id=cursor.getInt(cursor.getColumnIndex("_id"));
		this.order=cursor.getInt(cursor.getColumnIndex("TORDER"));
		this.parentOrder=cursor.getInt(cursor.getColumnIndex("PARENTORDER"));
		this.seiraProetoimasias=cursor.getInt(cursor.getColumnIndex("SEIRAPROETOIMASIAS"));
		this.mtrl=cursor.getInt(cursor.getColumnIndex("MTRL"));
		this.mtrlName=cursor.getString(cursor.getColumnIndex("MTRLNAME"));
		this.qty=cursor.getDouble(cursor.getColumnIndex("QTY"));
		this.comments=cursor.getString(cursor.getColumnIndex("COMMENTS"));
		this.price=cursor.getDouble(cursor.getColumnIndex("PRICE"));
		this.discprc=cursor.getDouble(cursor.getColumnIndex("DISCPRC"));
		this.canceled=(cursor.getInt(cursor.getColumnIndex("CANCELED"))==1)?true:false;
		this.send=(cursor.getInt(cursor.getColumnIndex("SEND"))==1)?true:false;
		this.orderPrinted=(cursor.getInt(cursor.getColumnIndex("ORDERPRINTED"))==1)?true:false;
		this.receiptPrinted=(cursor.getInt(cursor.getColumnIndex("RECEIPTPRINTED"))==1)?true:false;
		this.paymentCollected=(cursor.getInt(cursor.getColumnIndex("PAYMENTCOLLECTED"))==1)?true:false;
		this.trapezigroup=cursor.getInt(cursor.getColumnIndex("TRAPEZIGROUP"));
		this.roomid=cursor.getInt(cursor.getColumnIndex("CCCROOM"));
		this.room=cursor.getString(cursor.getColumnIndex("ROOM"));
		this.trdr=cursor.getInt(cursor.getColumnIndex("TRDR"));
		this.remarks2=cursor.getString(cursor.getColumnIndex("REMARKS2"));
		this.sxoliastr=cursor.getString(cursor.getColumnIndex("SXOLIA"));
		this.mealType=cursor.getInt(cursor.getColumnIndex("MEALTYPE"));
		this.position=cursor.getString(cursor.getColumnIndex("POSITION"));
		this.pricelist=cursor.getInt(cursor.getColumnIndex("PRICELIST"));
		this.pricelistgroup=cursor.getInt(cursor.getColumnIndex("PRICELISTGROUP"));
		this.pricelistline=cursor.getInt(cursor.getColumnIndex("PRICELISTLINE"));
		cursor.close();
	}
	
	/**
	 * Sets the three comment fields; an id of 0 picks the newest line of this item in the order,
	 * and a negative id or no match gives false.
	 */
	public boolean UpdateSxolio(SQLiteDatabase db, 
			int order, int mtrl, String mtrlName, int orderLinesIn, String comments, String remarks2, String sxoliastr){
		if(orderLinesIn<0) return false;
		if(orderLinesIn==0) {
			// Sorting by _id descending makes the first row the highest id, so the most recently
			// inserted line of the item is chosen.
			Cursor cursor = db.rawQuery("SELECT _id FROM ORDERLINE WHERE TORDER="+((Integer) order).toString() + " AND MTRL="+ ((Integer) mtrl).toString() + " ORDER BY _id DESC", null);
			if(cursor.getCount()==0) {
				cursor.close();
				return false;
			}
			cursor.moveToFirst();
			orderLinesIn=cursor.getInt(cursor.getColumnIndex("_id"));
			cursor.close();
			ReadOrderLine(db,orderLinesIn);
			// ReadOrderLine clears _id when the row does not load, so a mismatch here means the
			// line could not be read.
			if(_id!=orderLinesIn) return false;
			this.comments=comments;
			this.remarks2=remarks2;
			this.sxoliastr=sxoliastr;
			return UpdateRow(db, TABLE_NAME);
		} else {
			ReadOrderLine(db,orderLinesIn);
			if(_id!=orderLinesIn) return false;
			this.comments=comments;
			this.remarks2=remarks2;
			this.sxoliastr=sxoliastr;
			return UpdateRow(db, TABLE_NAME);
		}
	}

	public boolean UpdateSeiraProetoimasias(SQLiteDatabase db, 
			int order,int orderLinesIn, int seiraProetoimasias){
		// Only an explicit positive id is accepted here; unlike UpdateSxolio there is no lookup by
		// item.
		if(orderLinesIn<=0) return false;
		ReadOrderLine(db,orderLinesIn);
		if(_id!=orderLinesIn) return false;
		this.seiraProetoimasias=seiraProetoimasias;
		return UpdateRow(db, TABLE_NAME);
	}
	
	/**
	 * Sets the quantity and price outright rather than adding to them; an id of 0 or less, or of a
	 * line that is gone, gives false.
	 */
	public boolean UpdateQty(SQLiteDatabase db, 
			int order, int orderLinesIn, double qty, double price){
		if(orderLinesIn<=0) return false;
		ReadOrderLine(db,orderLinesIn);
		if(_id!=orderLinesIn) return false;
		this.qty=qty;
		this.price=price;
		return UpdateRow(db, TABLE_NAME);
	}
	
	/**
	 * Deletes by id with no check, so an id that does not exist simply deletes nothing.
	 */
	public void DeleteLine(SQLiteDatabase db,int id) {		
		db.delete(TABLE_NAME, "_id=" + ((Integer) id).toString(), null);
	}
	
	public void DeleteOrderedLine(SQLiteDatabase db,int id) {		
		db.delete(TABLE_ORDEREDLINE, "_id=" + ((Integer) id).toString(), null);
	}
	
	/**
	 * Moves an existing line to the table group in parea, copying its room, room id and customer
	 * along with the group.
	 */
	public boolean UpdateTableGroup(SQLiteDatabase db, 
			int order, int orderLinesIn, Parea parea){
		if(orderLinesIn<=0) return false;
		ReadOrderLine(db,orderLinesIn);
		if(_id!=orderLinesIn) return false;
		trapezigroup=parea.parea;
		roomid=parea.roomid;
		room=parea.room;
		trdr=parea.trdr;
		return UpdateRow(db, TABLE_NAME);
	}

    /**
     * Copies the stored fields one by one; fields not listed, such as selectedQty, selected and
     * parea, keep the defaults of a new object, so enabled is true and parea is null.
     */
    public static OrderLine getCopy(OrderLine orderLine){
        OrderLine res=new OrderLine();
        res._id=orderLine._id;
        res.order=orderLine.order;
        res.parentOrder=orderLine.parentOrder;
        res.seiraProetoimasias=orderLine.seiraProetoimasias;
        res.mtrl=orderLine.mtrl;
        res.mtrlName=orderLine.mtrlName;
        res.qty=orderLine.qty;
        res.comments=orderLine.comments;
        res.price=orderLine.price;
        res.canceled=orderLine.canceled;
        res.send=orderLine.send;
        res.orderPrinted=orderLine.orderPrinted;
        res.receiptPrinted=orderLine.receiptPrinted;
        res.paymentCollected=orderLine.paymentCollected;
        res.orderedQty=orderLine.orderedQty;
        res.trapezigroup=orderLine.trapezigroup;
        res.roomid=orderLine.roomid;
        res.room=orderLine.room;
        res.trdr=orderLine.trdr;
        res.remarks2=orderLine.remarks2;
        res.sxoliastr=orderLine.sxoliastr;
        res.discprc=orderLine.discprc;
        res.mealType=orderLine.mealType;
        res.pricelist=orderLine.pricelist;
        res.pricelistgroup=orderLine.pricelistgroup;
        res.pricelistline=orderLine.pricelistline;
        res.position=orderLine.position;
        return res;
    }
    
    /**
     * Needs a line that is already loaded or saved. "CLEAR" empties the list; any other value is
     * toggled in the comma list as a whole entry. For example, removing B from "A,B,C" gives "A,C",
     * and 1 is added to "10" as "10,1".
     */
    public boolean addOrRemovePosition(SQLiteDatabase db, String position) {
		// Without a saved _id, UpdateRow would insert a new row instead of changing this one.
		if (_id <= 0) return false;
		if (position.equals("CLEAR"))
			this.position = "";
		else {
			// Wrapping both strings in commas makes only whole entries match, so "1" is not found
			// inside "10".
			if (("," + this.position + ",").contains("," + position + ",") == false) {
				if(this.position.length() > 0)
					this.position = this.position + ",";
				this.position = this.position + position;
			} else {
				this.position = ("," + this.position + ",").replace("," + position + ",", ",");
				// Joins the gap left when an entry is removed, and the two trims below drop the
				// wrapping commas. Removing A from "A" gives "," and then "".
				this.position = this.position.replace(",,", ",");
				if (this.position.startsWith(","))
					this.position = this.position.substring(1);
				if (this.position.endsWith(","))
					this.position = this.position.substring(0,this.position.length() - 1);
			}
		}
		return UpdateRow(db, TABLE_NAME);
	}

	/**
	 * Only the normal and staff meal types are charged at their price; every other meal type pays
	 * 0.
	 */
	public double getPayPrice() {
		if ((mealType == G.MEALTYPE_NORMAL) || (mealType == G.MEALTYPE_STUFF))
			return price;
		else
			return 0;
	}

	/**
	 * Uses the same meal-type rule as getPayPrice, applied to the discounted line value.
	 */
	public double getPayLineVal() {
		if ((mealType == G.MEALTYPE_NORMAL) || (mealType == G.MEALTYPE_STUFF))
			return getLineVal();
		else
			return 0;
	}

	/**
	 * Multiplies selectedQty, not qty, by the price less the discount percentage and rounds to
	 * cents. Two at 4.99 with 10 off gives 8.982, then 8.98.
	 */
	public double getLineVal() {
		double val = selectedQty * price * (1.0 - (discprc / 100.0)) ;
		return Math.round(val * 100.0) / 100.0;
	}

}
