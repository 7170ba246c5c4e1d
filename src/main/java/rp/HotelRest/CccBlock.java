/*
 * Describes the CCCBLOCK table and one row of it, an id and a name, which clearValues resets.
 */
package rp.HotelRest;

public class CccBlock {
    static public String TABLE_NAME = "CCCBLOCK";
    static public String[] SELECT_CLAUSE = {"_id", "NAME"};
    static public String CreateTable = "CREATE TABLE CCCBLOCK (_id INTEGER PRIMARY KEY , NAME TEXT NOT NULL);";

    public int _id;
    public String name;

    public void clearValues(){
        _id = 0;
        name = "";
    }
}
