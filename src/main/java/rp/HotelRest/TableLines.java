/*
 * Builds table rows one attribute at a time and keeps them in two lists: alltrapezia holds every
 * committed row, and trapezia is the view that SetPostoSub narrows and SetAllTrapezia restores. A
 * caller sets fields with addAtribute, may adjust totals with calcTM, and commits the row with
 * addLine, which starts the next one. Selection is set across all rows, while lookups scan only
 * the filtered view.
 */
package rp.HotelRest;

import java.text.ParseException;
import java.util.ArrayList;

public class TableLines {
	
	public ArrayList<Trapezi> trapezia;
	public ArrayList<Trapezi> alltrapezia;
	private Trapezi currentLine;
	
	public TableLines(){
		trapezia = new ArrayList<Trapezi>();
		alltrapezia = new ArrayList<Trapezi>();
		currentLine = new Trapezi();
	}
	
	/**
	 * Names must match exactly and unknown ones are ignored; decimals take a comma, so "12,50"
	 * becomes 12.5, and a non-numeric value for a number throws NumberFormatException.
	 */
	public void addAtribute(String col, String val) {
		if(col.equals("TRAPEZI"))
			currentLine._id = Integer.parseInt(val);
		else if(col.equals("CODE"))
			currentLine.code = val;
		else if(col.equals("NAME"))
			currentLine.name = val;
		else if(col.equals("ORDERS"))
			currentLine.numberOfOrders = Integer.parseInt(val);
		else if(col.equals("ORDEREDLINES"))
			currentLine.linesOrdered = Integer.parseInt(val);
		else if(col.equals("RECEIPTLINES"))
			currentLine.linesReceipt = Integer.parseInt(val);
		else if(col.equals("PAYEDLINES"))
			currentLine.linesPayed = Integer.parseInt(val);
		else if(col.equals("DUEDAMNT"))
			currentLine.duedamnt = Double.parseDouble(val.replace(',', '.'));
		else if(col.equals("SUMAMNT"))
			currentLine.sumamnt = Double.parseDouble(val.replace(',', '.'));
		else if(col.equals("PAYABLE"))
			currentLine.payable = Double.parseDouble(val.replace(',', '.'));
		else if(col.equals("ROOM"))
			currentLine.room_id = Integer.parseInt(val);
		else if(col.equals("ROOMNAME"))
			currentLine.roomNumber = val;
		else if(col.equals("CCCHRORDER"))
			currentLine.order_id = Integer.parseInt(val);
		else if(col.equals("LASTORDERDATE")){
			// An empty or null date is skipped, and a parse failure leaves the field unchanged.
			if(val != null && !val.equals("")){
				try {
					currentLine.lastOrderDate = Globals.dateFormat.parse(val);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
				
				}
			}
		}else if(col.equals("POSTOSUB"))
			currentLine.postoSubID = Integer.parseInt(val);
		else if(col.equals("WAITER"))
			currentLine.waiterID = Integer.parseInt(val);
		else if(col.equals("PASO1PRINTED"))
			currentLine.paso1Printed = Integer.parseInt(val)<=0?false:true;
		else if(col.equals("PASO2PRINTED"))
			currentLine.paso2Printed = Integer.parseInt(val)<=0?false:true;
		else if(col.equals("PASO3PRINTED"))
			currentLine.paso3Printed = Integer.parseInt(val)<=0?false:true;
		else if(col.equals("TOTTM"))
			currentLine.totTM = Double.parseDouble(val.replace(',', '.'));
		else if(col.equals("UNPAIDTM"))
			currentLine.unpaidTM = Double.parseDouble(val.replace(',', '.'));
		else if(col.equals("PAYABLETM"))
			currentLine.payableTM = Double.parseDouble(val.replace(',', '.'));
		else if(col.equals("KEYID"))
			currentLine.keyID = val;
		else if(col.equals("KEYIDLINES"))
			currentLine.keyIDSelected = Integer.parseInt(val)<=0?false:true;
		else if(col.equals("FHMASID"))
			currentLine.fhmasID = Integer.parseInt(val);
		else if(col.equals("FHMASTABLENUMBER"))
			currentLine.fhmasTableNumber = Integer.parseInt(val);
	}

	
	public void addLine() {
		// A row without a non-zero TRAPEZI is dropped, but currentLine is kept, so its fields
		// carry into the next row.
		if(currentLine._id == 0)
			return;
		trapezia.add(currentLine);
		alltrapezia.add(currentLine);
		currentLine = new Trapezi();
	}
	
	//Set the selected table
	public void setSelected(Trapezi trapezi){
		// Every table is updated, also those the current filter hides, so one table stays selected.
		for (Trapezi trapezaki : alltrapezia) {
			if(trapezi == trapezaki)
				trapezaki.selected = true;
			else
				trapezaki.selected = false;
		}
	}
	//Set the selected table by its trapezi id
	public void setSelected(int selected){
		// An id that matches nothing leaves every table unselected.
		for (Trapezi trapezaki : alltrapezia) {
			if(trapezaki._id == selected)
				trapezaki.selected = true;
			else
				trapezaki.selected = false;
		}
	}
	
	/**
	 * Searches only the filtered view, so a table hidden by SetPostoSub gives null.
	 */
	public Trapezi getSelected(int id){
		for (Trapezi trapezaki : trapezia) {
			if(trapezaki._id==id)
				return trapezaki;
		}
		return null;
	}
	
	public Trapezi getKeyIDSelected(){
		for (Trapezi trapezaki : trapezia) {
			if(trapezaki.keyIDSelected)
				return trapezaki;
		}
		return null;
	}
	
	public int getSelectedPosition(int id){
		int i=0; 
		for (Trapezi trapezaki : trapezia) {
			if(trapezaki._id==id)
				return i;
			else
				i++;
		}
		// With no match this is the count of the view, e.g. 3 for three rows.
		return i;
	}
	
	public void SetPostoSub(int postoSubID){
		// Rebuilds the view from the same objects, so changes made through either list show in
		// both.
		trapezia.clear();
		for (Trapezi trapezaki : alltrapezia) {
			if(trapezaki.postoSubID == postoSubID)
				trapezia.add(trapezaki);
		}
	}
	
	public void SetAllTrapezia(){
		trapezia.clear();
		for (Trapezi trapezaki : alltrapezia) {
			trapezia.add(trapezaki);
		}
	}
	
	/**
	 * Works on currentLine, so it must run before addLine. Outside test mode sumamnt 50 with totTM
	 * 5 becomes 45 and redTM is set; in test mode the amounts stay and only showTM is set.
	 */
	public void calcTM(){
		boolean test = Prefs.getTestModeActive();
		
		if(currentLine.totTM>0.009){
			currentLine.showTM = true;
			if(!test){
				currentLine.sumamnt -= currentLine.totTM ;
				currentLine.redTM = true;
			}else{
				currentLine.redTM = false;
			}
		}
		
		if(currentLine.unpaidTM>0.009){
			if(!test)
				currentLine.duedamnt -= currentLine.unpaidTM;
		}
		
		if(currentLine.payableTM>0.009){
			if(!test)
				currentLine.payable -= currentLine.payableTM;
		}
	}
}
