/*
 * Holds one tip row as returned by the server; Gson fills the public fields by name, and
 * TipCancelActivity toggles selected for highlighting.
 */
package rp.HotelRest;

import java.util.Date;

public class TipModel {
	public int CCCHRORDER;
	public int CCCHRORDERPAY;
	public String TRNDATE;
	
	public int CCCHRTRAPEZI;
	public String TRAPEZI;
	public String TRAPEZINAME; 
	
	public int TIPCCCHRWAITER;
	public String WAITERNAME;
	
	public boolean selected;
	
	public double TIPVAL;
	
	public Date trndateObj;
	
	public int CCCHRTIPMETHOD;
	public String CC;
	public String CM;
	public String ROOMCODE;
	public String ROOMNAME;
	public String TNAME;
	
	
}
