/*
 * Holds one waiter's line within a shift: order totals, the counted cash, charge and card amounts,
 * and flags for pending edits. getTotal rebuilds ctotamnt from the three counted amounts. The copy
 * constructor and reSet move the counted fields between lines; the copy constructor also copies
 * the ids, prsn and the shared waiter reference.
 */
package rp.HotelRest;

import java.util.Date;

public class ShiftLines {
	public int shiftID;
	public int shiftlinesID;
	public int prsn;
	public int waiterID;
	public Waiter waiter;
	public int continuedshift;
	public int totorders;
	public double totamnt;
	public int totpax;
	public int orderstart;
	public int orderfinish;
	public Date timestart;
	public Date ctime;
	
	public double ccash;
	public int cchargesnum;
	public double cchargeamnt;
	public int ccardsnum;
	public double ccardsamnt;
	public double ctotamnt;

	public double diffamnt;
	public boolean isDirty;
	public boolean toBeRemoved;
	public boolean toBeAdded;
	
	/**
	 * The same checkbox means different things: for a waiter already in shift it marks the line
	 * for removal, otherwise for addition. The waiter field must be set before this is called.
	 */
	public void CheckClicked(boolean isChecked){
		if (waiter.inShift) toBeRemoved = isChecked;
		else toBeAdded = isChecked;
		
	}

	public void ContinuedClicked(boolean isChecked){
		if (isChecked) {
			continuedshift = 1;
		} else {
			continuedshift = 0;
		}
	}
	
	/**
	 * Overwrites the stored total every time it is called. For example, 50 cash + 30 cards + 20
	 * charges stores and returns 100.
	 */
	public double getTotal(){
		ctotamnt = ccash + ccardsamnt + cchargeamnt; 
		return ctotamnt;
	}
	
	//Constructors:
	public ShiftLines(){
		
	}
	
	public ShiftLines(ShiftLines cShiftLines) {
		shiftID = cShiftLines.shiftID;
		shiftlinesID = cShiftLines.shiftlinesID;
		prsn = cShiftLines.prsn;
		waiter = cShiftLines.waiter;
		ccash = cShiftLines.ccash;
		cchargesnum = cShiftLines.cchargesnum;
		cchargeamnt = cShiftLines.cchargeamnt;
		ccardsnum  =cShiftLines.ccardsnum;
		ccardsamnt = cShiftLines.ccardsamnt;
		ctotamnt = cShiftLines.ctotamnt;
	}
	
	/**
	 * Restores only the counted amounts, and only when both shiftID and shiftlinesID match. A line
	 * from another shift or row leaves this one unchanged.
	 */
	public void reSet(ShiftLines cShiftLines){
		if (shiftID == cShiftLines.shiftID &&
			shiftlinesID == cShiftLines.shiftlinesID) {
			ccash = cShiftLines.ccash;
			cchargesnum = cShiftLines.cchargesnum;
			cchargeamnt = cShiftLines.cchargeamnt;
			ccardsnum  =cShiftLines.ccardsnum;
			ccardsamnt = cShiftLines.ccardsamnt;
			ctotamnt = cShiftLines.ctotamnt;
		}
	}
	
}
