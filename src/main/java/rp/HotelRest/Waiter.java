/*
 * Holds a waiter record, the SQL for the local WAITER table, column lists for two queries and the
 * role level constants. The constructor resets every field through clearValues, so strings start
 * empty and postaSub starts null.
 */
package rp.HotelRest;

public class Waiter
{
	public static String CreateTable = "CREATE TABLE WAITER "
			+ "(_id INTEGER PRIMARY KEY , "
			+ "NAME TEXT NOT NULL, "
			+ "LANGUAGE TEXT, "
			+ "ISADMIN INT, "
			+ "ROLE INT, "
			+ "PASSWORD TEXT, "
			+ "POSTOSUBID INTEGER, "
			+ "POSTASUB TEXT, "
			+ "PASSVAL TEXT, "
			+ "PRSN INTEGER, "
			+ "HASPHOTO INTEGER, "
			+ "PHOTOPATH TEXT"
			+ ");";
	
	/**
	 * Omits LANGUAGE and ISADMIN, which SELECT_CLAUSE_FOR_SHIFT includes, and orders the columns
	 * differently from that list.
	 */
	public static String[] SELECT_CLAUSE = {"_id", "NAME", "PASSWORD", "ROLE", "POSTOSUBID", "POSTASUB", "PASSVAL", "PRSN", "HASPHOTO", "PHOTOPATH"};
	public static String[] SELECT_CLAUSE_FOR_SHIFT = {"_id", "NAME", "LANGUAGE", "ISADMIN","ROLE", "POSTOSUBID", "POSTASUB" , "PASSWORD", "PASSVAL", "PRSN", "HASPHOTO", "PHOTOPATH"};	
	public static String TABLE_NAME ="WAITER";
	
	public int _id;
	public String name;
	public String password;
	public String language;
	public boolean isAdmin;
	public int role;
	public boolean selected;
	public boolean inShift;
	public int postoSubID;
	/**
	 * WaiterActivity compares a typed password with this value and asks the server only while it
	 * is null or empty.
	 */
	public String validatedPass;
	
	public int[] postaSub;
	public String postaSubString;
	public int prsn;
	public boolean hasphoto;
	public String photopath;

	static public int WAITER_ROLE_ADMIN=90;
	static public int WAITER_ROLE_SUPERVISOR=30;
	static public int WAITER_ROLE_WAITER=20;
	static public int WAITER_ROLE_WAITER_HELPER=10;
	
	public void clearValues()
	{
		_id = 0;
		name = "";
		password = "";
		language = "";
		isAdmin = false;
		role = 0;
		selected = false;
		inShift = false;
		postoSubID = 0;
		postaSub = null;
		postaSubString ="";
		validatedPass ="";
		prsn = 0;
		hasphoto = false;
		photopath = "";
	}
	public Waiter()
	{
		clearValues();
	}
}
