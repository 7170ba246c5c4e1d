/*
 * Lets the user pick a whole quantity from a grid numbered 1 up to the QTY extra, titled with
 * MTRLNAME. A tap returns the number as the double extra QtyOUT, together with the incoming
 * POSITION, under RESULT_OK and closes the screen. Leaving without a tap returns RESULT_CANCELED.
 */
package rp.HotelRest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectQtyActivity extends Activity {

	private GridView grid;
	private ArrayList<String> numbers;
	private double qtyIN;
	private String mtrlName;
	private int position;
	private double qtyOut;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		setContentView(R.layout.selectqtypage);
	 	
		this.grid = (GridView) this.findViewById(R.id.SQPGrid);
		
		Intent intent = this.getIntent();
		// Read on every creation, so a recreated picker shows the same grid.
		this.qtyIN = intent.getDoubleExtra("QTY", 0);
		this.mtrlName = intent.getStringExtra("MTRLNAME");
		this.position = intent.getIntExtra("POSITION", -1);
			 
		this.numbers = new ArrayList<String>();
		this.numbers.clear();
		
		// Stops at the whole part of QTY, so 3.5 gives 1, 2 and 3, and a missing or zero QTY gives
		// an empty grid.
		for(int i=1; i<=this.qtyIN; i++){
			this.numbers.add(Integer.valueOf(i).toString());
		}
		
		this.setTitle(this.mtrlName);
		
		NumbersAdapter numAdapter = new NumbersAdapter();
		
		this.grid.setAdapter(numAdapter);
		
		this.qtyOut = 0;
		
		this.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				
				Intent intent = new Intent();
				// Extras added after this call still arrive, since the same Intent object is
				// handed back on finish.
				setResult(RESULT_OK, intent);
				 
				qtyOut = Double.parseDouble(numbers.get(index));
				intent.putExtra("QtyOUT", qtyOut);
				intent.putExtra("POSITION", position);
				  
				finish();
			}
		});
		
		// Set last in onCreate as the default result; a tap replaces it.
		Intent emptyIntent = new Intent();
		setResult(RESULT_CANCELED, emptyIntent);
	}
	
	private class NumbersAdapter extends ArrayAdapter<String>{

		public NumbersAdapter() {
			super(SelectQtyActivity.this, android.R.layout.simple_list_item_1,
					numbers);
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			
			
			View cat = getLayoutInflater().inflate(R.layout.categoryitems, null);
			
			TextView num = (TextView) cat.findViewById(R.id.categoryName);
			num.setText(numbers.get(index));
			
			// Cycles the background drawable through levels 0 to 8, so index 9 starts over at
			// level 0.
			cat.getBackground().setLevel(index%9);
			
			return cat;
		}
	}
}
