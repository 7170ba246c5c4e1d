/*
 * Shows the current work shift with a row for each waiter who can take part, and posts shift
 * changes to a server. onCreate takes the shift, its lines and the waiters from the HotelRest
 * application object, creating an empty shift when none exists, and binds the list adapter to
 * allWaitersForShift. Checkboxes in the rows mark lines to be added, removed or continued, and a
 * long press opens ShiftLineCountActivity to enter a waiter's takings. The New, Close and OK
 * buttons each run SendToServer on a worker thread, which posts a numbered form and reads a
 * ###-separated reply before returnRes finishes on the UI thread.
 */
package rp.HotelRest;

import android.net.Uri;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ShiftActivity extends Activity {

	/**
	 * The application's own Shift object, so the id that SendToServer writes for a new shift is
	 * seen by other screens as well.
	 */
	Shift currentShift;
	/**
	 * Lines of the current shift; the DEL, MOD and CONT entries of the request are built from this
	 * list.
	 */
	ArrayList<ShiftLines> currentShiftLines;
	/**
	 * One line per waiter as shown in the list; the ADD entries and all four section counts are
	 * built from this list.
	 */
	ArrayList<ShiftLines> allWaitersForShift;
	ArrayList<Waiter> waiters;
	
	ShiftLinesAdapter adapter;
	ListView list;

	Button btNew;
	Button btClose;
	Button btOK;
	
	TextView tShiftID;
	TextView tStarted;
	TextView tDuration;
	
	/**
	 * True when the application holds no shift or one with id 0; it chooses which buttons are
	 * visible.
	 */
	boolean noShift;
	
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Set at the start of SendToServer and cleared by returnRes; while it is set, all three button
	 * handlers return at once.
	 */
	private boolean iAmSending;
	/**
	 * Outcome of the last send, read by returnRes: true closes the screen with RESULT_OK, false
	 * shows error in a toast.
	 */
	boolean Send = false;
	String error = "";
	
	/**
	 * Request state that SendToServer rebuilds on each call.
	 */
	private HttpResponse response;
    private HttpEntity responseEntity;
    private DefaultHttpClient client;
    private HttpPost httppost;
    private List<BasicNameValuePair> nvps;
    private String protocol;
    private String file;
    private String host;
    private int port;
    private URL sendUrl;
    
	/**
	 * Extra keys that carry the chosen line to ShiftLineCountActivity, which reads them back with
	 * the same constants.
	 */
	public static final String SHIFTID = "SHIFTID";
	public static final String SHIFTLINESID = "SHIFTLINESID";
	public static final String WAITERID = "WAITERID";
	
	public static final int REQUEST_COUNT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shiftactivity);
		
		tShiftID = (TextView) findViewById(R.id.saTShiftID);
		tStarted = (TextView) findViewById(R.id.saTStarted);
		tDuration = (TextView) findViewById(R.id.saTDuration);
		
		btNew = (Button) findViewById(R.id.saBtNewShift);
		btClose = (Button) findViewById(R.id.saBtCloseShift);
		btOK = (Button) findViewById(R.id.saBtOK);
		list = (ListView) findViewById(R.id.saWaitersList);
		
		// A shift with id 0 is treated as no open shift even though the object exists.
		if(((HotelRest)getApplication()).currentShift != null) {
			currentShift = ((HotelRest)getApplication()).currentShift;
			if(currentShift._id == 0) {
				noShift = true;
			}
		}else {
			((HotelRest)getApplication()).currentShift = new Shift();
			currentShift = ((HotelRest)getApplication()).currentShift;
			noShift = true;
		}
		
		if(((HotelRest)getApplication()).currentShiftLines != null) {
			currentShiftLines = ((HotelRest)getApplication()).currentShiftLines;
		}else {
			((HotelRest)getApplication()).currentShiftLines = new ArrayList<ShiftLines>();
			currentShiftLines = ((HotelRest)getApplication()).currentShiftLines;
		}
		waiters = ((HotelRest)getApplication()).waiters;
		
		// With no shift only New can be pressed; with an open shift only Close and OK are shown.
		if(noShift) {
			btNew.setVisibility(View.VISIBLE);
			btClose.setVisibility(View.INVISIBLE);
			btOK.setVisibility(View.INVISIBLE);
		}else {
			btNew.setVisibility(View.INVISIBLE);
			btClose.setVisibility(View.VISIBLE);
			btOK.setVisibility(View.VISIBLE);
		}
		
		// Waiters are read only when the shared list is empty.
		if(waiters.isEmpty()) {
			((HotelRest)getApplication()).readWaiters();
		}
		allWaitersForShift = ((HotelRest)getApplication()).allWaitersForShift;
		((HotelRest)getApplication()).setWaitersInShiftLines();
		
		adapter = new ShiftLinesAdapter(this, R.id.saWaitersList, allWaitersForShift);
		list.setAdapter(adapter);
		
		tShiftID.setText(Integer.valueOf(currentShift._id).toString());
		
		if(currentShift.timestart != null) {
			tStarted.setText(Globals.dateMonthFormat.format(currentShift.timestart));
			// Elapsed seconds since the start. For example, 9,300 s gives min (155 % 60) = 35 and
			// hour 2, shown as 2:35, and 3,900 s shows as 1:05 because of the zero pad.
			Long timeDiff = (new Date().getTime() - currentShift.timestart.getTime()) / 1000;
			int min = (int) ((timeDiff / 60) % 60);
			int hour = (int) (timeDiff / 3600);
			tDuration.setText(Integer.toString(hour) + 
					":" + (min < 10 ? "0":"") + Integer.toString(min));
		}else {
			// Without a start time, the id field shows the no-shift text in place of the number.
			tShiftID.setText("NO Shift");
			tDuration.setText("");
		}
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				ShowShiftActivityCount(parent, view, position, id);
				// Returning true consumes the long press so no normal click follows.
				return true;
			}
			
		});
		
	}
	
	/**
	 * Opens the count screen only for a row whose waiter is in the shift. It passes the shift,
	 * line and waiter ids so that screen can find the same line in currentShiftLines; any other
	 * row gets a toast instead.
	 */
	private void ShowShiftActivityCount(AdapterView<?> parent, View view,
			int position, long id) {
		ShiftLines thisLine = ((ArrayAdapter<ShiftLines>)parent.getAdapter()).getItem(position);
		if(thisLine.waiter != null && thisLine.waiter.inShift) {
			Intent i = new Intent(this, ShiftLineCountActivity.class);
			i.putExtra(SHIFTID, thisLine.shiftID);
			i.putExtra(SHIFTLINESID, thisLine.shiftlinesID);
			i.putExtra(WAITERID, thisLine.waiter._id);
			startActivityForResult(i, REQUEST_COUNT);
		}else {
			Toast.makeText(this, getString(R.string.sa_WaiterNotInShift), Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Sends with action CLOSE. runOnUiThread called from the worker posts returnRes to the UI
	 * queue, so it cannot run before this handler has assigned m_ProgressDialog.
	 */
	public void btCloseShiftClick(View view){
		if(iAmSending) return;
		Runnable nexRunnable = new Runnable() {
			public void run() {
				SendToServer(true,false);
				runOnUiThread(returnRes);

			}
		};
		Thread thread =  new Thread(null, nexRunnable, "SendToServer");
		thread.start();
		m_ProgressDialog = ProgressDialog.show(ShiftActivity.this, 
				getString(R.string.please_wait), getString(R.string.sending_to_server), true);		
	}
	
	/**
	 * Same flow with action SAVE: the line changes and counts are sent while the shift stays open.
	 */
	public void btOKClick(View view){
		if(iAmSending) return;
		Runnable nexRunnable = new Runnable() {
			public void run() {
				SendToServer(false,false);
				runOnUiThread(returnRes);

			}
		};
		Thread thread =  new Thread(null, nexRunnable, "SendToServer");
		thread.start();
		m_ProgressDialog = ProgressDialog.show(ShiftActivity.this, 
				getString(R.string.please_wait), getString(R.string.sending_to_server), true);		
	}
	
	/**
	 * Runs on the UI thread after each send, to clear the busy flag, drop the dialog and either
	 * finish or report error.
	 */
	private Runnable returnRes = new Runnable() {

        @Override public void run() {
        	iAmSending = false;
            m_ProgressDialog.dismiss();
            if (Send) {
                Intent _data = new Intent();
                setResult(RESULT_OK, _data);
                finish();
            }else {
            	ShowToastSync();
            }
        }
    };
    
    private void ShowToastSync() {
		Toast.makeText(this,error,Toast.LENGTH_LONG).show();
	}
    
    /**
     * A failure while reading the server or parsing the port is swallowed. Host and port then keep
     * their earlier values, which are null and 0 on the first call.
     */
    private void setUpHttpProtocol() {
		protocol = "http";
		try {
			host = Prefs.getServer(this);
			port = Integer.parseInt(Prefs.getPort(this));
		} catch (Exception e1) {
		}
	}
	
	/**
	 * Builds and posts one saveShift request and records the outcome in Send and error. closeShift
	 * takes precedence over newShift; with neither set the action is SAVE. The body holds ACTION
	 * and SHIFTID, then DEL, ADD, MOD and CONT, each as a count followed by entries numbered from
	 * 0, then END_OF_DOC repeating the action.
	 */
	private void SendToServer(boolean closeShift, boolean newShift) {
		iAmSending = true;
		setUpHttpProtocol();
		nvps = new ArrayList<BasicNameValuePair>();
		client = new DefaultHttpClient();
		// The user name and password are escaped with Uri.encode, because they travel in the query
		// string rather than the form body.
		file = "/OrderInbox.html?a=saveShift"
				+ "&u=" + Uri.encode(Prefs.getUserName(this))
				+ "&p=" + Uri.encode(Prefs.getPassword(this))
				+ "&o=" + Prefs.getPosto(this);
		// A bad host or port ends the call here with the cannot-find-server message, before any
		// request is made.
		try {
			sendUrl = new URL(protocol,host,port,file);
			URI uri = sendUrl.toURI();
			httppost = new HttpPost(uri);
		} catch (MalformedURLException | URISyntaxException e) {
			Send = false;
			error = getString(R.string.mp_CannotFindServer);
			return;
		}
		String ACTION = ACTION_SAVE;
		if(closeShift) {
			ACTION = ACTION_CLOSE;
		}else if (newShift) {
			ACTION = ACTION_NEW;
		}
		nvps.add(new BasicNameValuePair("ACTION",ACTION));
		nvps.add(new BasicNameValuePair("SHIFTID",Integer.toString(currentShift._id)));
		// All four counts are taken over allWaitersForShift. A line counts as modified only when
		// its waiter is in the shift and its total is above 0.
		int CountDel = 0;
		int CountAdd = 0;
		int CountMod = 0;
		int CountCont = 0;
		for (ShiftLines sl : allWaitersForShift) {
			if(sl.toBeRemoved) CountDel++;
			if(sl.toBeAdded) CountAdd++;
			if(sl.waiter != null && sl.waiter.inShift && sl.ctotamnt>0 ) CountMod++;
			if(sl.continuedshift == 1) CountCont++;
		}
		nvps.add(new BasicNameValuePair("DEL",Integer.toString(CountDel)));
		// The entry index restarts at 0 in each section. For example, two lines marked for removal
		// give DEL=2, then DEL.0.LINE, PRSN and NAME, then DEL.1.LINE, PRSN and NAME.
		int i = 0;
		for (ShiftLines sl : currentShiftLines) {
			if(!sl.toBeRemoved) continue;
			nvps.add(new BasicNameValuePair("DEL." + Integer.toString(i) + ".LINE", Integer.toString(sl.shiftlinesID)));
			nvps.add(new BasicNameValuePair("DEL." + Integer.toString(i) + ".PRSN", Integer.toString(sl.waiter._id)));
			nvps.add(new BasicNameValuePair("DEL." + Integer.toString(i) + ".NAME", sl.waiter.name));
			i++;
		}
		nvps.add(new BasicNameValuePair("ADD",Integer.toString(CountAdd)));
		i = 0;
		// Lines being added carry no line id, so only the person id and name are sent.
		for (ShiftLines sl : allWaitersForShift) {
			if(!sl.toBeAdded) continue;
			nvps.add(new BasicNameValuePair("ADD." + Integer.toString(i) + ".PRSN", Integer.toString(sl.waiter._id)));
			nvps.add(new BasicNameValuePair("ADD." + Integer.toString(i) + ".NAME", sl.waiter.name));
			i++;
		}
		nvps.add(new BasicNameValuePair("MOD",Integer.toString(CountMod)));
		i = 0;
		for (ShiftLines sl : currentShiftLines) {
			// Same test as CountMod, so a line whose total is 0 sends no MOD entry.
			if(sl.waiter == null || !sl.waiter.inShift || !(sl.ctotamnt>0) ) continue;
			nvps.add(new BasicNameValuePair("MOD." + Integer.toString(i) + ".LINE", Integer.toString(sl.shiftlinesID)));
			nvps.add(new BasicNameValuePair("MOD." + Integer.toString(i) + ".PRSN", Integer.toString(sl.waiter._id)));
			nvps.add(new BasicNameValuePair("MOD." + Integer.toString(i) + ".NAME", sl.waiter.name));
			nvps.add(new BasicNameValuePair("MOD." + Integer.toString(i) + ".CCASH", Double.toString(sl.ccash)));
			nvps.add(new BasicNameValuePair("MOD." + Integer.toString(i) + ".CCHARGESNUM", Integer.toString(sl.cchargesnum)));
			nvps.add(new BasicNameValuePair("MOD." + Integer.toString(i) + ".CCHARGESAMNT", Double.toString(sl.cchargeamnt)));
			nvps.add(new BasicNameValuePair("MOD." + Integer.toString(i) + ".CCARDSNUM", Integer.toString(sl.ccardsnum)));
			nvps.add(new BasicNameValuePair("MOD." + Integer.toString(i) + ".CCARDSAMNT", Double.toString(sl.ccardsamnt)));
			nvps.add(new BasicNameValuePair("MOD." + Integer.toString(i) + ".CTOTAMNT", Double.toString(sl.ctotamnt)));
			i++;
		}
		nvps.add(new BasicNameValuePair("CONT",Integer.toString(CountCont)));
		i = 0;
		for (ShiftLines sl : currentShiftLines) {
			if(sl.continuedshift == 1) {
				nvps.add(new BasicNameValuePair("CONT." + Integer.toString(i) + ".LINE", Integer.toString(sl.shiftlinesID)));
				// Uses waiterID instead of the waiter object, so a line without a waiter still
				// sends its person id, with an empty name.
				nvps.add(new BasicNameValuePair("CONT." + Integer.toString(i) + ".PRSN", Integer.toString(sl.waiterID)));
				nvps.add(new BasicNameValuePair("CONT." + Integer.toString(i) + ".NAME", sl.waiter == null ? "" : sl.waiter.name));
				i++;
			}
		}
		nvps.add(new BasicNameValuePair("END_OF_DOC",ACTION));
		
		String outString = "";
		try {
			// The form is encoded in the ISO-8859-7 (Latin/Greek) charset. An encoding or network
			// error leaves outString empty, so the reply parsing below is skipped and the caught
			// message stays in error.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,"ISO-8859-7");
			httppost.setEntity(entity);
			response = client.execute(httppost);
			responseEntity = response.getEntity();
			outString = Globals.convertStreamToString(responseEntity.getContent());
		} catch (UnsupportedEncodingException e) {
			Send = false;
			error = e.getMessage(); 
		} catch (ClientProtocolException e) {
			Send = false;
			error = e.getMessage(); 
		} catch (IOException e) {
			Send = false;
			error = e.getMessage(); 
		}
		if(outString.length() > 0 ) {
			// The reply is split on ###: field 1 holds the shift id and field 2 the status, where
			// "0" means success. For example, A###57###0 sets Send and, for a new shift, makes the
			// id 57. Any other status puts field 3 into error.
			String[] outSplit = outString.split("###");
			if(outSplit.length == 1) {
				Send = false;
				error = "outSplit.length== 1";				
			}else {
				if(outSplit[2].equals("0")) {
					Send = true;
					if(newShift) {
						currentShift._id = Integer.parseInt(outSplit[1]);
					}
					// These shared updates run on the worker thread, before returnRes is posted.
					if(closeShift) {
						((HotelRest)getApplication()).CloseShift();
					}
					((HotelRest)getApplication()).setWaitersInShiftLines();
				}else {
					Send = false;
					error = outSplit[3];						
				}
			}
		}
		
	}

	private static final String ACTION_SAVE = "SAVE";
	private static final String ACTION_CLOSE = "CLOSE";
	private static final String ACTION_NEW = "NEW";

	/**
	 * Sends with action NEW; the id of the created shift is taken from the server's reply.
	 */
	public void btNewShiftClick(View view){
		if(iAmSending) return;
		Runnable nexRunnable = new Runnable() {
			public void run() {
				SendToServer(false,true);
				runOnUiThread(returnRes);

			}
		};
		Thread thread =  new Thread(null, nexRunnable, "SendToServer");
		thread.start();
		m_ProgressDialog = ProgressDialog.show(ShiftActivity.this, 
				getString(R.string.please_wait), getString(R.string.sending_to_server), true);		
	}

	/**
	 * Draws one row per ShiftLines in items. Row views are recycled, so every label, colour and
	 * box state is set again on each call.
	 */
	private class ShiftLinesAdapter extends ArrayAdapter<ShiftLines>{
		private ArrayList<ShiftLines> items;
		private LayoutInflater vi;
		public ShiftLinesAdapter(Context context, int textviewid,ArrayList<ShiftLines> sls) {
			super(context, textviewid,sls);
			this.items = sls;
			vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void refreshItems(ArrayList<ShiftLines> sls){
			items=sls;
		}
		public boolean hasItems(){
			return items!=null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View v = convertView;
			if(v == null){
				v = vi.inflate(R.layout.shiftlines,null);
			}
			ShiftLines sl=items.get(position);
			if(sl!=null){
				CheckBox name = (CheckBox) v.findViewById(R.id.slName);
				CheckBox continued = (CheckBox) v.findViewById(R.id.slContinued);
				TextView started = (TextView) v.findViewById(R.id.slStarted);
				TextView duration = (TextView) v.findViewById(R.id.slDuration);
				// A line with no waiter or no name shows a fixed label in place of the name.
				if(sl.waiter!=null && sl.waiter.name!=null) {
					name.setText(sl.waiter.name);
				}else {
					name.setText("ΑΠΕΝΕΡΓΟΠΟΙΗΜΕΝΟΣ ή ΔΙΕΓΡΑΜΜΕΝΟΣ");
				}
				
				// Only today's start shows as a bare time; older starts include the date. The
				// continued box is shown only for lines that have started.
				if(sl.timestart != null) {
					if(DateUtils.isToday(sl.timestart.getTime())) {
						started.setText(Globals.timeFormat.format(sl.timestart));
					}else {
						started.setText(Globals.dateMonthAndTimeFormat.format(sl.timestart));
					}
					Long timeDiff = (new Date().getTime() - sl.timestart.getTime()) / 1000;
					int min = (int) ((timeDiff / 60) % 60);
					int hour = (int) (timeDiff / 3600);
					duration.setText(Integer.toString(hour) + 
							":" + (min < 10 ? "0":"") + Integer.toString(min));
					continued.setVisibility(View.VISIBLE);
				}else {
					started.setText("");
					duration.setText("");
					continued.setVisibility(View.GONE);
				}
				
				// Name colours: in shift, red when marked for removal and yellow otherwise; not in
				// shift, green when marked to be added and gray otherwise. The continued text is
				// green when the line is continued.
				if(sl.waiter != null && sl.waiter.inShift) {
						if(sl.toBeRemoved) {
							name.setTextColor(Color.RED);
						}else {
							name.setTextColor(Color.YELLOW);
						}
						if(sl.continuedshift == 1) {
							continued.setTextColor(Color.GREEN);
						}else {
							continued.setTextColor(Color.GRAY);
						}
				}else {
					if(sl.waiter != null){
						if(sl.toBeAdded) {
							name.setTextColor(Color.GREEN);
						}else {
							name.setTextColor(Color.GRAY);
						}
					}else if(sl.waiter == null) {
						name.setTextColor(Color.GRAY);
					}
				}
				
				// The listener is cleared before setChecked, so restoring the state of a recycled
				// view does not fire the previous row's listener and change the wrong line.
				name.setOnCheckedChangeListener(null);
				name.setChecked(sl.toBeAdded || sl.toBeRemoved);
				// The tag holds the line now bound to this view, so the listener acts on that line
				// and not on the one the view was built for.
				name.setTag(sl);
				name.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ShiftLines line = ((ShiftLines)buttonView.getTag());
						// A line without a waiter is left unchanged, but the redraw still runs and
						// resets the box to the line's state.
						if (line.waiter != null)
							line.CheckClicked(buttonView.isChecked());
						adapter.notifyDataSetChanged();
					}
				});

				continued.setOnCheckedChangeListener(null);
				continued.setChecked(sl.continuedshift == 1);
				continued.setTag(sl);
				continued.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ShiftLines line = ((ShiftLines)buttonView.getTag());
						// Flips the line's continued state, which decides whether it is sent in
						// the CONT section.
						line.ContinuedClicked(buttonView.isChecked());
						adapter.notifyDataSetChanged();
					}
				});

			}
			return v;
		}		
	}
}
