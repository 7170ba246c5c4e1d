/*
 * Shows a waiter's recent tips fetched from the server, lets the user pick one and sends a cancel
 * request for it with a typed reason. onCreate reads the waiter from the intent and starts
 * prepareList. That runs prepareAsync on a worker thread, then continueFromPrepare on the UI
 * thread, which either toasts the error or binds TipAdapter to the parsed tips. A row tap marks a
 * single selected tip. handleSendCancel checks the selection and reason, then runs sendAsync and
 * continueFromSend in the same worker-then-UI pattern; continueFromSend closes the screen on
 * success. The shared response field carries each call's result from the worker thread to the UI
 * step.
 */
package rp.HotelRest;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public class TipCancelActivity extends Activity {

	protected ListView list;
	protected Button tpcCancelTip;
	protected EditText tpcRemarks;
	protected TipAdapter tipAdapter;
	
	/**
	 * Filled by prepareAsync from the server's rows; stays null when the call fails or returns no
	 * data, which continueFromPrepare checks before building an adapter.
	 */
	protected ArrayList<TipModel> tips;
	
	protected Waiter waiter;
	
	private Thread prepareThread;
	/**
	 * Result of the latest network call, written on the worker thread and read afterwards on the
	 * UI thread; each async method replaces it, including with a made-up failure when an exception
	 * occurs.
	 */
	NetResponse response;
	
	/**
	 * Set by the list click handler; null until a row is tapped, a case handleSendCancel rejects
	 * with a toast.
	 */
	TipModel selectedTip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tip_cancel);
		
		list = (ListView) findViewById(R.id.list);
		tpcRemarks = (EditText) findViewById(R.id.tpcRemarks);
		
		tpcCancelTip = (Button) findViewById(R.id.tpcCancelTip);
		tpcCancelTip.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				handleSendCancel();				
			}
		});
		
		waiter = new Waiter();
		// The caller must supply the WAITER int and WAITER_NAME string extras; the id is what the
		// list request sends.
		Bundle extras = getIntent().getExtras();
		waiter._id = extras.getInt("WAITER");
		waiter.name = extras.getString("WAITER_NAME");
		
		this.setTitle("Last 10 tips " + waiter.name);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				
				tips.get(position).selected = true;
				selectedTip = tips.get(position);
				
				// Clears the flag on every other row so only the tapped tip gets the highlighted
				// background in getView; notifyDataSetChanged then redraws the visible rows.
				for (TipModel tip : tips) {
					tip.selected = false;
					if (tip == selectedTip)
						tip.selected = true;
				}
				if (tipAdapter != null)
					tipAdapter.notifyDataSetChanged();
			}
		});
	
		// fetch the list in a separated thread to avoid ANR - Android Not
		// Responding error
		prepareList();
	}

	protected void prepareList() {
		// The network call runs off the main thread, and the result is handed back through
		// runOnUiThread because Toast and setAdapter must run on the UI thread.
		prepareThread = new Thread(new Runnable() {
			public void run() {
				prepareAsync();
				runOnUiThread(new Runnable() {
					public void run() {
						continueFromPrepare();
					}
				});
			}
		});

		prepareThread.start();
	}
	
	protected void prepareAsync()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("action", "LIST_TIPS_FOR_CANCEL");
			json.put("waiter",  waiter._id);

			response = NetworkUtils.getJSONResponse(json, false);
			
			// On failure tips keeps its previous value and continueFromPrepare shows
			// response.error.
			if (!response.success)
				return;
			
			if (response.data != null)
			{
				// TypeToken captures the generic ArrayList<TipModel> type so Gson builds TipModel
				// elements; Gson fills fields whose names match the JSON keys, such as CCCHRORDER.
				Type json_type = new TypeToken<ArrayList<TipModel>>() {}.getType();
				tips =  new Gson().fromJson(response.data.getString("rows"), json_type);  					
			}
		} catch (Exception ex)
		{
			// Any exception from building the request, the call or parsing becomes a failed
			// NetResponse carrying the message, so the UI step can report it as a toast.
			response = new NetResponse();
			response.success = false;
			response.error = ex.getMessage();
		}
	}

	protected void continueFromPrepare() {
		if (!response.success)
		{
			Toast.makeText(this, response.error, Toast.LENGTH_SHORT).show();
			return;
		}			

		// An empty or missing list leaves the ListView without an adapter and tipAdapter null,
		// which the click handler checks before notifying.
		if (tips == null || tips.isEmpty())
			return;
		
		tipAdapter = new TipAdapter(this, R.layout.tip_cancel_line, tips);
		list.setAdapter(tipAdapter);
	}

	protected void handleSendCancel() {
		if (selectedTip == null)
		{
			Toast.makeText(this, "Please select a tip to cancel", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// A remark is required; whitespace-only text still passes this length check.
		if (tpcRemarks.getText().toString().length() == 0)
		{
			Toast.makeText(this, "Please write cancelation reason", Toast.LENGTH_SHORT).show();
			return;
		}

		// Reuses the prepareThread field for the send, with the same worker-then-UI-thread handoff
		// as prepareList.
		prepareThread = new Thread(new Runnable() {
			public void run() {
				sendAsync();
				runOnUiThread(new Runnable() {
					public void run() {
						continueFromSend();
					}
				});
			}
		});

		prepareThread.start();
	}

	protected void sendAsync()
	{
		try
		{
			JSONObject json = new JSONObject();
			// The tip is identified by its order and order-payment ids from the selected TipModel,
			// plus the typed remark.
			json.put("action", "cancelTip");
			json.put("orderID", selectedTip.CCCHRORDER);
			json.put("orderpay",  selectedTip.CCCHRORDERPAY);
			json.put("cancelRemark",  tpcRemarks.getText().toString());

			response = NetworkUtils.getJSONResponse(json, true);
		} catch (Exception ex)
		{
			response = new NetResponse();
			response.success = false;
			response.error = ex.getMessage();
		}
	}

	protected void continueFromSend() {
		if (!response.success)
			Toast.makeText(this, response.error, Toast.LENGTH_SHORT).show();		
		else
			finish();
	}


	/**
	 * Renders each TipModel into a tip_cancel_line row, showing the card lines only for method 2
	 * and the room and folio lines only for method 9.
	 */
	private class TipAdapter extends ArrayAdapter<TipModel> {
		private ArrayList<TipModel> tips;
		public TipAdapter(Context context, int textViewResourceId, ArrayList<TipModel> items) {
			super(context, textViewResourceId, items);
			this.tips = items;
		}
		/**
		 * Maps a method code to a label: 1 cash, 2 card, 9 room charge; any other code shows ???.
		 */
		public String getTipMethod(int tip_method)
		{
			switch (tip_method)
			{
			case 1:
				return getContext().getString(R.string.tipmethodcash);
			case 2:
				return getContext().getString(R.string.tipmethodcard);
			case 9:
				return getContext().getString(R.string.tipmethodroomcharge);
			}
			return "???";
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row may arrive here, so every optional line's visibility and the
			// background are set explicitly below; otherwise a reused card row could keep stale
			// fields.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.tip_cancel_line, null);
			}
			TipModel tipModel = tips.get(position);
			if (tipModel != null) {

				TextView tdate = (TextView) v.findViewById(R.id.tcltdate);
				TextView ttrapezi = (TextView) v.findViewById(R.id.tclttrapezi);
				TextView twaiter = (TextView) v.findViewById(R.id.tcltwaiter);				
				TextView tval = (TextView) v.findViewById(R.id.tcltval);
				TextView tmethod = (TextView) v.findViewById(R.id.tcltmethod);
				TextView cc = (TextView) v.findViewById(R.id.tcltcc);
				TextView cm = (TextView) v.findViewById(R.id.tcltcm);
				TextView room = (TextView) v.findViewById(R.id.tcltroom);
				TextView folio = (TextView) v.findViewById(R.id.tcltfolio);
								
				LinearLayout cc_line = (LinearLayout) v.findViewById(R.id.tclll6);
				LinearLayout cm_line = (LinearLayout) v.findViewById(R.id.tclll7);
				LinearLayout room_line = (LinearLayout) v.findViewById(R.id.tclll8);
				LinearLayout folio_line = (LinearLayout) v.findViewById(R.id.tclll9);

				try
				{
					// Parses TRNDATE with Globals.dateFormat and reformats it for display; if
					// parsing throws, the raw string is shown instead.
					tdate.setText(Globals.dateMonthAndTimeFormat.format(Globals.dateFormat.parse(tipModel.TRNDATE)));
				} catch (Exception ex)
				{ //just in case
					tdate.setText(tipModel.TRNDATE);
				}
				ttrapezi.setText(tipModel.TRAPEZI + " , " + tipModel.TRAPEZINAME);
				twaiter.setText(tipModel.WAITERNAME);

				tval.setText(Globals.doubleToFixedDigitsString(tipModel.TIPVAL, Globals.DIGITS_PRICE));
				tmethod.setText(getTipMethod(tipModel.CCCHRTIPMETHOD));

				// Example: CCCHRTIPMETHOD 2 shows the CC and CM lines and hides room and folio, 9
				// does the reverse, and 1 hides all four.
				if (tipModel.CCCHRTIPMETHOD != 2)
				{
					cc_line.setVisibility(View.GONE);
					cm_line.setVisibility(View.GONE);					
				} else
				{
					cc_line.setVisibility(View.VISIBLE);
					cm_line.setVisibility(View.VISIBLE);
					cc.setText(tipModel.CC);
					cm.setText(tipModel.CM);					
				}
				if (tipModel.CCCHRTIPMETHOD != 9)
				{
					room_line.setVisibility(View.GONE);
					folio_line.setVisibility(View.GONE);									
				} else
				{
					room_line.setVisibility(View.VISIBLE);
					folio_line.setVisibility(View.VISIBLE);	
					room.setText(tipModel.ROOMCODE + " , " + tipModel.ROOMNAME);
					folio.setText(tipModel.TNAME);
				}

				// The selected flag set by the click handler drives the highlight; other rows are
				// reset to transparent.
				if (tipModel.selected)
					v.setBackgroundColor(getResources().getColor(R.color.SelectedBackground));
				else
					v.setBackgroundColor(Color.TRANSPARENT);
			}
			return v;
		}
	}

}
