/*
 * A pick list that loads every STUFF row, keeps those matching the requested TYPE and returns the
 * tapped entry to the caller. The result carries the entry's id, trdr and name, plus the TYPE,
 * GROUP and PAREA_INDEX the screen was started with. The result is preset to cancelled in
 * onCreate. onStop and onDestroy set it to cancelled again only while nothing has been picked, so
 * a chosen item's OK result is not overwritten.
 */
package rp.HotelRest;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class StuffActivity extends ListActivity {
	
	public static final int STUFF_MAISON = 0;
	public static final int STUFF_STUFF = 1;
	
	private SQLiteDatabase db;
	private ConData conData;
	private Cursor cursor;
	/**
	 * Set only by a list click. It stops the lifecycle callbacks from replacing the OK result.
	 */
	private Boolean isSomethingChecked = false;
	private int type;
	private int group;
	private int parea_index;
	
	private ArrayList<Stuff> Lines;
	private StuffAdapter adapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
         setContentView(R.layout.stuffactivity);
         
         conData = new ConData(this);
         db = conData.getWritableDatabase();
         
         Intent intent = getIntent();
         type = intent.getIntExtra("TYPE", STUFF_MAISON); 
         group = intent.getIntExtra("GROUP", 1);
         parea_index = intent.getIntExtra("PAREA_INDEX", 0);
         
         Lines = new ArrayList<Stuff>();
         // Lines must be filled before the adapter is built, because the adapter wraps this same
         // list object.
         ReadStuff();
      
         adapter = new StuffAdapter();
 		
         setListAdapter(adapter);
         setResult(RESULT_CANCELED, new Intent());
    }
	
	private void ReadStuff(){
		// Reads every row unfiltered and filters by type in Java below. dscprc and password are
		// selected but never copied into the objects.
		cursor = db.query(Stuff.TABLE_NAME, Stuff.SELECT_CLAUSE, null, null,
							null, null, null);
		startManagingCursor(cursor);
		Stuff cStuff;
		cursor.moveToFirst();
		Lines.clear();
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and the list stays empty.
		while (!cursor.isAfterLast()) {
			cStuff = new Stuff();
			cStuff._id = cursor.getInt(cursor.getColumnIndex(Stuff.cID));
			cStuff.trdr = cursor.getInt(cursor.getColumnIndex(Stuff.cTRDR));
			cStuff.name = cursor.getString(cursor.getColumnIndex(Stuff.cNAME));
			cStuff.mealTypesCan = cursor.getString(cursor.getColumnIndex(Stuff.cMEALTYPESCAN));
			// A row tagged with both meal types is listed under either type. A TYPE other than
			// STUFF_MAISON or STUFF_STUFF yields an empty list.
			if (type == STUFF_MAISON && cStuff.isMaison()) {
				Lines.add(cStuff);
			} else if (type == STUFF_STUFF && cStuff.isStuff()){
				Lines.add(cStuff);
			}
			cursor.moveToNext();
		}
		stopManagingCursor(cursor);
		cursor.deactivate();
		cursor.close();
		
	}
	
	protected void onDestroy() {
		super.onDestroy();
		conData.close();
		if (isSomethingChecked == false){
			setResult(RESULT_CANCELED, new Intent());
		}
	}
	
	protected void onStop() {
		if (isSomethingChecked == false){
			setResult(RESULT_CANCELED, new Intent());
		}
		super.onStop();
	}
	
	/**
	 * position indexes Lines directly, which holds because the adapter displays that same list in
	 * the same order.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {

		isSomethingChecked = true;
		Intent intent = new Intent();
		intent.putExtra("STUFF_ID", Lines.get(position)._id);
		intent.putExtra("STUFF_TRDR", Lines.get(position).trdr);
		intent.putExtra("STUFF_TYPE", type);
		intent.putExtra("STUFF_NAME", Lines.get(position).name);
		intent.putExtra("GROUP", group);
		intent.putExtra("PAREA_INDEX", parea_index);
		
		setResult(RESULT_OK, intent);
		finish();
		
	}
	
	
	private class StuffAdapter extends ArrayAdapter<Stuff> {

		public StuffAdapter() {
			super(StuffActivity.this, R.layout.stuffitem, Lines);
		};

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row for every call instead of reusing convertView.
			View itemView = getLayoutInflater().inflate(R.layout.stuffitem, null);
			TextView siStuffName = (TextView) itemView.findViewById(R.id.siStuffName);
			siStuffName.setText(Lines.get(position).name);
			
			return itemView;
		}
	}
	
	
}
