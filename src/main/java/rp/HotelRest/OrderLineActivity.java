/*
 * Edits one order line passed in through intent extras: its quantity, a remark text with a
 * parallel second text, a list of chosen remark ids, a preparation series, a table group and a
 * possibly changed price. onCreate seeds the fields, then fills two spinners and a list of remarks
 * for the item or its category from the database. Buttons and list taps then change totalQty,
 * newPrice, SxolioGrammis and sxolia. SaveAndFinish packs both the starting and the edited values
 * into a RESULT_OK intent, while any other exit leaves the RESULT_CANCELED set in onCreate.
 * Button-driven quantity edits raise iAmChangingQTY so the text watcher skips them.
 */
package rp.HotelRest;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Also serves as the list's view binder, to format the price column of each remark row.
 */
public class OrderLineActivity extends ListActivity implements SimpleCursorAdapter.ViewBinder {
	private EditText olpeQty;
	private EditText olpeSxolio;
	
	private Button	 olpbtAdd, olpbtMinus, olpbtWith,
	 		 olpbtWithOut, olpbtMuch, olpbtLess;
	
	/**
	 * Remark rows listed on screen; the activity manages this cursor, so it is not closed by hand.
	 */
	private Cursor sxolioCursor;
	/**
	 * Series rows behind the preparation spinner; closed by hand in onStop or onDestroy.
	 */
	private Cursor cursor; //cursor gia seires
	private SQLiteDatabase db;
	private ConData conData;
	private Spinner oldspSeiraProetoimasias;
	private Spinner oldTrapeziGroup;
	private ArrayList<String> listOfTableGroup;
	
 
	
/*
 *  globals
 */
	private PriceListLine priceListItem; // cursor items from pricelist
	private OrderLine orderline; // cursor items from orderlines
	/**
	 * totalQty is the live quantity and initialQty the one received; newPrice starts at
	 * initialPrice and moves with remark taps, while mPrice is what clear-all resets it to.
	 */
	private double totalQty, initialQty,  mPrice, newPrice, initialPrice;
	/**
	 * Raised while the code itself writes the quantity box, so the watcher does not parse that
	 * text back.
	 */
	private boolean iAmChangingQTY = false;
	/**
	 * SxolioGrammis mirrors the remark box and grows with presets and taps; SxolioGrammis2 grows
	 * in step from the NAME2 column; initialSxolio is returned unchanged for comparison.
	 */
	private String SxolioGrammis, SxolioGrammis2, initialSxolio;
	/**
	 * currentGroup and maxGroup come from the extras and go back out as received; selectedGroup is
	 * read from the spinner only at save; listShown passes through untouched.
	 */
	private int selectedGroup, currentGroup, maxGroup, listShown;
	/**
	 * Ids of tapped remarks in tap order, duplicates kept; turned to and from text with the
	 * Globals helpers.
	 */
	private ArrayList<Integer> sxolia;
	/**
	 * Decides whether remark prices count, both in the list and in price changes.
	 */
	private int mealType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);  
		
		setContentView(R.layout.orderlinepage);

		
		olpeQty = (EditText)(findViewById(R.id.olpeQty));
		olpeQty.addTextChangedListener(tQtyWatcher);
		olpeSxolio = (EditText)(findViewById(R.id.olpeSxolio));
		olpbtAdd = (Button)findViewById(R.id.olpbtAdd);
		olpbtMinus = (Button)findViewById(R.id.olpbtMinus);
		olpbtWith = (Button)findViewById(R.id.olpbtWith);
		olpbtWithOut = (Button)findViewById(R.id.olpbtWithOut);
		olpbtMuch = (Button)findViewById(R.id.olpbtMuch);
		olpbtLess = (Button)findViewById(R.id.olpbtLess);
		oldspSeiraProetoimasias = (Spinner) findViewById(R.id.oldspSeiraProetoimasias);
		oldTrapeziGroup = (Spinner) findViewById(R.id.oldTrapeziGroup);

		conData = new ConData(this);
		// One readable handle serves both the series query and the remark query.
		db= conData.getReadableDatabase();
		
		priceListItem = new PriceListLine();
		orderline = new OrderLine();
		
		// Extras are read on every creation, also with a saved state, so a recreated screen gets
		// its fields and spinner adapters again; the boxes and spinners restore their own state.
		{
			Intent intent = getIntent();
			
			orderline.order = intent.getIntExtra("ORDER", 0);
			
			priceListItem.mtrl = intent.getIntExtra("MTRL",0);
			priceListItem.pricelistGroup = intent.getIntExtra("PRICELISTGROUP",0);
			priceListItem.pricelist = intent.getIntExtra("PRICELIST",0);
			priceListItem.pricelistline = intent.getIntExtra("PRICELISTLINE",0);
			priceListItem.category  = intent.getIntExtra("CATEGORY",0);
			

			orderline.mtrl = priceListItem.mtrl;


			priceListItem.name  = intent.getStringExtra("MTRLNAME");
			orderline.mtrlName = priceListItem.name;
			
			setTitle(orderline.mtrlName);
		
			listShown   = intent.getIntExtra("listShown",0);
			
			orderline._id = intent.getIntExtra("ORDERLINE", 0);
			// finish() does not end onCreate, so the rest still runs and builds the screen before
			// it closes.
			if (orderline._id == 0) {
				this.setResult(RESULT_CANCELED, new Intent());
				finish();
			}
			totalQty = intent.getDoubleExtra("TEMPQTY",0);
			initialPrice = intent.getDoubleExtra("INITIALPRICE", 0);
			mPrice = intent.getDoubleExtra("MPRICE", 0);
			// The price starts from INITIALPRICE, though clear-all goes back to MPRICE instead.
			newPrice = initialPrice;
			initialQty = totalQty;
			// The watcher is already attached and its flag is down, so this text is parsed back
			// into totalQty.
			olpeQty.setText(Globals.doubleToFixedDigitsOrNoDigitsString(totalQty,Globals.DIGITS_UNITS));

			if (intent.hasExtra("SXOLIO")) {
				initialSxolio = intent.getStringExtra("SXOLIO");

				// An empty SXOLIO leaves the box blank and the remark text empty.
				if (initialSxolio != null && initialSxolio.length() > 0) {
					olpeSxolio.setText(initialSxolio);
					SxolioGrammis = initialSxolio;
				}
				else
					SxolioGrammis = "";
			}
			else{
				SxolioGrammis = "";
				initialSxolio = "";
			}
			if (intent.hasExtra("REMARKS2")) 
				SxolioGrammis2 = intent.getStringExtra("REMARKS2");
			else
				SxolioGrammis2 = "";

			// A missing SXOLIA starts an empty list, so taps and clear-all have a list to work on.
			if (intent.hasExtra("SXOLIA"))
				sxolia = Globals.ArrayFromString(intent.getStringExtra("SXOLIA"));
			else
				sxolia = new ArrayList<Integer>();
			
			mealType = intent.getIntExtra("MEALTYPE",0);


			//seires
			cursor = db.query(SeiraProetoimasias.TABLE_NAME,
					SeiraProetoimasias.SELECT_CLAUSE,
					"",null, null, null, "_id");
			// Every series row, ordered by _id, shows its NAME column in the spinner's text1 view.
			String[] from = { "NAME" };
			int[] to = { android.R.id.text1 };

			SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_spinner_item, // layout
					cursor, from, to);// DataSource,from, to
			cursorAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// With a cursor adapter each spinner item id is that row's _id, which SaveAndFinish
			// sends back.
			oldspSeiraProetoimasias.setAdapter(cursorAdapter);
			//default seira
			if (intent.hasExtra("SEIRAPROETOIMASIAS")) {
				// Walks the series rows to the one whose _id matches the extra, so the spinner can
				// select that position; a series not in the table leaves it on its first row.
				cursor.moveToFirst();

				while (!cursor.isAfterLast() && cursor.getInt(cursor
						.getColumnIndex("_id")) != intent
						.getIntExtra("SEIRAPROETOIMASIAS", 0)) {
					cursor.moveToNext();
				}

				if (!cursor.isAfterLast())
					oldspSeiraProetoimasias.setSelection(cursor.getPosition());
			}
			// A missing extra leaves the field at its default 0.
			if(intent.hasExtra("CURRENTGROUP"))
				currentGroup = intent.getIntExtra("CURRENTGROUP", 0);
			
			if(intent.hasExtra("MAXGROUP"))
				maxGroup = intent.getIntExtra("MAXGROUP", 0);

			listOfTableGroup = new ArrayList<String>();
			// maxGroup 3 gives the labels "1", "2", "3"; 0 or less gives the single label "1".
			if(maxGroup>0)
				for(int i = 0 ; i < maxGroup ; i++)
					listOfTableGroup.add(Integer.valueOf(i+1).toString());
			else
				listOfTableGroup.add("1");
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, listOfTableGroup);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			oldTrapeziGroup.setAdapter(adapter);
			
			// Labels start at 1 and positions at 0, so group 2 selects position 1; group 0 keeps
			// the first item.
			if(currentGroup>0)
				oldTrapeziGroup.setSelection(currentGroup-1);	
			oldTrapeziGroup.setPromptId(R.string.op_tablegroup);
			
			
		}
		if (savedInstanceState != null) {
			// What the presets changed is kept over a recreation, as the boxes keep their text.
			newPrice = savedInstanceState.getDouble("NEWPRICE", newPrice);
			SxolioGrammis = savedInstanceState.getString("SXOLIO", SxolioGrammis);
			SxolioGrammis2 = savedInstanceState.getString("REMARKS2", SxolioGrammis2);
			// The fallback SxoliaString() is the list just read from the extras.
			sxolia = Globals.ArrayFromString(savedInstanceState.getString("SXOLIA", SxoliaString()));
		}
		// With the text selected, typing replaces the quantity instead of adding to it.
		olpeQty.selectAll();
		
		// Leaving without SaveAndFinish reports a cancel.
		setResult(RESULT_CANCELED,new Intent());
		
		//extra sxolia		
		String q= "SELECT S._id as _id , S.NAME AS NAME, S.PRICE AS PRICE, S.NAME2 , S.SXOLIOTYPE AS SXOLIOTYPE FROM SXOLIO S WHERE S.MTRL="
				+ Integer.valueOf(priceListItem.mtrl).toString()
				+" OR S.CATEGORY=" +Integer.valueOf(priceListItem.category).toString() + " ORDER BY S.ORDERNUMBER" ;

		// Picks remarks tied to this item or to its category, in ORDERNUMBER order; mtrl 12 and
		// category 3 give "WHERE S.MTRL=12 OR S.CATEGORY=3".
		sxolioCursor = db.rawQuery(q, null);
		
		// Targets pair by position with the names in Sxolio.SELECT_CLAUSE; the fifth is 0, which
		// names no view in the row.
		int[] to = new int[] { R.id.sipSxolioID, R.id.sipSxolio, R.id.sipPrice,
				R.id.sipSxolioName2,0 };
		startManagingCursor(sxolioCursor);

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.sxolioitemlist, sxolioCursor,
				Sxolio.SELECT_CLAUSE, to);
		setListAdapter(adapter);
		// The binder takes over only the price column; see setViewValue.
		adapter.setViewBinder(this);
	}

	/**
	 * Releases the series cursor and the database handle when the screen is torn down.
	 */
	@Override
	protected void onDestroy() {
		if (cursor != null)
			cursor.close();

		if (db != null)
			db.close();

		super.onDestroy();
	}

	/**
	 * Saves the preset-driven values under the same keys onCreate reads back; the quantity and
	 * remark boxes keep their own text.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putDouble("NEWPRICE", newPrice);
		outState.putString("SXOLIO", SxolioGrammis);
		outState.putString("REMARKS2", SxolioGrammis2);
		outState.putString("SXOLIA", SxoliaString());
	}

	@Override
	protected void onStop() {
		// Only a screen that is leaving for good lets them go here; one that is merely hidden
		// still uses them when it comes back.
		if (isFinishing() && cursor != null)
			cursor.close();

		if (isFinishing() && db != null)
			db.close();

		super.onStop();
	}
	
	/**
	 * Turns each edit of the quantity box into totalQty; if Globals.getDouble throws, it beeps,
	 * selects the box and leaves totalQty at its last good value.
	 */
	TextWatcher tQtyWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence arg0, int start, int count, int after) {
			
		}
		@Override
		public void afterTextChanged(Editable s) {
			if (iAmChangingQTY)
				return;
			try {
				totalQty = Globals.getDouble(olpeQty.getText().toString());
			}
			catch (Exception e) {
				Globals.Beep(getApplicationContext());
				olpeQty.selectAll();
			}
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
	
	/**
	 * Presets append a word to SxolioGrammis and rewrite the box from it, so text typed straight
	 * into the box since the last rewrite is replaced; the box is read back only in SaveAndFinish.
	 */
	public void clickOnWith(View v) {
		SxolioGrammis += this.getString(R.string.olp_with);
		olpeSxolio.setText(SxolioGrammis);
	}

	public void clickOnWithOut(View v) {
		SxolioGrammis += this.getString(R.string.olp_without);
		olpeSxolio.setText(SxolioGrammis);
	}

	public void clickOnMuch(View v) {
		SxolioGrammis += this.getString(R.string.olp_much);
		olpeSxolio.setText(SxolioGrammis);
	}

	public void clickOnLess(View v) {
		SxolioGrammis += this.getString(R.string.olp_less);
		olpeSxolio.setText(SxolioGrammis);
	}
	
	/**
	 * The flag keeps the watcher from reparsing the formatted text; e.g. 2 becomes 3.
	 */
	public void clickOnAdd(View v) {
		totalQty+=1;
		iAmChangingQTY = true;
		olpeQty.setText(Globals.doubleToFixedDigitsOrNoDigitsString(totalQty,Globals.DIGITS_UNITS));
		iAmChangingQTY = false;
	}
	
	public void clickOnMinus(View v) {
		// At exactly zero, minus saves and closes the screen with quantity 0 instead of going to
		// -1.
		if (totalQty==0) {
			SaveAndFinish(false);
			return;
		}
		totalQty-=1;
		iAmChangingQTY = true;
		olpeQty.setText(Globals.doubleToFixedDigitsOrNoDigitsString(totalQty,Globals.DIGITS_UNITS));
		iAmChangingQTY = false;
	}
	
	/**
	 * Called by save with copyline false and by copy line with true; sends item, order, line id
	 * and both the starting and edited quantity, remark and price, so the caller can see what
	 * changed.
	 */
	private void SaveAndFinish(boolean copyline) {
		Intent i=new Intent();
		
		// Text typed straight into the box is taken here, after any presets.
		SxolioGrammis = olpeSxolio.getText().toString();
		
		i.putExtra("MTRL", orderline.mtrl);

		i.putExtra("ORDER", orderline.order); 
		i.putExtra("TOTALQTY", totalQty);
		i.putExtra("INITQTY", initialQty);
		i.putExtra("SXOLIO", SxolioGrammis);
		
		i.putExtra("INITIALSXOLIO", initialSxolio);
		
		i.putExtra("listShown",listShown);
		
        i.putExtra("MTRLNAME",orderline.mtrlName);
        
        // The series spinner's item id is the _id of the chosen series row.
        i.putExtra("SEIRAPROETOIMASIAS",
                Long.valueOf(oldspSeiraProetoimasias.getSelectedItemId())
                        .intValue());
        
        i.putExtra("ORDERLINE", orderline._id);
        
        i.putExtra("copylinePressed", copyline);
        
        i.putExtra("CURRENTGROUP", currentGroup);
        
        i.putExtra("MAXGROUP", maxGroup);
        
        i.putExtra("NEWPRICE", newPrice);
        
        i.putExtra("INITIALPRICE", initialPrice);
        
        i.putExtra("MPRICE", mPrice);
        
        i.putExtra("REMARKS2", SxolioGrammis2);
		// The chosen label is turned back into a group number, so "3" gives 3; no selection or a
		// label that does not parse gives 0.
		try{
			selectedGroup = Integer.parseInt(oldTrapeziGroup
                    .getSelectedItem().toString());
		}
		catch(Exception e){
			selectedGroup = 0;
		}
        i.putExtra("SELECTEDGROUP", selectedGroup);
        
        i.putExtra("SXOLIA", SxoliaString());

        i.putExtra("CATEGORY", priceListItem.category);
		setResult(RESULT_OK,i);
		finish();
	}

	private String SxoliaString() {
		return Globals.ArrayToString(sxolia);
	}

	public void clickOnSave(View v) {
		SaveAndFinish(false);
	}
	
	/**
	 * Price returns to MPRICE rather than INITIALPRICE, and the title drops the price shown by
	 * remark taps.
	 */
	public void clickOnClearAll(View v) {
		SxolioGrammis = "";
		SxolioGrammis2 = "";
		olpeSxolio.setText("");
		newPrice = mPrice;
		sxolia.clear();
		setTitle(orderline.mtrlName);
	}
	
	/**
	 * A tap adds the remark's NAME and NAME2, each after a space, to the two texts; e.g. "" and
	 * NAME "cheese" give " cheese". Its type may then change the price or the quantity.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		sxolioCursor.moveToPosition(position);

		SxolioGrammis = SxolioGrammis + " "
		+ sxolioCursor.getString(sxolioCursor
				.getColumnIndex("NAME"));
		SxolioGrammis2 = SxolioGrammis2+ " "+ 
				sxolioCursor.getString(sxolioCursor.getColumnIndex("NAME2"));
		
		// The same remark tapped twice is listed twice.
		sxolia.add(Long.valueOf(id).intValue());
		
		olpeSxolio.setText(SxolioGrammis);
		
		int sxolioType = sxolioCursor.getInt(sxolioCursor.getColumnIndex("SXOLIOTYPE"));
		double ChangeAmount = sxolioCursor.getDouble(sxolioCursor.getColumnIndex("PRICE"));
		// only meal types 0 and 4 carry a price
		if (mealType != G.MEALTYPE_NORMAL && mealType != G.MEALTYPE_STUFF)
			ChangeAmount = 0;
		
		// With newPrice 8.00 and PRICE 1.50, AFAIRESI gives 6.50, PROSTHESI 9.50 and ALLAGI 1.50;
		// for other meal types ChangeAmount is 0, so ALLAGI sets the price to 0. Types not listed
		// change only the texts.
		switch (sxolioType) {
		case Sxolio.SXOLIO_TYPE_AFAIRESI:
			newPrice = newPrice - ChangeAmount;
			setTitle("New Price :" + Globals.doubleToFixedDigitsString(newPrice, Globals.DIGITS_PRICE) + " :"	+orderline.mtrlName);
			break;
			
		case Sxolio.SXOLIO_TYPE_PROSTHESI:
			newPrice = newPrice + ChangeAmount;
			setTitle("New Price :" + Globals.doubleToFixedDigitsString(newPrice, Globals.DIGITS_PRICE) + " :"	+orderline.mtrlName);
			break;
		case Sxolio.SXOLIO_TYPE_ALLAGI:
			newPrice = ChangeAmount;
			setTitle("New Price :" + Globals.doubleToFixedDigitsString(newPrice, Globals.DIGITS_PRICE) + " :"	+orderline.mtrlName);
			break;
		// Quantity is divided by 1000, so 250 becomes 0.25; each further tap divides again.
		case Sxolio.SXOLIO_TYPE_GRAMMARIA:
			iAmChangingQTY = true;
			totalQty /= 1000;
			olpeQty.setText(Globals.doubleToFixedDigitsString(totalQty, Globals.DIGITS_UNITS));
			iAmChangingQTY = false;
			break;
		// The price is asked in a dialog; the remark id is already in sxolia, so cancel keeps the
		// remark and the old price.
		case Sxolio.SXOLIO_TYPE_EROTISI:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.olp_setPrice);

			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			alert.setView(input);

			alert.setPositiveButton(R.string.olp_setPriceOK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  // A confirmed entry replaces newPrice outright, whatever the meal type.
			  newPrice = Globals.getDouble(input.getText().toString());
			  setTitle("New Price :" + Globals.doubleToFixedDigitsString(newPrice, Globals.DIGITS_PRICE) + " :"+orderline.mtrlName);
			  }
			});

			alert.setNegativeButton(R.string.olp_setPriceCancel, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    dialog.cancel();
			  }
			});

			alert.show();
			break;
		}
	}

	/**
	 * The index is the cursor's, so 2 is PRICE in the remark query's column order; a zero price,
	 * or any price when the meal type carries none, shows blank. Returning true stops default
	 * binding, false lets other columns bind as text.
	 */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		
		if(columnIndex==2){
						
			double val=cursor.getDouble(columnIndex);
			if (this.mealType != G.MEALTYPE_NORMAL && mealType != G.MEALTYPE_STUFF)
				val = 0;
			
			if(val!=0)
				((TextView)view).setText(Globals.doubleToFixedDigitsString(val, Globals.DIGITS_PRICE));
			else 
				((TextView)view).setText("");

			return true;
		}

		return false;
	}

	/**
	 * Same as save, but the caller is told the copy-line button was pressed.
	 */
	public void copylineClicked(View v){
		SaveAndFinish(true);
	}
}
