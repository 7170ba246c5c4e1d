/*
 * Describes the POSTO table for SQLite and holds one of its rows. Static strings give the table
 * name, two column projections and the CREATE TABLE statement. Public fields mirror the columns,
 * with the INTEGER flag columns held as booleans. clearValues resets a reused instance before it
 * is filled again.
 */
package rp.HotelRest;

public class Posto {
	
	//------------ Table stuff ------------
	public static String TABLE_NAME = "POSTO";
	public static String[] SELECT_CLAUSE = {"_id", "NAME"};
	/**
	 * Lists every column in the same order as CreateTable, so a cursor index here matches the
	 * column's position in the schema.
	 */
	public static String[] SELECT_CLAUSE_FULL = {"_id", "NAME", "PMEALSALACARTE", "ISDELIVERY" , "ISHOTEL", "TABLEDELIVERY", "TABLETAKEAWAY",
		"PAXMTRL", "PAXMTRLAUTOUPDATE", "FILLWAITER", "LOCKWAITER", "HOTELDENYRC"};
	public static String CreateTable =  "CREATE TABLE "+TABLE_NAME+" (_id INTEGER PRIMARY KEY "+
			", NAME TEXT NOT NULL"+
			", PMEALSALACARTE INTEGER"+
			", ISDELIVERY INTEGER"+
			", ISHOTEL INTEGER"+
			", TABLEDELIVERY INTEGER"+
			", TABLETAKEAWAY INTEGER"+
			", PAXMTRL INTEGER"+
			", PAXMTRLAUTOUPDATE INTEGER"+
			", FILLWAITER INTEGER"+
			", LOCKWAITER INTEGER"+
			", HOTELDENYRC INTEGER"+
			" );";
	//----------- Public variables -----------
	public int _id;
	public String name;
	public boolean PMEALSALACARTE;
	/**
	 * BFALACARTE, LUALACARTE and DIALACARTE have no column in CreateTable, so this table never
	 * fills them.
	 */
	public boolean BFALACARTE;
	public boolean LUALACARTE;
	public boolean DIALACARTE;
	public boolean ISDELIVERY;
	public boolean ISHOTEL;
	public int TABLEDELIVERY;
	public int TABLETAKEAWAY;
	public int PAXMTRL;
	public boolean PAXMTRLAUTOUPDATE;
	public boolean LOCKWAITER;

	/**
	 * These are the values HOTELDENYRC holds; clearValues sets it to 0, which is
	 * ROOMCHARGES_ACCEPTALL.
	 */
	public static final int ROOMCHARGES_ACCEPTALL = 0;
	public static final int ROOMCHARGES_DENYALL = 1;
	public static final int ROOMCHARGES_S1HANDLE = 2;
	public int HOTELDENYRC;

	public boolean FILLWAITER;
	
	public void clearValues(){
		_id = 0;
		name = "";
		PMEALSALACARTE = false;
		BFALACARTE = false;
		LUALACARTE = false;
		DIALACARTE = false;
		ISDELIVERY = false;
		FILLWAITER = false;
		ISHOTEL = false;
		TABLEDELIVERY = 0;
		TABLETAKEAWAY = 0;
		PAXMTRL = 0;
		PAXMTRLAUTOUPDATE = false;
		LOCKWAITER = false;
		HOTELDENYRC = 0;
	}
}
