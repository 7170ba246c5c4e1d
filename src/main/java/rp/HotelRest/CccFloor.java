/*
 * Describes the CCCFLOOR table, whose rows carry an id, a name and a block number, held here in
 * _id, name and blockID and reset by clearValues.
 */
package rp.HotelRest;

public class CccFloor {

    static public String TABLE_NAME = "CCCFLOOR";
    static public String[] SELECT_CLAUSE = {"_id", "NAME", "BLOCK"};
    static public String CreateTable = "CREATE TABLE CCCFLOOR (_id INTEGER PRIMARY KEY , NAME TEXT NOT NULL, BLOCK INTEGER);";

    public int _id;
    public String name;
    public int blockID;

    public void clearValues(){
        _id = 0;
        name = "";
        blockID=0;
    }
}
