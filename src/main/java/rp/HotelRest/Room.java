/*
 * Holds one room's stay, guest, meal and charge-limit data, plus checks built on those fields. The
 * constructor runs clearValues for defaults. CheckCanCharge reads hotelDate, status, arrival and
 * departure and writes forbitUse and forbitRoomCharge, so those inputs must be set before it runs.
 * checkCanRoomChargeOptions combines a stored preference with the per-room limit fields to accept
 * or refuse one charge.
 */
package rp.HotelRest;

import java.util.Calendar;
import java.util.Date;

public class Room{
    public int _id;
    public String roomNumber;
    public String guestName;
    public Date arrival;
    public Date departure;
    public String agent;
    public String pax;
    public String board;
    public boolean selected;
    public boolean isAI;
    public String guestNames;
    public int exbeds;
    public int trdr;
    public int rsrvfindoc;
    public int CCCRPHRGC;
    public double FOLIOBALANCE;
    public String HRGCNAME;
    public boolean HRGCDENYRCHOTELREST;
    public double HRGCMAXRCHOTELREST;
    public double HRGCMAXRCTOTAL;
    public int    status;
    public boolean forbitRoomCharge;
    public boolean forbitUse;

    public Date hotelDate;

    public String blockName;
    public String floorName;
    public int floorID;
    public int blockID;
    public int adults;
    public int children;
    public int breakfast;
    public int breakfastEaten;
    public int lunch;
    public int lunchEaten;
    public int dinner;
    public int dinnerEaten;
    public boolean eatenAll;
    public boolean eatenSome;

    public Date lasteatDate;
    public String lasteatMeal;
    public String lasteatPosto;
    public String lasteatWaiter;

    /**
     * Planned count minus eaten count, e.g. 3 planned and 1 eaten gives 2; the result goes
     * negative if more were eaten than planned.
     */
    public int BreakFastLeft(){
        return breakfast - breakfastEaten;
    }

    public int LunchLeft(){
        return lunch - lunchEaten;
    }

    public int DinnerLeft(){
        return dinner - dinnerEaten;
    }

    /**
     * Status, hotelDate, meal counts, exbeds, block and floor fields are not set here, so on
     * construction they keep Java defaults.
     */
    public void clearValues(){
        _id = 0;
        roomNumber ="";
        guestName = "";
        arrival = new Date();
        departure = new Date();
        agent = "";
        pax = "";
        board = "";
        guestNames = "";
        trdr = 0;
        rsrvfindoc = 0;
        selected = false;
        isAI = false;
        eatenAll = false;
        eatenSome = false;
        lasteatDate = null;
        lasteatMeal = "";
        lasteatPosto ="";
        lasteatWaiter ="";
        CCCRPHRGC = 0;
        FOLIOBALANCE = 0.0d;
        HRGCNAME = "";
        HRGCDENYRCHOTELREST = false;
        HRGCMAXRCHOTELREST = 0.0d;
        HRGCMAXRCTOTAL = 0.0d;
    }

    public Room(){
        clearValues();
    }

    public boolean isTodayDeparture(){
        // Both sides pass through Globals.removeTime before equals, so only the date parts are
        // compared.
        return Globals.removeTime(new Date()).equals(Globals.removeTime(departure));
    }

    public boolean isTomorrowDeparture(){
        // Tomorrow is the current clock time plus one calendar day.
        Calendar cal =  Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        Date tomorrow = cal.getTime();
        return Globals.removeTime(tomorrow).equals(Globals.removeTime(departure));
    }

    public void CheckCanCharge(){
        // Without a hotel date nothing is forbidden.
        if (hotelDate == null){
            forbitUse = false;
            forbitRoomCharge = false;
        }else{
            // Any status other than the three cases leaves both flags as they were.
            switch (status){
                case G.STATUS_RESERVATION:
                case G.STATUS_CHECKED_IN:
                    // Allowed when the hotel date falls on the arrival or departure day or
                    // strictly between the two full timestamps; with arrival on the 10th,
                    // departure on the 14th and a hotel date of the 16th, all three tests fail and
                    // both flags become true.
                    if (!Globals.removeTime(hotelDate).equals(Globals.removeTime(arrival))
                            && !Globals.removeTime(hotelDate).equals(Globals.removeTime(departure))
                            && !(hotelDate.after(arrival) && hotelDate.before(departure)) ){
                        forbitUse = true;
                        forbitRoomCharge = true;
                    }else{
                        forbitUse = false;
                        forbitRoomCharge = false;
                    }
                    break;
                case G.STATUS_CHECKED_OUT:
                    // After check-out room charges are refused, and use stays allowed only on the
                    // departure day.
                    forbitRoomCharge = true;
                    if (Globals.removeTime(hotelDate).equals(Globals.removeTime(departure))) //SAME DATE CHECK_OUT DAY
                        forbitUse = false;
                    else
                        forbitUse = true;

                    break;
            }
        }
    }

    public boolean checkCanRoomChargeOptions(double inolumentsAmount){
        // 0 not
        // 1 yes
        // 2 optionally check with options
        if (Prefs.getHOTELDENYRC() == Posto.ROOMCHARGES_ACCEPTALL){
            // Any preference value other than the three handled ones also reaches the final true.
            return true;
        }else if (Prefs.getHOTELDENYRC() == Posto.ROOMCHARGES_DENYALL){
            return false;
        }else if (Prefs.getHOTELDENYRC() == Posto.ROOMCHARGES_S1HANDLE){
            if (HRGCDENYRCHOTELREST){
                return false;
            }else{
                // A limit of zero or less means no per-charge limit; with a limit of 50, a 60
                // charge is refused.
                if (HRGCMAXRCHOTELREST > 0) //check the amount
                {
                    if (inolumentsAmount > HRGCMAXRCHOTELREST){
                        return false;
                    }
                }

                if (HRGCMAXRCTOTAL > 0) //check the total
                {
                    // The folio balance plus the new charge must stay within the total, e.g. 180 +
                    // 30 = 210 exceeds 200 and is refused.
                    if (FOLIOBALANCE + inolumentsAmount > HRGCMAXRCTOTAL){
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
