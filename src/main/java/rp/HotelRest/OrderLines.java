/*
 * Holds order lines built from rows of named attribute values: addAtribute fills a pending line
 * one field at a time, and addLine commits it and starts a fresh one, so all of a row's attributes
 * go in before addLine is called. Decimal fields accept a comma or a dot as separator. Once
 * filled, the list can be totalled, narrowed to one selected line, filtered for test-mode lines,
 * or split into one line per unit.
 */
package rp.HotelRest;

import java.util.ArrayList;

public class OrderLines {
	public  ArrayList<OrderLine> items;
	/**
	 * SumAll, SumSelected and CountSelected are current only after a sum method runs; PAX comes
	 * from a row attribute and is kept here, not on a line.
	 */
	public double SumAll;
	public double SumSelected;
	public int CountSelected;
	public int PAX;
	
	/**
	 * The line being filled by addAtribute, held here until addLine hands it to items.
	 */
	private OrderLine currentLine;
	
	public OrderLines()
	{
		items = new ArrayList<OrderLine>();
		currentLine = new OrderLine();
	}
	
	/**
	 * Names not matched are ignored; a value that does not parse as a number throws to the caller.
	 * E.g. QTY "1,5" becomes 1.5.
	 */
	public void addAtribute(String atribute, String value) {
		if ( atribute.equals("CCCHRORDER") ) 
			currentLine.ccchrorder = Integer.parseInt(value);
		else if ( atribute.equals("CCCHRORDERLINES") )
			currentLine.ccchrorderlines = Integer.parseInt(value);
		else if (atribute.equals("MTRL"))
			currentLine.mtrl = Integer.parseInt(value);
		else if (atribute.equals("MTRLNAME"))
			currentLine.mtrlName = value;
		else if (atribute.equals("QTY"))
		{
			currentLine.qty = Double.parseDouble(value.replace(',', '.'));
			// selectedQty starts as the whole quantity.
			currentLine.selectedQty = currentLine.qty;
		}
		else if (atribute.equals("QTYALL"))
			currentLine.qtyall = Double.parseDouble(value.replace(',', '.'));
		else if (atribute.equals("PRICE"))
			currentLine.price = Double.parseDouble(value.replace(',', '.'));
		else if (atribute.equals("ORDEREDQTY"))
			currentLine.orderedQty = Double.parseDouble(value.replace(',', '.'));
		else if (atribute.equals("SEIRAPROETOIMASIAS"))
			currentLine.seiraProetoimasias = Integer.parseInt(value);
		else if (atribute.equals("CCCTRAPEZIGROUP"))
			currentLine.trapezigroup = Integer.parseInt(value);
		else if (atribute.equals("PAREA"))
			currentLine.trapezigroup = Integer.parseInt(value);
		else if (atribute.equals("ROOM"))
			currentLine.room = value;
		else if (atribute.equals("CCCROOM"))
			currentLine.roomid = Integer.parseInt(value);
		else if (atribute.equals("TRDR"))
			currentLine.trdr = Integer.parseInt(value);
		
		else if (atribute.equals("DISCPRC"))
			currentLine.discprc = Double.parseDouble(value.replace(',', '.'));
		else if (atribute.equals("DISCVAL"))
			currentLine.discval = Double.parseDouble(value.replace(',', '.'));
		else if (atribute.equals("LINEVAL"))
			currentLine.lineval = Double.parseDouble(value.replace(',', '.'));
		
		else if (atribute.equals("APODPRINTED"))
			if (Integer.parseInt(value) == 0)
				currentLine.receiptPrinted = false;
			else
				currentLine.receiptPrinted = true;
		else if (atribute.equals("REMARKS2"))
			currentLine.remarks2 = value;
		else if (atribute.equals("CCCHRMEALTYPE"))
			currentLine.mealType = Integer.parseInt(value);
		else if (atribute.equals("PRICELISTGROUP"))
			currentLine.pricelistgroup = Integer.parseInt(value);
		else if (atribute.equals("PRICELIST"))
			currentLine.pricelist = Integer.parseInt(value);
		else if (atribute.equals("PRICELISTLINE"))
			currentLine.pricelistline = Integer.parseInt(value);
		else if (atribute.equals("SXOLIA"))
			currentLine.sxoliastr = value;
		else if (atribute.equals("REMARKS"))
			currentLine.comments = value;
		else if (atribute.equals("PAX"))
			PAX = Integer.parseInt(value);
		else if (atribute.equals("DPFINDOC"))
			currentLine.dpfindoc = Integer.parseInt(value);
		else if (atribute.equals("INTESTMODE"))
			currentLine.inTM = (Integer.parseInt(value) == 1);

		else if (atribute.equals("EFINDOC"))
			currentLine.efindoc = Integer.parseInt(value);
	}
	
