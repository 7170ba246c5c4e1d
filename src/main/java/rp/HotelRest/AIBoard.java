/*
 * Describes the AIBOARDS table (name, column list and CREATE statement) and one row's fields,
 * which clearValues resets.
 */
package rp.HotelRest;

public class AIBoard {
    public int _id;
    public String code;

    static public String TABLE_NAME = "AIBOARDS";
    static public String[] SELECT_CLAUSE = {"_id", "CODE"};
    static public String CreateTable = "CREATE TABLE AIBOARDS (_id INTEGER PRIMARY KEY , CODE TEXT NOT NULL);";
    public void clearValues(){
        _id=0;
        code="";
    }
}
