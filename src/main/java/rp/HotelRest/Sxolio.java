/*
 * Row model and table definition for SXOLIO, with constants for the sxoliotype values. The
 * constructor starts every object from clearValues, which leaves sxoliotype at 0, equal to
 * SXOLIO_TYPE_APLO.
 */
package rp.HotelRest;

public class Sxolio {
	public int _id;
	public int ordernumber;
	public String name;
	public int category;
	public int mtrl;
	public double price;
	public boolean selected;
	public String name2;
	public int sxoliotype;
	
	public static final int SXOLIO_TYPE_APLO = 0;
	public static final int SXOLIO_TYPE_PROSTHESI = 1;
	public static final int SXOLIO_TYPE_ALLAGI = 2;
	public static final int SXOLIO_TYPE_EROTISI = 3;
	public static final int SXOLIO_TYPE_GRAMMARIA = 4;
		
	
	/**
	 * The only negative type code, kept apart from the 0 to 4 range above.
	 */
	public static final int SXOLIO_TYPE_AFAIRESI = -1;
	
	
	public static final String TABLE_NAME = "SXOLIO";
	public static String CreateTable = "CREATE TABLE " + TABLE_NAME + " (" +
					"_id" + " INTEGER PRIMARY KEY , " +	"NAME" + " TEXT NOT NULL, " +
					"ORDERNUMBER" + " INTEGER, " + "CATEGORY" + " INTEGER, " +
					"MTRL" + " INTEGER, " + "PRICE" + " REAL, SELECTED INTEGER, SXOLIOTYPE INTEGER, NAME2 TEXT);";

	
	/**
	 * Lists only four of the nine table columns: _id, NAME, PRICE and NAME2.
	 */
	public static String[] SELECT_CLAUSE = {"_id","NAME","PRICE","NAME2"};
	
	public void clearValues() {
		_id = 0;
		ordernumber = 0;
		name = "";
		category = 0;
		mtrl = 0;
		price = 0;
		selected = false;
		name2 = "";
	}
	
	public Sxolio() {
		clearValues();
	}
}