	public int countLinesInTM() {
		int c = 0;
		for(OrderLine line:items) {
			if (line.inTM)
				c++;
		}
		return c;
	}
	
	/**
	 * With test mode active, test-mode lines are only flagged shown; otherwise they are removed,
	 * and if any were removed every remaining line is flagged shown and red. If none were, the
	 * flags are untouched.
	 */
	public void fixShownLines() {
		if (Prefs.getTestModeActive()) {
			for(OrderLine line:items) {
				if (line.inTM)
					line.showTM = true;
			}
		} else {
			// Removals are collected first because removing from items inside its own for-each
			// loop would throw ConcurrentModificationException.
			ArrayList<OrderLine> dellines = new ArrayList<OrderLine>();
			
			for(OrderLine line:items) {
				if (line.inTM)
					dellines.add(line);
			}
			
			if (dellines.size() > 0) {
				items.removeAll(dellines);
				for(OrderLine line:items) {
					line.showTM = true;
					line.redTM = true;
				}
			}
		}
		
	}
	
	public void addLine() {
		// A row with neither an order id nor an item id is dropped.
		if (currentLine.ccchrorder == 0 && currentLine.mtrl == 0)
			return;
		
		items.add(currentLine);
		currentLine = new OrderLine();
	}
	
	public void calcSums_old() {
		SumAll = 0.0;
		SumSelected = 0.0;
		
		for(OrderLine line:items) {
			if (line.selected) {
				// E.g. qty 2, price 5 and discprc 10 give 2 * 5 * 0.9 = 9.0.
				SumSelected+= line.qty * line.price * (1.0 - line.discprc/100.0);
			}
			SumAll+= line.qty * line.price * (1.0 - line.discprc/100.0);
		}
	}
	
	/**
	 * Line values come from getLineVal; lines of other meal types still count as selected, so
	 * CountSelected can exceed the lines summed in SumSelected.
	 */
	public void calcSums() {
		SumAll = 0.0;
		SumSelected = 0.0;
		CountSelected = 0;
		for(OrderLine line:items) {
			// only meal types 0 and 4 add to the sums
			if (line.mealType == G.MEALTYPE_NORMAL || line.mealType == G.MEALTYPE_STUFF) {
				if (line.selected) {
					SumSelected+= line.getLineVal();
					CountSelected++;
				}
				SumAll+= line.getLineVal();
			}
			else
			{
				if (line.selected) {
					CountSelected++;
				}
			}
		}
	}

	
	/**
	 * Compares references, so only that very object is selected; null or a line not in items
	 * clears every flag.
	 */
	public void setSelected(OrderLine xline) {
		for(OrderLine line:items) {
			line.selected = (line == xline);
		}
	
	}
	
	/**
	 * Splits each line above 1 into unit lines: qty 3 gives two copies then the original, all at
	 * 1; qty 2.5 also gives three lines, as the loop runs for i 1 and 2. Lines at 1 or less stay
	 * as they are. Order is kept, and items becomes a new list.
	 */
	public void expandListForCancel() {
		ArrayList<OrderLine> expanded = new ArrayList<OrderLine>();

		for(OrderLine line:items) {
			if (line.qty > 1) {
				for(int i=1;i<line.qty;i++) {
					OrderLine l = OrderLine.getCopy(line);
					l.qty = 1.0;
					expanded.add(l);
				}
				line.qty = 1.0;
				expanded.add(line);
			}
			else
			{
				expanded.add(line);
			}
		}

		
		items = expanded;
	
	}
}
