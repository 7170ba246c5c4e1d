/*
 * Holds one credit card row (_id and NAME) and the SQL that creates its CREDITCARDS table from the
 * SELECT_CLAUSE column names.
 */
package rp.HotelRest;

public class CreditCards {
	public int _id;
	public String name;

	public static String TABLE_NAME = "CREDITCARDS";
	public static String[] SELECT_CLAUSE = { "_id", "NAME" };
	public static String CreateTable = "CREATE TABLE " + TABLE_NAME + " ("
			+ SELECT_CLAUSE[0] + " INTEGER PRIMARY KEY , " + SELECT_CLAUSE[1]
			+ " TEXT NOT NULL" + ");";

	public void clearValues() {
		_id = 0;
		name = "";
	}
}
