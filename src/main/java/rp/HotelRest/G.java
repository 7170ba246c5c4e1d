/*
 * Gathers constants shared across the app: string keys, numeric reservation status codes and meal
 * type codes. getStatusStr turns a status code into a fixed English label. The MealType enum wraps
 * each meal type code.
 */
package rp.HotelRest;

@SuppressWarnings("ALL")
public class G {

    public final static String PRSN = "PRSN";

    public final static int ACTION_PENSION_MEAL_FROM_ROOM = 2;

    public final static String FHMASID = "FHMASID";

    /**
     * These are not listed in numeric order: reservation 10, canceled 11, checked in 20, non show
     * 21, checked out 30. getStatusStr has one case for each.
     */
    public final static int STATUS_CANCELED = 11;
    public final static int STATUS_CHECKED_IN = 20;
    public final static int STATUS_CHECKED_OUT = 30;
    public final static int STATUS_NON_SHOW = 21;
    public final static int STATUS_RESERVATION = 10;

    /**
     * Each key's string value is the text that gets compared, not its Java name. Several values
     * differ from their names, for example HOME_CURRENT_AMOUNT is "CURRENT_AMOUNT" and
     * FHMAS_DEST_TABLE_NUMBER is "FHMASDESTABLENUM".
     */
    public final static String KEYID = "KEYID";
    public final static String PAREA_INDEX = "PAREA_INDEX";
    public final static String FHMAS_DEST_TABLE_NUMBER = "FHMASDESTABLENUM";
    public final static String FHMAS_TABLE_NUMBER = "FHMASTABLENUMBER";
    public final static String HOME_CURRENT_AMOUNT = "CURRENT_AMOUNT";

    public final static String PMTYPE = "PMTYPE";

    public final static String IS_PENSION_MEAL = "ISPENSIONMEAL";

    public final static String MEAL_TYPE = "MEALTYPE";

    public final static String PENSION_BREAKFAST = "BREAKFAST";
    public final static String PENSION_LUNCH = "LUNCH";
    public final static String PENSION_DINNER = "DINNER";

    public final static String CATEGORY = "CATEGORY";
    public final static String PRICELISTGROUP = "PRICELISTGROUP";
    public final static String PRICELISTLINE = "PRICELISTLINE";
    public final static String PRICELIST = "PRICELIST";
    public final static String WAITER_ID = "WAITERID";

    // ROOM
    public static final String ROOM_ID = "ROOM_ID";
    public static final String ROOM_TRDR = "ROOM_TRDR";
    public static final String ROOM_FORBIT_ROOM_CHARGE = "FORBITROOMCHARGE";
    public static final String ROOM_RSRVFINDOC = "ROOM_RSRVFINDOC";
    public static final String ROOM_NUMBER = "ROOM_NUMBER";
    public static final String ROOM_BOARDTYPE = "ROOM_BOARDTYPE";
    public static final String ROOM_AI = "ROOM_AI";
    public static final String SELECTROOM = "SELECTROOM";

    public static final String STUFF_ID = "STUFF_ID";
    public static final String STUFF_NAME = "STUFF_NAME";
    public static final String STUFF_TYPE = "STUFF_TYPE";
    public static final String STUFF_TRDR = "STUFF_TRDR";
    /**
     * The six meal type codes run 0 to 5, and each one belongs to exactly one MealType constant.
     */
    public final static int MEALTYPE_NORMAL = 0;
    public final static int MEALTYPE_ALLINCLUSIVE = 2;
    public  final static int MEALTYPE_STUFF = 4;
    public final static int MEALTYPE_STUFFFREE = 5;
    public final static int MEALTYPE_MAISON = 3;

    public  final static int MEALTYPE_PENSION = 1;
    public static final String PAREA_MEALTYPE = "PAREA_MEALTYPE";

    /**
     * The constants are declared in code order (Normal 0 through StuffFree 5), so ordinal()
     * currently equals getValue(). getValue, not the declaration order, is what links a constant
     * to its code.
     */
    enum MealType {
        Normal(MEALTYPE_NORMAL), Pension(MEALTYPE_PENSION), AllInclusive(MEALTYPE_ALLINCLUSIVE),

        Maison(MEALTYPE_MAISON), Stuff(MEALTYPE_STUFF), StuffFree(MEALTYPE_STUFFFREE);

        private int mealVal;

        private MealType(int mv) {
            this.mealVal = mv;
        }

        int getValue() {
            return mealVal;
        }
    }

    /**
     * A code not listed falls to default and gets the number added with no space, so 12 gives
     * "WRONG STATUS12". The labels are fixed English strings, not string resources.
     */
    public static final String getStatusStr(int status) {
        switch (status) {
            case STATUS_RESERVATION:
                return "RESERVATION";
            case STATUS_CANCELED:
                return "CANCELED";
            case STATUS_CHECKED_IN:
                return "CHECKED IN";
            case STATUS_NON_SHOW:
                return "NON SHOW";
            case STATUS_CHECKED_OUT:
                return "CHECKED OUT";
            default:
                return "WRONG STATUS" + String.valueOf(status);
        }
    }
}
