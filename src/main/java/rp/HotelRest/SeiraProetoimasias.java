/*
 * Holds one SEIRAPROETOIMASIAS row with an id and a name, plus the SQL that creates the table and
 * the column list for queries.
 */
package rp.HotelRest;

public class SeiraProetoimasias {

	public int _id;
	public String name;
	
	public static String TABLE_NAME = "SEIRAPROETOIMASIAS";
	
	public static String CreateTable = "CREATE TABLE "+ TABLE_NAME +" ("+
		"_id INTEGER PRIMARY KEY , " +
		"NAME TEXT NOT NULL" +
		");";
	
	public static String[] SELECT_CLAUSE = new String[]{
		"_id",
		"NAME"
	};
	
	public void clearValues(){
		this._id = 0;
		this.name = "";
	}	
	
	
}
