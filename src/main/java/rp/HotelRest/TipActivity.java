/*
 * Lets a waiter record a tip against a table's order, paid as a room charge, by credit card or in
 * cash. onCreate reads the table, waiter and order figures from the launching intent, wires the
 * buttons, then starts a background PREPARE_TIP request. Its reply fills the card, card-machine
 * and room lists, which are shared as fields, and continueFromPrepare binds them to the spinners
 * and room list on the UI thread. The three payment buttons toggle mutually exclusive flags, and
 * each click hides every optional widget before highLight re-shows only those of the active mode.
 * Sending checks the amount and the mode's choice, posts an addTip request off the UI thread and
 * closes the screen once the reply succeeds.
 */
package rp.HotelRest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipActivity extends Activity {
	
	private EditText tipetipamount;
	private TextView tipaaorder;
	private TextView tipTrapezi;
	private TextView tipOrderAmount;
	private TextView tiptxselectroomorcc;
	private TextView tiptxselectcrdmachine;
	private Button tipbtroomcharge;
	private Button tipbtcreditcard;
	private Button tipbtcash;
	private Button tipbtotherroom;
	private Button tpSendNewTip;
	private Spinner tipspcreditcards;
	private Spinner tipspcrdmachine;
	
	/**
	 * At most one of these three flags is true at a time. All false is allowed and is sent as cash
	 * (method 1).
	 */
	private boolean roomchargeSelected=false;
	private boolean creditcardSelected=false;
	private boolean cashSelected=false;
	private ArrayList<Room> rooms;
	private ListView list;
	private ArrayAdapter<Room> roomAdapter;
	/**
	 * Ids picked for the request. 0 means nothing chosen, which the room-charge check in
	 * sendTipClicked rejects.
	 */
	private int roomChoosen=0;
	private int trdrChoosen=0;
	private int creditcardChoosen=0;
	private int crdmachineChoosen=0;
	private Room roomSelected;
	/**
	 * Written by whichever background request ran last. The matching continue method reads it on
	 * the UI thread, posted via runOnUiThread after the write.
	 */
	NetResponse response;
	/**
	 * Holds the thread of both the prepare and the send request; sendTip reuses this field.
	 */
	private Thread prepareThread;
	/**
	 * Null until the prepare reply contains the matching key. Spinner positions are these list
	 * indexes plus one, because row 0 is a prompt.
	 */
	private ArrayList<CreditCards> creditCards;
	private ArrayList<CreditCards> crdMachines;
	private ArrayAdapter<String> ccadapter;
	private ArrayAdapter<String> cmadapter;
	

	private Trapezi t;
	private Waiter waiter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tip);
		
		t = new Trapezi();
		waiter = new Waiter();
		
		Intent i = getIntent();
		Bundle bundle = i.getExtras();
		bundle.getString("ACTION");
		t._id = bundle.getInt("TRAPEZI");
		t.code = bundle.getString("TRAPEZI_CODE");
		t.name = bundle.getString("TRAPEZI_NAME");
		waiter._id = bundle.getInt("WAITER");
		waiter.name=bundle.getString("WAITER_NAME");
		t.numberOfOrders = bundle.getInt("TRAPEZI_ORDERS");
		t.duedamnt = bundle.getDouble("TRAPEZI_BALANCE");
		t.order_id = bundle.getInt("CCCHRORDER");
		// The order amount shown comes from CURRENT_AMOUNT, since this second assignment replaces
		// the TRAPEZI_BALANCE value read above.
		t.duedamnt = bundle.getDouble("CURRENT_AMOUNT");
		
		setTitle("HotelREST: Insert new Tip for order");
		
		tipaaorder = (TextView)findViewById(R.id.tipaaorder);
		tipTrapezi = (TextView)findViewById(R.id.tipTrapezi);
		tipOrderAmount = (TextView)findViewById(R.id.tipOrderAmount);
		tiptxselectroomorcc = (TextView)findViewById(R.id.tiptxselectroomorcc);
		tiptxselectcrdmachine = (TextView)findViewById(R.id.tiptxselectcrdmachine);
		tipetipamount = (EditText)findViewById(R.id.tipetipamount);
		tipbtroomcharge = (Button)findViewById(R.id.tipbtroomcharge);
		tipbtcreditcard = (Button)findViewById(R.id.tipbtcreditcard);
		tipbtcash = (Button)findViewById(R.id.tipbtcash);
		tipbtotherroom = (Button)findViewById(R.id.tipbtotherroom);
		tpSendNewTip = (Button)findViewById(R.id.tpSendNewTip);
		tipspcreditcards = (Spinner)findViewById(R.id.tipspcreditcards);
		tipspcrdmachine = (Spinner)findViewById(R.id.tipspcrdmachine);
		
		list = (ListView)findViewById(R.id.list);
		
		list.setVisibility(View.INVISIBLE);
		
		tipbtroomcharge.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				roomChargeClicked();
			}});
		
		tipbtcreditcard.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					creditCardClicked();	
				}});
		
		tipbtcash.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					cashClicked();	
				}});
		
		tpSendNewTip.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					sendTipClicked();	
				}});
		
		// Shows the order id from the intent. continueFromPrepare rewrites it if the server
		// returns an ORDERID.
		tipaaorder.setText(String.valueOf(t.order_id));
		tipTrapezi.setText(t.name);
		tipOrderAmount.setText(Globals.doubleToFixedDigitsString(t.duedamnt, Globals.DIGITS_PRICE));
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Marks the tapped room and stores its trdr and id, the two values that the
				// room-charge check and the addTip request use. notifyDataSetChanged redraws the
				// rows so the highlight moves.
				setSelected(rooms.get(position));
				trdrChoosen = rooms.get(position).trdr;
				roomChoosen = rooms.get(position)._id;
				// redraw views...
				if (roomAdapter!=null)
					roomAdapter.notifyDataSetChanged();
			}
			
		});
		
		tipbtotherroom.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				changeRoom();	
			}});
		
		// Widgets start hidden. prepareTip returns at once and the lists arrive later through
		// continueFromPrepare.
		clearScreen();
		prepareTip();
		
	}

	/**
	 * Flags exactly the given room, compared by reference, and clears all others, so a room not in
	 * the list clears every flag. Needs rooms to be non-null.
	 */
	protected void setSelected(Room room) {
		for (Room r : rooms) {
			r.selected = (room==r);
		}
	}

	protected void clearScreen() {
		tiptxselectroomorcc.setText("");
		tiptxselectroomorcc.setVisibility(View.GONE);
		tiptxselectcrdmachine.setVisibility(View.GONE);
		tipspcreditcards.setVisibility(View.GONE);
		tipspcrdmachine.setVisibility(View.GONE);
		tipbtotherroom.setVisibility(View.GONE);
		list.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Runs after clearScreen in each click handler. The unselected buttons lose their tint, and
	 * the one active mode, if any, tints its button and re-shows its widgets.
	 */
	protected void highlightAll() {
		highLight(1, roomchargeSelected);
		highLight(2, creditcardSelected);
		highLight(3, cashSelected);
	}

	protected void roomChargeClicked() {
		creditcardSelected = false;
		cashSelected = false;
		// Toggles the flag, so a second click on the active button turns it off and leaves no
		// mode.
		roomchargeSelected = !roomchargeSelected;
		clearScreen();
		highlightAll();
	}
	
	protected void creditCardClicked() {
		creditcardSelected = !creditcardSelected;
		cashSelected = false;
		roomchargeSelected = false;
		clearScreen();
		highlightAll();
	}
	
	protected void cashClicked() {
		creditcardSelected = false;
		cashSelected = !cashSelected;
		roomchargeSelected = false;
		clearScreen();
		highlightAll();
	}
	
	/**
	 * which selects the button: 1 room charge, 2 credit card, 3 cash. With status true, the button
	 * is tinted by a multiply colour filter and its mode's widgets are shown. With false, only the
	 * tint is removed, since clearScreen has already hidden the widgets.
	 */
	protected void highLight(int which, boolean status) {
		if (which==1) {
			if (status) {
				tipbtroomcharge.getBackground().setColorFilter(getResources().getColor(R.color.ButtonIsWorking), PorterDuff.Mode.MULTIPLY);
				tiptxselectroomorcc.setText("Select room from list (or click other room button to select different room)");
				tiptxselectroomorcc.setVisibility(View.VISIBLE);
				tipbtotherroom.setVisibility(View.VISIBLE);
				list.setVisibility(View.VISIBLE);
			} else {
				tipbtroomcharge.getBackground().clearColorFilter();
			}
		} else if (which==2) {
			if (status) {
				list.setVisibility(View.INVISIBLE);
				tipbtotherroom.setVisibility(View.GONE);
				tipbtcreditcard.getBackground().setColorFilter(getResources().getColor(R.color.ButtonIsWorking), PorterDuff.Mode.MULTIPLY);
				tiptxselectroomorcc.setText("Select Credit card");
				tiptxselectroomorcc.setVisibility(View.VISIBLE);
				tipspcreditcards.setVisibility(View.VISIBLE);
				// The machine spinner appears only when the prepare reply listed at least one
				// machine, which is also the only case where sendTipClicked demands a machine.
				if (crdMachines != null && !crdMachines.isEmpty()){
					tipspcrdmachine.setVisibility(View.VISIBLE);
					tiptxselectcrdmachine.setVisibility(View.VISIBLE);
				}else{
					tipspcrdmachine.setVisibility(View.GONE);
					tiptxselectcrdmachine.setVisibility(View.GONE);
				}
			} else {
				tipbtcreditcard.getBackground().clearColorFilter();
			}
		} else if (which==3) {
			if (status) {
				list.setVisibility(View.INVISIBLE);
				tipbtotherroom.setVisibility(View.GONE);
				tipbtcash.getBackground().setColorFilter(getResources().getColor(R.color.ButtonIsWorking), PorterDuff.Mode.MULTIPLY);
			} else {
				tipbtcash.getBackground().clearColorFilter();
			}
		}
		

	}

	protected void prepareTip() {
		// prepareAsync waits on the network, so it runs on a new thread. continueFromPrepare
		// touches views, so it is posted back to the UI thread after prepareAsync returns.
		prepareThread = new Thread(new Runnable(){
			public void run() {
				prepareAsync();
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						continueFromPrepare();
					}
				});
			}
		});
		prepareThread.start();
	}
	
	/**
	 * Sends PREPARE_TIP with the order and table ids and parses the reply into the shared fields.
	 * Any exception, including a JSON or date parse error, becomes a failed response carrying the
	 * message, which continueFromPrepare shows as a toast.
	 */
	protected void prepareAsync() {
		try {
			JSONObject data = new JSONObject();
			data.put("action", "PREPARE_TIP");
			data.put("orderID", t.order_id);
			data.put("trapezi", t._id);
			
			response = NetworkUtils.getJSONResponse(data,false);
			// On failure the lists stay as they were, which is null on the first call.
			if (!response.success)
				return;
			

			if (response.data != null && response.data.has("ORDERID"))
					t.order_id = response.data.getInt("ORDERID");
			
			if (response.data != null) {	
				if (response.data.has("CREDITCARDS")) {
					creditCards = new ArrayList<CreditCards>();
					JSONArray ccs = response.data.getJSONArray("CREDITCARDS");
					for (int i=0; i<ccs.length();i++){
						CreditCards cardr = new CreditCards();
							JSONObject jsonObject = ccs.getJSONObject(i);
							// Card entries carry their id under CREDITCARDS; machine entries carry
							// theirs under CRDMACHINE.
							cardr._id = jsonObject.getInt("CREDITCARDS");
							cardr.name = jsonObject.getString("NAME");
							creditCards.add(cardr);
					}
				}
				if (response.data.has("CRDMACHINES")) {
					crdMachines = new ArrayList<CreditCards>();
					JSONArray ccs = response.data.getJSONArray("CRDMACHINES");
					for (int i=0; i<ccs.length();i++){
						CreditCards cardr = new CreditCards();
							JSONObject jsonObject = ccs.getJSONObject(i);
							cardr._id = jsonObject.getInt("CRDMACHINE");
							cardr.name = jsonObject.getString("NAME");
							crdMachines.add(cardr);
					}
				}
				if (response.data.has("ROOMS")) {
					rooms = new ArrayList<Room>();
					JSONArray rs = response.data.getJSONArray("ROOMS");
					for (int i=0; i<rs.length();i++){
						JSONObject jsonObject = rs.getJSONObject(i);
						Room room = new Room();
						// Each room key is optional, and a missing one leaves that Room field at
						// its default.
						if (jsonObject.has("CCCROOM"))
							room._id = jsonObject.getInt("CCCROOM");
						if (jsonObject.has("CODE"))
							room.roomNumber = jsonObject.getString("CODE");
						if (jsonObject.has("FINDOC"))
							room.rsrvfindoc = jsonObject.getInt("FINDOC");
						if (jsonObject.has("TRDR"))
							room.trdr = jsonObject.getInt("TRDR");
						if (jsonObject.has("ArriveDate"))
							room.arrival = Globals.dateFormat.parse(jsonObject.getString("ArriveDate"));
						if (jsonObject.has("DepartDate"))
							room.departure = Globals.dateFormat.parse(jsonObject.getString("DepartDate"));
						if (jsonObject.has("STATUS"))
							room.status = jsonObject.getInt("STATUS");
						if (jsonObject.has("NAME"))
							room.guestName = jsonObject.getString("NAME");
						if (jsonObject.has("ADULTS"))
							room.adults = jsonObject.getInt("ADULTS");
						if (jsonObject.has("EXBEDS"))
							room.exbeds = jsonObject.getInt("EXBEDS");
						if (jsonObject.has("CHILDREN"))
							room.children = jsonObject.getInt("CHILDREN");
						if (jsonObject.has("PAX"))
							room.pax = jsonObject.getString("PAX");
						if (jsonObject.has("AGENTNAME"))
							room.agent = jsonObject.getString("AGENTNAME");
						if (jsonObject.has("GUESTS"))
							room.guestNames = jsonObject.getString("GUESTS");
						if (jsonObject.has("BOARDTYPE"))
							room.board = jsonObject.getString("BOARDTYPE");
						rooms.add(room);
					}
				}
			}
		} catch (Exception ex) {
			response = new NetResponse();
			response.success = false;
			response.error = ex.getMessage();
		}
	}
	
	/**
	 * Runs on the UI thread after prepareAsync. A failure shows the error and stops, so no spinner
	 * or list is bound. A warning is shown but does not stop the binding.
	 */
	protected void continueFromPrepare() {
		if (!response.success) {
			Toast.makeText(this, response.error, Toast.LENGTH_SHORT).show();
			return;
		}
		if (response.warning!=null && response.warning.length()>0) {
			Toast.makeText(this, response.warning, Toast.LENGTH_SHORT).show();
		}
		
		tipaaorder.setText(String.valueOf(t.order_id));
		
		if (creditCards!=null && !creditCards.isEmpty()) {
			// Adapters are built only for non-empty lists. Position 0 holds a prompt row, so real
			// entries start at position 1.
			ccadapter = new ArrayAdapter<String>(this, R.layout.value_editor_spinner_item, R.id.textshown);
			tipspcreditcards.setAdapter(ccadapter);
			ccadapter.clear();
			ccadapter.add("Επιλέξτε πιστωτική κάρτα ");
			for (CreditCards cr : creditCards) {
				ccadapter.add(cr.name);
			}
		}
		
		if (crdMachines!=null && !crdMachines.isEmpty()) {
			cmadapter = new ArrayAdapter<String>(this, R.layout.value_editor_spinner_item, R.id.textshown);
			tipspcrdmachine.setAdapter(cmadapter);
			cmadapter.clear();
			cmadapter.add("Επιλέξτε μηχανή καρτών");
			for (CreditCards mr : crdMachines) {
				cmadapter.add(mr.name);
			}
		}
		
		if (rooms!=null && !rooms.isEmpty()) {
			roomAdapter = new RoomAdapter(this, R.layout.roomitems, rooms);
			list.setAdapter(roomAdapter);
			
            // With one room, that room is flagged selected. With several, the list scrolls to the
            // last one and a toast reports more folios. The room ids used for sending are set only
            // by a row tap or by onActivityResult.
            if(rooms.size() == 1){
            	 rooms.get(0).selected = true;
                 list.setSelection(0);
                 roomSelected = rooms.get(0);
            }
            else if(rooms.size() > 1){
                list.setSelection(rooms.size()-1);
                roomSelected = rooms.get(rooms.size()-1);
                Toast.makeText(this, R.string.more_folios_found, Toast.LENGTH_SHORT).show();
            }
        
		}
		
	}

	/**
	 * Checks a positive amount first, then the active mode's choice, and shows a toast and returns
	 * at the first gap. Cash, or no mode at all, needs nothing beyond the amount.
	 */
	protected void sendTipClicked() {
		if (Globals.getDouble(tipetipamount.getText().toString())<=0d) {
			Toast.makeText(this, "Συμπληρώστε ποσό", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (creditcardSelected) {
			if (creditCards==null || creditCards.isEmpty() || tipspcreditcards.getSelectedItemPosition()<=0) {
				Toast.makeText(this, "Συμπληρώστε πιστωτική κάρτα", Toast.LENGTH_SHORT).show();
				return;
			}
			// Subtracting one from the spinner position skips the prompt row: position 3 maps to
			// creditCards index 2.
			creditcardChoosen = creditCards.get(tipspcreditcards.getSelectedItemPosition()-1)._id;
			
			// A machine is required only when machines were listed. Otherwise crdmachineChoosen
			// keeps its earlier value, which is 0 unless set before.
			if(crdMachines !=null && !crdMachines.isEmpty() && tipspcrdmachine.getSelectedItemPosition()>=1){
				crdmachineChoosen = crdMachines.get(tipspcrdmachine.getSelectedItemPosition()-1)._id;
			}

			else if(crdMachines !=null && !crdMachines.isEmpty() &&tipspcrdmachine.getSelectedItemPosition()<=0){
				Toast.makeText(this, "Συμπληρώστε μηχανή καρτών", Toast.LENGTH_SHORT).show();
				return;
			}
				
		}
		else if (roomchargeSelected) {
			// Both ids come from a row tap or from the other-room screen, and either one still at
			// 0 blocks sending.
			if (trdrChoosen==0 || roomChoosen==0) {
				Toast.makeText(this, "Επιλέξτε δωμάτιο", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		 
		sendTip();
	}
	
	/**
	 * Uses the same thread-then-runOnUiThread pattern as prepareTip.
	 */
	protected void sendTip() {
		prepareThread = new Thread(new Runnable(){
			public void run() {
				sendAsync();
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						continueFromSend();
					}
				});
			}
		});
		prepareThread.start();
	}

	/**
	 * Builds the addTip request from the current selections. Ids that the chosen method does not
	 * use are sent as they stand, 0 when never set. Exceptions become a failed response, as in
	 * prepareAsync.
	 */
	protected void sendAsync() {
		try {
			JSONObject data = new JSONObject();
			data.put("action", "addTip");
			data.put("orderID", t.order_id);
			data.put("trapezi", t._id);
			data.put("orderpay", 0);
			data.put("amount", Globals.getDouble(tipetipamount.getText().toString()));
			// With no flag set, both conditions fall through to 1.
			data.put("method", (roomchargeSelected)?9 : ((creditcardSelected)?2 : 1)); // room , creditcard, cash
			data.put("creditcards", creditcardChoosen);
			data.put("crdmachine", crdmachineChoosen);
			data.put("trdr", trdrChoosen);
			data.put("room", roomChoosen);
			data.put("waiter", waiter._id);
			
			response = NetworkUtils.getJSONResponse(data,true);
			
		} catch (Exception ex) {
			response = new NetResponse();
			response.success = false;
			response.error = ex.getMessage();
		}
	}
	
	/**
	 * Closes the screen only on success, so after a failure the entered amount and choices remain
	 * for another try.
	 */
	protected void continueFromSend() {
		if (!response.success) {
			Toast.makeText(this, response.error, Toast.LENGTH_SHORT).show();
			return;
		}
		if (response.warning!=null && response.warning.length()>0) {
			Toast.makeText(this, response.warning, Toast.LENGTH_SHORT).show();
		}
		
		this.finish();
	}
	
	/**
	 * The amount is checked before the room picker opens, because a successful pick sends the tip
	 * at once in onActivityResult. Request code 1 matches the case there.
	 */
	private void changeRoom() {
		if (Globals.getDouble(tipetipamount.getText().toString())<=0d) {
			Toast.makeText(this, "Συμπληρώστε ποσό", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(TipActivity.this, RoomActivity.class);
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // A picked room switches the mode to room charge and takes its trdr and id from the result
	    // extras, 0 when absent. It then sends without going through sendTipClicked's checks.
	    switch(requestCode) 
	    { 
	        case 1:
	        	if(resultCode == Activity.RESULT_OK)
	        	{
	        		roomchargeSelected = true;
	        		creditcardSelected = false;
	        		cashSelected = false;
	        		trdrChoosen = data.getIntExtra("ROOM_TRDR", 0);
	        		roomChoosen = data.getIntExtra("ROOM_ID", 0);
	        		// Only a room picked (RESULT_OK) is sent; a cancelled pick leaves the screen as
	        		// it was.
	        		sendTip();
	        	}
	            break;
	    }
	}
	
	/**
	 * Renders each Room into the roomitems layout. It holds the same list object the activity
	 * filled, so flags changed by setSelected show once notifyDataSetChanged redraws.
	 */
	private class RoomAdapter extends ArrayAdapter<Room> {

		private ArrayList<Room> rooms;
		public RoomAdapter(Context context, int textViewResourceId, ArrayList<Room> objects)
		{
			super(context, textViewResourceId, objects);
			this.rooms = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses convertView when one is given and inflates a new row only otherwise. Every
			// field is set on each call, so a reused row shows no stale values.
			if(v == null)
			{
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.roomitems, null);
	            
			}
			
	        Room room = rooms.get(position);
	        
	        if(room != null)
	        {
	        	final TextView tvGuestName = (TextView)v.findViewById(R.id.tRPGuestName);
	        	final TextView tvLrpGuestName = (TextView)v.findViewById(R.id.LRPGuestName);
	        	final TextView tvArrival = (TextView)v.findViewById(R.id.tRPArrival);
	        	final TextView tvDeparture = (TextView)v.findViewById(R.id.tRPDeparture);
	        	final TextView tvAgent = (TextView)v.findViewById(R.id.tRPAgent);
	        	final TextView tvPax = (TextView)v.findViewById(R.id.tRPPax);
	        	final TextView tvBoard = (TextView)v.findViewById(R.id.tRPBoard);
	        	final TextView tvNames = (TextView)v.findViewById(R.id.tRPNames);
	        	final TextView tvRoom = (TextView)v.findViewById(R.id.tRPRoom);
	        	final TextView tvStatus = (TextView)v.findViewById(R.id.tRPStatus);
	        	
	        	tvGuestName.setText(room.guestName);
	        	tvArrival.setText(Globals.dateMonthFormat.format(room.arrival));
	        	tvDeparture.setText(Globals.dateMonthFormat.format(room.departure));
	        	
	        	// Departure colour is red for today, yellow for tomorrow and white otherwise,
	        	// checked in that order.
	        	if(room.isTodayDeparture())
            		tvDeparture.setTextColor(getResources().getColor(R.color.Red));
	        	else if(room.isTomorrowDeparture())
            		tvDeparture.setTextColor(getResources().getColor(R.color.Yellow));
            	else
	            	tvDeparture.setTextColor(getResources().getColor(R.color.White));
	        	
	        	tvAgent.setText(room.agent);
	        	tvPax.setText(room.pax);
	        	tvBoard.setText(room.board);
	        	
            	if (room.isAI)
            		tvBoard.setTextColor(getResources().getColor(R.color.Yellow));
            	else
            		tvBoard.setTextColor(getResources().getColor(R.color.White));
	        	
	        	tvNames.setText(room.guestNames);
            	if (room.roomNumber != null)
            		tvRoom.setText(room.roomNumber);
            	else 
            		tvRoom.setText("");
            	
            	// A status of zero or below blanks the field.
            	if (room.status > 0 )
            		tvStatus.setText(G.getStatusStr(room.status));
            	else 
            		tvStatus.setText("");
            	
            	// The selected row gets the selected background with a transparent guest-name
            	// label. Other rows swap these, so the label's colour marks the unselected rows.
            	if (room.selected){
            		v.setBackgroundColor(getResources().getColor(R.color.SelectedBackground));
            		tvLrpGuestName.setBackgroundColor(Color.TRANSPARENT);
            	}
            	else{
            		v.setBackgroundColor(Color.TRANSPARENT);
            		tvLrpGuestName.setBackgroundColor(getResources().getColor(R.color.holo_blue_dark));
            	}
	        }
	        
	        return v;
		}
		
	}

}
