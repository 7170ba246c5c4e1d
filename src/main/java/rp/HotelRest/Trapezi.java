/*
 * Describes a restaurant table both as the local SQLite TRAPEZI table definition and as an
 * in-memory object carrying order, payment, print and key state. The constructor calls
 * clearValues, so every field starts at zero, false or empty, with lastOrderDate set to the
 * creation time. The helper methods derive status from the counters: orders exist when order_id is
 * positive, and receipts or payments are due while ordered lines exceed receipted or paid lines.
 */
package rp.HotelRest;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Trapezi {

	public static String CreateTable = "CREATE TABLE TRAPEZI "
			+ "(_id INTEGER PRIMARY KEY, "
			+ "CODE TEXT NOT NULL , "
			+ "NAME TEXT NOT NULL, "
			+ "HASORDERS INT, "
			+ "NUMBEROFORDERS INT, "
			+ "NUMBEROFRECEIPTS INT, "
			+ "BALANCE REAL, "
			+ "CCCHRORDER INTEGER"
			+ ");";
	
	//List all the columns in the table, in the same order as they are defined
	public static String[] SELECT_CLAUSE = {"_id", "CODE", "NAME", "HASORDERS", "NUMBEROFORDERS", "NUMBEROFRECEIPTS", "BALANCE", "CCCHRORDER"};
	public static String TABLE_NAME ="TRAPEZI";
	
	public int _id;
	public String code;
	public String name;
	public int numberOfOrders;
	public double duedamnt;
	public boolean selected;
	public int linesOrdered;
	public int linesReceipt;
	public int linesPayed;
	public double sumamnt;
	public String roomNumber;
	public int room_id;
	public int order_id;//ccchrorder/trapezicode
	public Date lastOrderDate;
	public double payable;
	public int postoSubID;
	public int waiterID;
	public boolean paso1Printed,paso2Printed,paso3Printed;
	public double totTM, unpaidTM, payableTM; //TrapeziMelous
	public boolean showTM; //TrapeziMelous
	public boolean redTM; //TrapeziMelous
	public String keyID; //QRQODE
	public boolean keyIDSelected; //QRQODE
	public int fhmasID;
	public int fhmasTableNumber;

	public void clearValues()
    {
        _id =0;
        code ="";
        name ="";
        numberOfOrders = 0;
        duedamnt=0;
        selected = false;
        linesOrdered = 0;
        linesReceipt = 0;
        linesPayed = 0;
        sumamnt = 0;
        roomNumber = "";
        room_id = 0;
        order_id=0;
        // Defaults to now, so MinutesFromLastorder gives 0 rather than the time since the epoch
        // for a table that has not been ordered on.
        lastOrderDate = new Date();
        payable = 0;
        postoSubID = 0;
        waiterID=0;
        paso1Printed=paso2Printed=paso3Printed=false;
		totTM=0;
		unpaidTM = 0;
		payableTM=0;
		showTM = false;
		redTM = false;
		keyIDSelected = false;
		keyID = "";
		fhmasID = 0;
		fhmasTableNumber = 0;
    }
	public Trapezi()
	{
		clearValues();
	}
	public boolean HasOrders()
	{
		return (order_id>0);
	}
	public boolean ReceiptsDued()
	{
		// Example: 5 ordered and 3 receipted lines gives 2, so receipts are due; equal counts give
		// false.
		return ((this.linesOrdered-this.linesReceipt)>0);
	}
	public boolean PaymentDued()
	{
		return ((this.linesOrdered-this.linesPayed)>0);
	}
	public int MinutesFromLastorder()
	{
		Date now = new Date();
		long millisFromLastOrder = (now.getTime() - lastOrderDate.getTime());
		// Whole minutes, truncated: 150000 ms is 150 s, and 150/60 gives 2. A lastOrderDate in the
		// future gives a negative result.
		long minutesFromLastOrder = TimeUnit.MILLISECONDS.toSeconds(millisFromLastOrder)/60;
		return (int)minutesFromLastOrder;
	}
	
}
