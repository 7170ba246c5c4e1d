/*
 * Describes the PRICELISTGROUP table and holds one row of it, with constants for the meal, order,
 * pension-meal and option codes kept in its integer columns. getPensionMealType turns pmType into
 * a name. IsWithInHappyHours tests the current local time against the stored start and end times
 * of day.
 */
package rp.HotelRest;

import java.util.Date;
import java.util.GregorianCalendar;

public class PriceListGroup {
	
	//------------ Table stuff ---------------
	public static String TABLE_NAME = "PRICELISTGROUP";
	/**
	 * Has the same columns in the same order as CreateTable; HAPPYHOURSTART and HAPPYHOUREND are
	 * TEXT there but Date fields here.
	 */
	public static String[] SELECT_CLAUSE = { "_id", "NAME", "LINENUM", "ISMAIN", "MEALTYPE", "ORDERTYPE", "PRICECUTPRC", "DISCPRC", "ISHAPPYHOUR" , "HAPPYHOURSTART", "HAPPYHOUREND", "PRICECUTOPT", "DISCPRCOPT", "ISTIMEBASED", "PMTYPE" };
	public static String CreateTable = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY" + 
			",  NAME TEXT NOT NULL" + 
			", LINENUM INT" + 
			", ISMAIN INTEGER" + 
			", MEALTYPE INTEGER" +
			", ORDERTYPE INTEGER" + 
			", PRICECUTPRC REAL" + 
			", DISCPRC REAL" + 
			", ISHAPPYHOUR INTEGER" + 
			", HAPPYHOURSTART TEXT" +
			", HAPPYHOUREND TEXT"+
			", PRICECUTOPT INTEGER"+
			", DISCPRCOPT INTEGER"+
			", ISTIMEBASED INTEGER"+
			", PMTYPE INTEGER"+
			" );";
	
	//---------- Public variables --------------
	public int _id;
	public String name;
	public int linenum;
	public boolean isMain;
	public int mealType;
	public int orderType;
	public boolean isHappyHour;
	public double priceCutPrc;
	public double discPrc;
	public int priceCutOpt;
	public int discPrcOpt;
	public Date happyHourStart;
	public  Date happyHourEnd;
    public boolean isTimeBased;
    public int pmType;
	
	
	
	public static final int MEALTYPE_REGULAR = 0;
	public static final int MEALTYPE_PENSION = 1;
	public static final int MEALTYPE_ALLINCLUSIVE = 2;
	public static final int MEALTYPE_MAISON= 3;
    public static final int MEALTYPE_STUFF= 4;
	
	public static final int ORDERTYPE_REGULAR = 0;
	public static final int ORDERTYPE_DELIVERY = 1;
	public static final int ORDERTYPE_TAKEAWAY = 2;
	public static final int PMTYPE_NONE = 0;
	public static final int PMTYPE_BREAKFAST = 1;
	public static final int PMTYPE_LUNCH = 2;
	public static final int PMTYPE_DINNER = 3;
	public static final int PRICECUTOPT_IGNOREDISCOUNT = 0;
	public static final int PRICECUTOPT_INCLUDEDISCOUNT = 1;
	public static final int DISCPRCOPT_IGNOREDISCOUNT = 0;
	public static final int DISCPRCOPT_INCLUDEDISCOUNT = 1;


	/**
	 * Maps pmType 1, 2 and 3 to BREAKFAST, LUNCH and DINNER; PMTYPE_NONE or any other value gives
	 * an empty string.
	 */
	public String getPensionMealType() {
		switch (pmType) {
			case PMTYPE_BREAKFAST:
				return "BREAKFAST";
			case PMTYPE_LUNCH:
				return "LUNCH";
			case PMTYPE_DINNER:
				return "DINNER";
			default:
				return "";
		}
	}
	
	public void clearValues(){
		_id = 0;
		name = "";
		linenum = 0;
		isMain = false;
		mealType = 0;
		pmType = 0;
		orderType = 0;
		isHappyHour = false;
		priceCutPrc = 0;
		discPrc = 0;
		priceCutOpt = 0;
		discPrcOpt = 0;
		// Date(0) gives both times the same hour and minute, so IsWithInHappyHours takes its
		// midnight branch and returns true except at that exact instant.
		happyHourStart = new Date(0);
		happyHourEnd = new Date(0);
		isTimeBased = false;
	}

	/**
	 * Builds calendars for today at the start and end hour and minute, with seconds at zero, and
	 * compares now strictly, so the exact start or end instant counts as outside. With 17:00 to
	 * 19:00, 18:30 is inside. With 22:00 to 02:00 the midnight branch makes 23:00 and 01:00 inside
	 * and 12:00 outside.
	 */
	public boolean IsWithInHappyHours(){
		boolean returnValue;
        GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance();

        GregorianCalendar fromDate = new GregorianCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH), now.get(GregorianCalendar.DATE), happyHourStart.getHours(), happyHourStart.getMinutes() );
        GregorianCalendar toDate = new GregorianCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH), now.get(GregorianCalendar.DATE), happyHourEnd.getHours(), happyHourEnd.getMinutes() );
        returnValue = true;

        if (fromDate.before(toDate)){
            if (!(now.after(fromDate) && now.before(toDate))) returnValue = false;
        }else{
            // Happy hours span midnight
            if (!(now.after(fromDate) || now.before(toDate))) returnValue = false;
        }

		return returnValue;
	}
}
