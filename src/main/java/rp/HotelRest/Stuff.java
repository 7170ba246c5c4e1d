/*
 * Row model and SQLite schema for the STUFF table. The column-name constants build both
 * CreateTable and SELECT_CLAUSE, and isOfType tests membership in the comma-separated meal-type
 * list that isMaison and isStuff rely on.
 */
package rp.HotelRest;

public class Stuff {
	public int _id;
	public int trdr;
	public String name;
	public String mealTypesCan; // Csv list ex.  "1,2,3"
	public double dscprc;
	public String password;
	
	public static String TABLE_NAME     = "STUFF";
	public static String cID            = "_id";
	public static String cTRDR          = "TRDR";
	public static String cNAME          = "NAME";
	public static String cMEALTYPESCAN  = "MEALTYPESCAN";
	public static String cDSCPRC        = "DSCPRC";
	public static String cPASSWORD		= "PASSWORD";
	
	public static String CreateTable = "CREATE TABLE " + TABLE_NAME + " (" +
											cID + " INTEGER PRIMARY KEY , " +
											cTRDR + " INTEGER , "	+
											cNAME + " TEXT NOT NULL, " +
											cMEALTYPESCAN + " TEXT, " +
											cDSCPRC + " REAL, " +
											cPASSWORD + " TEXT);";

	public static String[] SELECT_CLAUSE = {cID, cTRDR,cNAME,cMEALTYPESCAN,cDSCPRC,cPASSWORD};
	
	public void clearValues() {
		_id = 0;
		trdr = 0;
		name = "";
		mealTypesCan = "";
		dscprc = 0;
		password = "";
	}
	
	/**
	 * Wrapping both the list and the id in commas matches whole entries only. With "1,12", id 2
	 * becomes ",2,", which is not found in ",1,12,". A null list becomes ",null,", so no number
	 * matches.
	 */
	public boolean isOfType(final int mealTypeID) {
		return ("," + mealTypesCan + ",").contains("," + String.valueOf(mealTypeID)+ ",");
	}
	
	public boolean isMaison() {	return isOfType(G.MEALTYPE_MAISON);}
	public boolean isStuff() {	return isOfType(G.MEALTYPE_STUFF); };

}
