/*
 * Describes the POSTOSUB table, which has an id and a required name, and holds one row of it.
 * isSelected and isAll are in-memory flags with no column.
 */
package rp.HotelRest;

public class PostoSub {
	
	//------------ Table stuff ------------
	public static String TABLE_NAME = "POSTOSUB";
	public static String[] SELECT_CLAUSE = {"_id", "NAME"};
	public static String CreateTable =  "CREATE TABLE "+TABLE_NAME+" (_id INTEGER PRIMARY KEY "+
			", NAME TEXT NOT NULL"+
			");";
	//----------- Public variables -----------
	public int _id;
	public String name;
	public boolean isSelected = false;
	public boolean isAll = false;
	
	//--------- Constructors --------------
	public PostoSub(){
		this.clearValues();
	}
	
	/**
	 * Leaves isSelected and isAll at false, from their initializers.
	 */
	public PostoSub(int _id, String name) {
		this._id = _id;
		this.name = name;
	}

	public void clearValues(){
		_id = 0;
		name = "";
		isSelected = false;
		isAll = false;
	}
}
