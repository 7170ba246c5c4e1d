/*
 * Describes the PRICELISTLINE table and holds one row of it; the table has no primary key, and
 * hasmealtypeoverride has no column.
 */
package rp.HotelRest;

public class PriceListLine {

	//------------- Table Stuff --------------
	public static String TABLE_NAME = "PRICELISTLINE";
	/**
	 * Only the first four columns are NOT NULL; the rest may be left empty.
	 */
	public static String CreateTable = "CREATE TABLE " + TABLE_NAME + " (PRICELISTGROUP INTEGER NOT NULL"+ 
			", PRICELIST INTEGER NOT NULL" + 
			", PRICELISTLINE INTEGER NOT NULL" + 
			", MTRL INTEGER NOT NULL"+ 
			", CODE TEXT"+ 
			", NAME TEXT"+ 
			", PRICE REAL"+ 
			", DISCPRC REAL"+ 
			", VAT INTEGER"+ 
			", CATEGORY INTEGER"+ 
			", CATSUPER INTEGER"+
			", POSTOPROETOIMASIAS INTEGER"+ 
			", SEIRAPROETOIMASIAS INTEGER"+ 
			", ORDEREDQTY REAL"+ 
			", LNUM INTEGER"+ 
			", MEALTYPEOVERRIDE INTEGER"+	
			" );";
	// ------------ Public Variable -----------
	public int pricelistGroup;
	public int pricelist;
	public int pricelistline;
	public int mtrl;
	public String code;
	public String name;
	public double price;
	public double discprc;
	public int vat;
	public int postoproetoimasias;
	public int seiraproetoimasias;
	public int category;
	public int catSuper;
	public double orderedQty;
	public int lnum;
	/**
	 * clearValues sets this to -1 and hasmealtypeoverride to false.
	 */
	public int mealtypeoverride;
    public boolean hasmealtypeoverride;


	/**
	 * Sets strings to empty text and numbers to 0, except mealtypeoverride, which gets -1.
	 */
	public void clearValues() {
		pricelistGroup = 0;
		pricelist = 0;
		pricelistline = 0;
		mtrl = 0;
		code = "";
		name = "";
		price = 0;
		discprc = 0;
		vat = 0;
		postoproetoimasias = 0;
		seiraproetoimasias = 0;
		category = 0;
		catSuper = 0;
		orderedQty = 0;
		lnum	= 0;
		mealtypeoverride = -1;
		hasmealtypeoverride = false;

	}
}
