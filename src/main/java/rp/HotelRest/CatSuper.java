/*
 * Describes the CATSUPER table of super-categories, each tied to a price list group, and holds the
 * queries that fill the super-category grid in CategoryActivity.
 */
package rp.HotelRest;

public class CatSuper {
    public int _id;
    public String name;
    public int orderline;
    public int priceListGroup;

    static public String TABLE_NAME = "CATSUPER";
    static public String[] SELECT_CLAUSE = {"CATSUPER","NAME","PRICELISTGROUP"};
    static public String[] SELECT_CLAUSE1 = {"_id","NAME"};
    /**
     * CATSUPER is renamed _id because a cursor adapter needs an _id column. The single parameter
     * is the price list group id, and rows come out by ORDERLINE, then NAME.
     */
    static public String SelectFromPriceListGroup="SELECT CATSUPER AS _id, NAME FROM CATSUPER WHERE PRICELISTGROUP=? ORDER BY ORDERLINE,NAME";
    static public String SelectFromPriceListGroup1="SELECT CATSUPER AS _id, NAME FROM CATSUPER ORDER BY ORDERLINE,NAME";

    static public String CreateTable = "CREATE TABLE CATSUPER (CATSUPER INTEGER , " +
            "NAME TEXT NOT NULL, " +
            "ORDERLINE INTEGER, " +
            "PRICELISTGROUP INTEGER);";

    public void clearValues(){
        _id = 0;
        name = "";
        orderline=0;
        priceListGroup = 0;
    }

}
