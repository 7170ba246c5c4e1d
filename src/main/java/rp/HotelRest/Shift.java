/*
 * Holds one shift record: start and finish times and order numbers, totals, posto, hotel date, and
 * a status whose codes are the STATUS constants.
 */
package rp.HotelRest;

import java.util.Date;

public class Shift {
	
	public static final int STATUS_OPEN = 0;
	public static final int STATUS_CLOSED = 1;
	public static final int STATUS_CANCELED = 2;

    public int _id;
    public int lockid;
    public Date timestart;
    public int orderstart;
    public Date timefinish;
    public int orderfinish;
    public double totamnt;
    public int totorders;
    public int totpax;
    public int posto;
    public Date hoteldate;
    public int status;
    public int readShiftID;

}
