/*
 * Describes POSTOTRAPEZI, a table of POSTO and TRAPEZI integer pairs with no key, so the schema
 * accepts duplicate pairs.
 */
package rp.HotelRest;

public class PostoTrapezi {
	public static String TABLE_NAME = "POSTOTRAPEZI";
	public static String[] SELECT_CLAUSE = {"POSTO", "TRAPEZI"};
	public static String CreateTable =  "CREATE TABLE "+TABLE_NAME+" (POSTO INTEGER NOT NULL "+
			",TRAPEZI INTEGER NOT NULL"+
			");";
	//--------- Fields ------------
	public int posto;
	public int trapezi;
	
	public void clearValues(){
		posto = 0;
		trapezi = 0;
	}
}
