/*
 * Lets the user enter one waiter's takings for a shift line: cash, number and amount of charges,
 * and number and amount of cards. The line is found in the application's currentShiftLines by the
 * three ids that ShiftActivity puts in the intent. Every edit is written straight into that shared
 * line through calcTotal, which also shows the new total. A copy taken on open keeps the earlier
 * amounts: Back writes them back and returns RESULT_CANCELED, while OK keeps the edits and returns
 * RESULT_OK.
 */
package rp.HotelRest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class ShiftLineCountActivity extends Activity {

	Shift currentShift;
	ArrayList<ShiftLines> currentShiftLines;
	ArrayList<Waiter> waiters;
	/**
	 * The shared line being edited, so the changes reach ShiftActivity without any copy back.
	 */
	ShiftLines Line;

	
	TextView totalAmount;
	TextView waiterName;
	
	int shiftid ;
	int shiftLinesid ;
	int waiterid ;

	/**
	 * Amounts the line had on first open, used by Back to undo the edits.
	 */
	ShiftLines original;
	EditText cash;
	EditText numcharges;
	EditText charges;
	EditText numcards;
	EditText cards;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shiftlinecount);
		
		cash = (EditText) findViewById(R.id.slcCash);
		cash.addTextChangedListener(textWatcher);
		
		numcharges = (EditText) findViewById(R.id.slcNumCharges);
		numcharges.addTextChangedListener(textWatcher);
		
		charges = (EditText) findViewById(R.id.slcCharges);
		charges.addTextChangedListener(textWatcher);
		
		numcards = (EditText) findViewById(R.id.slcNumCards);
		numcards.addTextChangedListener(textWatcher);
		
		cards = (EditText) findViewById(R.id.slcCards);
		cards.addTextChangedListener(textWatcher);
		
		waiterName = (TextView) findViewById(R.id.slcWaiter);
		totalAmount = (TextView) findViewById(R.id.slcTotal);
		
		currentShift = ((HotelRest)getApplication()).currentShift;
		currentShiftLines = ((HotelRest)getApplication()).currentShiftLines;
		waiters = ((HotelRest)getApplication()).waiters;

		// Also when recreated: the intent still names the line.
		Intent i = getIntent();
		shiftid = i.getIntExtra(ShiftActivity.SHIFTID, 0);
		shiftLinesid = i.getIntExtra(ShiftActivity.SHIFTLINESID, 0);
		waiterid = i.getIntExtra(ShiftActivity.WAITERID, 0);
		// The first line whose shift, line and waiter ids all match becomes Line.
		for (ShiftLines sl : currentShiftLines) {
			if(sl.shiftID == shiftid && sl.shiftlinesID == shiftLinesid && sl.waiter._id == waiterid) {
				Line = sl;
				break;
			}
		}

		original = new ShiftLines(Line);
		if (savedInstanceState != null) {
			// Back still restores the amounts the line had when the screen first opened.
			double[] o = savedInstanceState.getDoubleArray("original");
			original.ccash = o[0];
			original.cchargesnum = (int) o[1];
			original.cchargeamnt = o[2];
			original.ccardsnum = (int) o[3];
			original.ccardsamnt = o[4];
			original.ctotamnt = o[5];
		}
		// Filled from the copy: each field's watcher sets the line from all fields, the empty ones as 0.
		if (original.ccash !=0 ) cash.setText(Globals.doubleToFixedDigitsString(original.ccash, Globals.DIGITS_PRICE));
		if (original.cchargesnum !=0 ) numcharges.setText(Integer.valueOf(original.cchargesnum).toString());
		if (original.cchargeamnt !=0 ) charges.setText(Globals.doubleToFixedDigitsString(original.cchargeamnt, Globals.DIGITS_PRICE));
		if (original.ccardsnum !=0 ) numcards.setText(Integer.valueOf(original.ccardsnum).toString());
		if (original.ccardsamnt !=0 ) cards.setText(Globals.doubleToFixedDigitsString(original.ccardsamnt, Globals.DIGITS_PRICE));
		if (Line.ctotamnt !=0) 	totalAmount.setText(Globals.doubleToFixedDigitsString(Line.ctotamnt, Globals.DIGITS_PRICE));
		waiterName.setText(Line.waiter.name);

	}
	
	/**
	 * Reads all five fields into Line whenever any one of them changes, with a blank field read as
	 * 0, then shows Line.getTotal() with the price digits.
	 */
	private void calcTotal() {
		if(!cash.getText().toString().equals("")) Line.ccash = Globals.getDouble(cash.getText().toString()); else Line.ccash = 0;
		if(!numcharges.getText().toString().equals("")) Line.cchargesnum = Integer.parseInt(numcharges.getText().toString()); else Line.cchargesnum = 0;
		if(!charges.getText().toString().equals("")) Line.cchargeamnt = Globals.getDouble(charges.getText().toString()); else Line.cchargeamnt = 0;
		if(!numcards.getText().toString().equals("")) Line.ccardsnum = Integer.parseInt(numcards.getText().toString()); else Line.ccardsnum = 0;
		if(!cards.getText().toString().equals("")) Line.ccardsamnt = Globals.getDouble(cards.getText().toString()); else Line.ccardsamnt = 0;
		totalAmount.setText(Globals.doubleToFixedDigitsString(Line.getTotal(), Globals.DIGITS_PRICE));
	}
	
	/**
	 * Only afterTextChanged does any work, so the total follows each finished edit of any field.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			calcTotal();
		}
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putDoubleArray("original", new double[] {original.ccash, original.cchargesnum,
				original.cchargeamnt, original.ccardsnum, original.ccardsamnt, original.ctotamnt});
	}

	@Override
	public void onBackPressed() {
		// Writes the opening amounts back into the shared line, so leaving with Back discards the
		// edits.
		Line.reSet(original);
		Intent _data = new Intent();
		setResult(RESULT_CANCELED,_data);
		finish();
	}
	
	public void btOkClicked(View view) {
		// The edits are already in the shared line, so OK only reports RESULT_OK.
		Intent _data = new Intent();
		setResult(RESULT_OK,_data);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the menu stays empty.
		return true;
	}

}
