/*
 * Lets the user pick the group a table order goes to, from the application's shared group list
 * plus one new group numbered one above maxGroup, and attach a room, maison or stuff choice to a
 * group before returning it. The result stays RESULT_CANCELED until saveAndFinish, which needs a
 * non-zero newGroup and a pareaSelected. Room, maison and stuff choices are made in RoomActivity
 * or StuffActivity, which get the list index and group number as extras; onActivityResult reads
 * them back, updates that entry, makes it the only highlighted one and refreshes the adapter. A
 * scanned key card or a fetched folio either selects the matching group or opens the room picker
 * for the new group.
 */
package rp.HotelRest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class TableGroupActivity extends NfcReaderListActivity{
	private PareaAdapter adapter;
	private EditText papnewGroup;
	/**
	 * Group number returned to the caller: 0 means nothing chosen and blocks saving, and
	 * noGroupClicked sets -1.
	 */
	private int newGroup;
	/**
	 * From the intent; the new group gets maxGroup + 1, so with no extra it is group 1.
	 */
	private int maxGroup;
	private int currentGroup;
	private ArrayList<Parea> parees;
	/**
	 * Holds the same Parea objects as parees plus the new group as the last entry, so room or meal
	 * changes made here also show in the shared list.
	 */
	private ArrayList<Parea> pareesChoice;
	/**
	 * Set by a list click, a result handler or a key card match; saveAndFinish reads the returned
	 * room and meal data from it.
	 */
	private Parea pareaSelected;
	private SQLiteDatabase db;
	private Cursor cursor;
	private ConData conData;
	private Waiter waiter;
	/**
	 * When true, the room picker opens at start and a room result saves and finishes at once.
	 */
	private boolean askForRoom;
	private int order;
	/**
	 * Both flags are set once in checkMaisonStuff and decide whether each row shows its maison and
	 * stuff buttons.
	 */
	private boolean hasMaison = false;
	private boolean hasStuff = false;

	/**
	 * Request codes that onActivityResult switches on to tell which picker answered.
	 */
	public static final int ACTIVITY_RESULT_ROOM = 1;
	public static final int ACTIVITY_RESULT_MAISON = 2;
	public static final int ACTIVITY_RESULT_STUFF = 3;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pareapage);
		
		conData = new ConData(this);
        // Closed through conData in onDestroy.
        db = conData.getWritableDatabase();
        
        papnewGroup = (EditText) findViewById(R.id.papnewGroup);

		Intent result = new Intent();
		// Leaving with back before a save returns a cancel to the caller.
		setResult(Activity.RESULT_CANCELED, result);

		parees = ((HotelRest)getApplicationContext()).parees;
		// A copy, so the extra new-group entry is never added to the application's list.
		pareesChoice = new ArrayList<Parea>(parees);
		
		// Must run before rows are drawn, since getView reads hasMaison and hasStuff.
		this.checkMaisonStuff();
		
		waiter = new Waiter();
    	
		// Intent extras are read, and the list built, also when the activity is recreated; only the
		// room picker below waits for first creation.
		Intent intent = getIntent();
		order = intent.getIntExtra("ORDER", 0);
		currentGroup = intent.getIntExtra("currentGroup", 0);
		maxGroup = intent.getIntExtra("maxGroup", 0);
		askForRoom = intent.getBooleanExtra("AskForRoom", false);
		waiter._id = intent.getIntExtra("WAITERID", 0);
		
		// AskForRoom forwards this key to the room picker when hasValues is set.
		if(intent.hasExtra("KEYID")){
			folio.keyID = intent.getStringExtra("KEYID");
			folio.hasValues = true;
		}
		
		// With maxGroup 3 the list ends with group 4; AskForRoom and getFolioPostExecute rely on
		// it being the last index.
		Parea parea = new Parea();
		parea.parea = maxGroup + 1;
		pareesChoice.add(parea);
		adapter = new PareaAdapter(this, R.layout.pareeschoiceitem, pareesChoice);
		setListAdapter(adapter);
		
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		if(askForRoom && savedInstanceState == null)
			AskForRoom();
    }
    
    /**
     * Reads every Stuff row; each flag is turned on if any row is of that kind and is never turned
     * off again.
     */
    private void checkMaisonStuff(){
		cursor = db.query(
				Stuff.TABLE_NAME,
				Stuff.SELECT_CLAUSE,
				null,
				null,
				null,
				null,
				null);
		startManagingCursor(cursor);
		
        Stuff stuff;
        
        for(cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext()){
        	stuff = new Stuff();
        	stuff._id = cursor.getInt(cursor.getColumnIndex(Stuff.cID));
        	stuff.trdr = cursor.getInt(cursor.getColumnIndex(Stuff.cTRDR));
        	stuff.name = cursor.getString(cursor.getColumnIndex(Stuff.cNAME));
        	stuff.mealTypesCan = cursor.getString(cursor.getColumnIndex(Stuff.cMEALTYPESCAN));
        	
        	if(stuff.isStuff())
        		this.hasStuff = true;
        	
        	if(stuff.isMaison())
        		this.hasMaison = true;
        }
    }
    
    public void buttonClicked(View view){
    	// The tag must hold an integer or parseInt throws; pareaSelected is left unchanged, so
    	// saving still needs an entry picked elsewhere.
    	newGroup = Integer.parseInt(view.getTag().toString());
    	papnewGroup.setText(Integer.valueOf(newGroup).toString());
    }
    
    /**
     * Always targets the last entry, the new group, with no room preset.
     */
    public void AskForRoom(){
        newGroup = pareesChoice.get(pareesChoice.size()-1).parea;
    	Intent roomActivity = new Intent(this, RoomActivity.class);
    	roomActivity.putExtra("PAREA_INDEX", pareesChoice.size()-1);
    	roomActivity.putExtra("GROUP",pareesChoice.get(pareesChoice.size()-1).parea);
    	roomActivity.putExtra("ROOM", 0);
    	roomActivity.putExtra("SELECTROOM",askForRoom);
    	roomActivity.putExtra("WAITERID",waiter._id);
    	
    	if(folio.hasValues){
			roomActivity.putExtra("KEYID", folio.keyID);
		}
    	
    	startActivityForResult(roomActivity,ACTIVITY_RESULT_ROOM);
    }
    
    public void bRoomClicked(View view) {
    	// The tag is the Parea that PareaAdapter set on the button.
    	Parea currentParea = (Parea)view.getTag();
    	
    	newGroup = currentParea.parea;
    	
		Intent roomActivity = new Intent(this, RoomActivity.class);
		
		Parea pParea = null;
		// If several entries share a group number, the last index wins; ROOM is sent only when one
		// matches.
		for(Parea parea : pareesChoice){
			if(parea.parea == newGroup){
		    	roomActivity.putExtra("PAREA_INDEX", pareesChoice.indexOf(parea));
		    	pParea = parea;
			}
		}
    	roomActivity.putExtra("GROUP",newGroup);
    	roomActivity.putExtra("WAITERID",waiter._id);
		if(pParea != null){
			roomActivity.putExtra("ROOM", pParea.room);
		}
    	
    	startActivityForResult(roomActivity,ACTIVITY_RESULT_ROOM);
    }

    /**
     * Same lookup as bRoomClicked; the TYPE extra and the request code keep maison results apart
     * from stuff results.
     */
    public void bMaisonClicked(View view) {
    	Parea currentParea = (Parea)view.getTag();
    	
    	newGroup = currentParea.parea;
    	
		Intent stuffActivity = new Intent(this, StuffActivity.class);
		
		for(Parea parea : pareesChoice){
			if(parea.parea == newGroup){
		    	stuffActivity.putExtra("PAREA_INDEX", pareesChoice.indexOf(parea));
			}
		}
		stuffActivity.putExtra("GROUP",newGroup);
		stuffActivity.putExtra("TYPE", StuffActivity.STUFF_MAISON);
    	startActivityForResult(stuffActivity,ACTIVITY_RESULT_MAISON);
    }

    /**
     * Mirrors bMaisonClicked with the stuff type and request code.
     */
    public void bStuffClicked(View view) {
    	Parea currentParea = (Parea)view.getTag();
    	
    	newGroup = currentParea.parea;
    	
		Intent stuffActivity = new Intent(this, StuffActivity.class);
		
		for(Parea parea : pareesChoice){
			if(parea.parea == newGroup){
		    	stuffActivity.putExtra("PAREA_INDEX", pareesChoice.indexOf(parea));
			}
		}
		stuffActivity.putExtra("GROUP",newGroup);
		stuffActivity.putExtra("TYPE", StuffActivity.STUFF_STUFF);
    	startActivityForResult(stuffActivity,ACTIVITY_RESULT_STUFF);
    }
    
    public void saveClicked(View view) {
    	this.saveAndFinish();
	}
	
	private void saveAndFinish() {
    	//If parea is 0 then return - we do not accept 0 as parea
    	if(newGroup == 0)
    		return;
    	
    	//Cannot use saveAndFinish if there is no pareaSelected
    	if(pareaSelected == null)
    		return;
			
		// A -1 group passes the checks above; newGroup may differ from pareaSelected.parea if
		// buttonClicked changed it after the entry was picked.
		Intent result = new Intent();
		result.putExtra("ORDER",order);
		result.putExtra("NEWGROUP", newGroup);
		result.putExtra("ROOM_ID", pareaSelected.roomid);
		result.putExtra("ROOM_TRDR", pareaSelected.trdr);
		result.putExtra("ROOM_NUMBER", pareaSelected.room);
		result.putExtra("PAREA_MEALTYPE", pareaSelected.mealtype);
		result.putExtra("ROOM_AI", pareaSelected.isAI);
		result.putExtra("ROOM_BOARDTYPE", pareaSelected.board);
		result.putExtra("PMTYPE", pareaSelected.pensionMealType);
		
		setResult(Activity.RESULT_OK, result);
	
		finish();
	}
    
    public void clearAllClicked(View view){
    	newGroup = 0;
    	papnewGroup.setText("");
    }
    
    public void noGroupClicked(View view){
    	newGroup = -1;
    	papnewGroup.setText("");
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Parea currentParea;
		
		switch(requestCode){
			case ACTIVITY_RESULT_ROOM:
				if(resultCode == Activity.RESULT_OK){
			    	newGroup = data.getIntExtra("GROUP", newGroup);
			    	int indexPosition = data.getIntExtra("PAREA_INDEX", 0);
			    	
			    	pareesChoice.get(indexPosition).isCurrentlySelected = true;
			    	currentParea = pareesChoice.get(indexPosition);

					// Clearing all entries first leaves exactly one row highlighted.
					for(Parea p : pareesChoice) p.isCurrentlySelected = false;
					currentParea.isCurrentlySelected = true;
			    	currentParea.room = data.getStringExtra("ROOM_NUMBER");
			    	currentParea.roomid = data.getIntExtra("ROOM_ID", 0);
			    	currentParea.trdr = data.getIntExtra("ROOM_TRDR", 0);
			    	currentParea.board = data.getStringExtra("ROOM_BOARDTYPE");
			    	currentParea.isAI = data.getBooleanExtra("ROOM_AI", false);
			    	// A room that is neither all inclusive nor pension meal leaves a normal group,
			    	// whatever maison or stuff choice came before.
			    	currentParea.mealtype = G.MEALTYPE_NORMAL;
			    	
			    	// meal type 2: all inclusive
			    	if(currentParea.isAI)
			    		currentParea.mealtype=G.MEALTYPE_ALLINCLUSIVE;
			    	
			    	// meal type 1: pension meal
			    	if(data.getBooleanExtra("ISPENSIONMEAL", false))
			    		currentParea.mealtype=G.MEALTYPE_PENSION;
			    	
			    	// Pension is tested after all inclusive, so a room with both gets
			    	// MEALTYPE_PENSION.
			    	if(data.hasExtra("PMTYPE"))
			    		currentParea.pensionMealType = data.getStringExtra("PMTYPE");
			    	
			    	if(data.hasExtra("KEYID"))
			    		currentParea.keyID = data.getStringExtra("KEYID");
			    	
			    	pareaSelected = currentParea;
			    	
			    	// When set, the choice is saved immediately and the activity ends.
			    	askForRoom = data.getBooleanExtra("SELECTROOM", false);
					
					adapter.notifyDataSetChanged();
					
					if(askForRoom)
						saveAndFinish();
				}
				break;
			case ACTIVITY_RESULT_MAISON:
				if(resultCode == Activity.RESULT_OK){
			    	newGroup = data.getIntExtra("GROUP", newGroup);
			    	int indexPosition = data.getIntExtra("PAREA_INDEX", 0);
			    	
			    	pareesChoice.get(indexPosition).isCurrentlySelected = true;
			    	currentParea = pareesChoice.get(indexPosition);

					for(Parea p : pareesChoice) p.isCurrentlySelected = false;
					currentParea.isCurrentlySelected = true;			    	
			    	// Only the trdr and name are replaced; room fields from an earlier room choice
			    	// stay on the entry.
			    	currentParea.trdr = data.getIntExtra("STUFF_TRDR", 0);
			    	currentParea.trdrName = data.getStringExtra("STUFF_NAME");
			    	// meal type 3: maison
			    	currentParea.mealtype = G.MEALTYPE_MAISON;
			    	
			    	pareaSelected = currentParea;
					
					adapter.notifyDataSetChanged();
				}
				break;
			case ACTIVITY_RESULT_STUFF:
				if(resultCode == Activity.RESULT_OK){
			    	newGroup = data.getIntExtra("GROUP", newGroup);
			    	int indexPosition = data.getIntExtra("PAREA_INDEX", 0);
			    	
			    	pareesChoice.get(indexPosition).isCurrentlySelected = true;
			    	currentParea = pareesChoice.get(indexPosition);

					for(Parea p : pareesChoice) p.isCurrentlySelected = false;
					currentParea.isCurrentlySelected = true;
			    	currentParea.trdr = data.getIntExtra("STUFF_TRDR", 0);
			    	currentParea.trdrName = data.getStringExtra("STUFF_NAME");
			    	// meal type 4: stuff
			    	currentParea.mealtype = G.MEALTYPE_STUFF;
			    	
			    	pareaSelected = currentParea;
					
					adapter.notifyDataSetChanged();
				}
				break;
		}
		
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		for(Parea p : pareesChoice) p.isCurrentlySelected = false;
		
    	//store the new parea in a variable	
		newGroup = pareesChoice.get(position).parea;
		pareaSelected = pareesChoice.get(position);
		pareesChoice.get(position).isCurrentlySelected=true;
	    papnewGroup.setText(Integer.valueOf(newGroup).toString());
	    adapter.notifyDataSetChanged();
	}
	
	@Override
	public void HandleKeyCard(String scannedNr){
		Parea parea = ((HotelRest)getApplicationContext()).getFolioParea(scannedNr);
		if(parea == null){
			new GetFolioAsync().execute(scannedNr);
		}else{
			for(Parea p : pareesChoice){
				p.isCurrentlySelected = p == parea;
			}
			pareaSelected = parea;
			newGroup = parea.parea;
			papnewGroup.setText(Integer.valueOf(newGroup).toString());
			
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void getFolioPostExecute(){
		if(folio.hasValues){
			Parea parea = ((HotelRest)getApplicationContext()).getFolioParea(folio);

			if(parea != null){
				for(Parea p : pareesChoice){
					p.isCurrentlySelected = p == parea;
				}
				pareaSelected = parea;
				newGroup = parea.parea;
				papnewGroup.setText(Integer.valueOf(newGroup).toString());
				
				adapter.notifyDataSetChanged();
			}else{
				Intent roomActivity = new Intent(this, RoomActivity.class);
				roomActivity.putExtra("PAREA_INDEX", pareesChoice.size()-1);
				roomActivity.putExtra("GROUP",pareesChoice.get(pareesChoice.size()-1).parea);
				roomActivity.putExtra("WAITERID",waiter._id);
				roomActivity.putExtra("KEYID",folio.keyID);
				roomActivity.putExtra("ROOM",folio.RoomNo);

				startActivityForResult(roomActivity,ACTIVITY_RESULT_ROOM);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		conData.close();
	}
	
	/**
	 * Keeps the same list the activity changes, so notifyDataSetChanged redraws rows with the
	 * updated entries.
	 */
	private class PareaAdapter extends ArrayAdapter<Parea> {

		private ArrayList<Parea> parees;

		public PareaAdapter(Context context, int textViewResourceId, ArrayList<Parea> parees) {
			super(context, textViewResourceId, parees);
			this.parees = parees;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			// Reuses a recycled row when one is given, so every field below must be set again on
			// each call.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.pareeschoiceitem, null);
			}
			final Parea p = parees.get(position);
			if (p != null) {
				TextView tt = (TextView) v.findViewById(R.id.pciTxParea);
				Button bt = (Button) v.findViewById(R.id.pciBtSetRoom);
				if (tt != null) {
					tt.setText(Integer.valueOf(p.parea).toString());                            
				}
				if(bt != null){
					// Click handlers read the row's Parea back from this tag.
					bt.setTag(p);
					// A roomid above 0 means a room has been set for this group.
					if(p.roomid > 0)
						bt.setText("Room:"+p.room+"(change)");
					else
						bt.setText("Set room");
					
			    	bt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							TableGroupActivity.this.bRoomClicked(arg0);
						}
					});
				}

				if(p.isCurrentlySelected)
					v.setBackgroundColor(Color.BLUE);
				else
					v.setBackgroundColor(Color.BLACK);

	        	Button btMaison = (Button) v.findViewById(R.id.pciBtMaison);
	        	Button btStuff = (Button) v.findViewById(R.id.pciBtStuff);
	        	

	        	if(hasMaison)
	        		btMaison.setVisibility(View.VISIBLE);
	        	else
	        		btMaison.setVisibility(View.GONE);
	        	
	        	if(hasStuff)
	        		btStuff.setVisibility(View.VISIBLE);
	        	else
	        		btStuff.setVisibility(View.GONE);
	        	
	        	btMaison.setTag(p);
	        	btMaison.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				bMaisonClicked(v);
		    			}
		    	});

	        	btStuff.setTag(p);
	        	btStuff.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				bStuffClicked(v);
		    			}
		    	});
	        	
	        	// A maison or stuff entry shows the chosen name on its button instead of the
	        	// default label.
	        	if(p.isMaison()){
	        		//set the text of the maison button to the selected
	        		btMaison.setText(p.trdrName);
	        	}else{
	        		//set the text of the maison button to Maison
	        		btMaison.setText(R.string.pciMaison);
	        	}
	        	if(p.isStuff()){
	        		//set the text of the stuff button to the selected
	        		btStuff.setText(p.trdrName);
	        	}else{
	        		//set the text of the stuff button to Stuff
	        		btStuff.setText(R.string.pciStuff);
	        	}
				
			}
			return v;
		}
		
	}
}
