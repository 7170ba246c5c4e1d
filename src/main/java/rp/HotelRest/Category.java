/*
 * Describes the CATEGORY table. Its rows are told apart by category number plus price list group,
 * and it holds the query that lists the categories with price list lines under one super-category.
 */
package rp.HotelRest;

public class Category {
    public int _id;
    public String name;
    public int priceListGroup;
    public int orderline;
    static public String TABLE_NAME = "CATEGORY";
    static public String[] SELECT_CLAUSE = {"CATEGORY","NAME","PRICELISTGROUP","ORDERLINE"};
    static public String CREATE_INDEX = "CREATE INDEX INX_CATEGORY ON CATEGORY (PRICELISTGROUP)";
    static public String[] SELECT_CLAUSE1 = {"_id","NAME"};
    /**
     * DISTINCT keeps one row per category even when many price list lines use it. The parameters
     * are the super-category id first, then the price list group id.
     */
    static public String SelectFromSuperCat="SELECT DISTINCT P.CATEGORY AS _id, C.NAME AS NAME  FROM PRICELISTLINE P JOIN CATEGORY C ON P.CATEGORY=C.CATEGORY AND P.PRICELISTGROUP=C.PRICELISTGROUP WHERE P.CATSUPER=? AND P.PRICELISTGROUP=? ORDER BY C.ORDERLINE, C.NAME";


    static public String CreateTable= "CREATE TABLE CATEGORY (CATEGORY INTEGER NOT NULL, " +
            "NAME TEXT NOT NULL, " +
            "PRICELISTGROUP INTEGER, " +
            "ORDERLINE INTEGER);";

    public void clearValues(){
        _id = 0;
        name = "";
        priceListGroup = 0;
        orderline=0;
    }
}
