/*
 * Loads a room's pension-meal entitlements and its eaten-meal history from the server, lets the
 * user pick a guest count for breakfast, lunch or dinner on a chosen date, and posts that order
 * back. onCreate builds two getPage.html queries from the preferences and the intent extras, then
 * GetPensionMealsAsync fetches and SAX-parses both feeds off the UI thread into pensionMealLines
 * and historyLines, whose adapters feed the dates list. A tap on a count goes through
 * prepareToSend, which fills the shared mealButton, then SendToServerAsync, which runs
 * SendToServer on a worker thread and hands control to returnRes on the UI thread to finish with a
 * result or offer a resend. The iAmSending and orderSend flags and the tries counter are shared
 * between these threads and the dialogs. A lock chosen from the options menu is kept on the
 * application object and hides every meal list except the locked one.
 */
package rp.HotelRest;

import android.net.Uri;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PensionMealActivity extends Activity {
	
	
	/**
	 * Meal keys. They are sent both as a form field name and as the MEAL value, and they are
	 * stored as the application-wide lock. prepareToSend compares them with ==, which matches the
	 * listeners' literals because equal string literals are interned to a single instance.
	 */
	public static String BREAKFAST="BREAKFAST";
	public static String LUNCH="LUNCH";
	public static String DINNER="DINNER";
	
	
    /**
     * Entitlement lines by date. The background load replaces this object whole; its selected
     * entry drives the three count lists and is attached to each order by prepareToSend.
     */
    private PensionMealLines pensionMealLines;
    /**
     * Meals already eaten. ShowLastEaten treats element 0 as the most recent one.
     */
    private PensionMealLines historyLines;
    /**
     * Path and query of the entitlement feed. It is combined with protocol, host and port only
     * when the request runs.
     */
    private String file; 
    private PensionMealsLinesAdapter pmAdapter;
    private PensionMealsLinesAdapter historyAdapter;
    private URL feedUrl;
    public URL feedUrl2;
    private String file2;
    /**
     * Created by SendToServerAsync and dismissed by returnRes.
     */
    private ProgressDialog m_ProgressDialog = null;
    /**
     * Counts failed send attempts. SendToServer calls itself again while this is below 10, and
     * both confirmation dialogs reset it to 0 before starting a new round.
     */
    private int tries = 0;
    
    /**
     * Set while a load or a send is running. GetPensionMealsAsync's doInBackground returns without
     * loading when it finds this set.
     */
    private boolean iAmSending; 
    /**
     * Outcome of the last SendToServer round. The worker thread writes it and returnRes reads it
     * on the UI thread.
     */
    private boolean orderSend = false;
    /**
     * The order being placed. prepareToSend fills it, and SendToServer, askForCancelMeal,
     * returnRes and the resend dialog read it.
     */
    private MealButton mealButton;
    private Room room;
    private Waiter waiter;
    private Button btDate;
    private ListView listBr;
    private ListView listL;
    private ListView listD;
    private ListView listDates;
    private LinearLayout header;
    private LinearLayout allLists;
    private TextView tBreakfast;
    private TextView tLunch;
    private TextView tDinner;
    private TextView tDates;
    /**
     * Says whether the dates list shows history rows. The date listener ignores taps while it is
     * true, and UpdateTableHeaders picks the header titles from it.
     */
    private boolean isHistoryShown = false;
    /**
     * Backing lists of count strings for the three meal lists, cleared and refilled by showMeals.
     */
    private ArrayList<String> arrayBr;
    private ArrayList<String> arrayL;
    private ArrayList<String> arrayD;
    private TextView ledate;
    private TextView lemeal;
    private TextView leposto;
    private TextView lewaiter;
    
    
    /**
     * SendToServer creates a new client and a new name-value list on every attempt.
     */
    private DefaultHttpClient client;
    private HttpResponse response;
    private List<BasicNameValuePair> nvps;
    private HttpPost httppost;
    private HttpEntity responseEntity;
    
    private String protocol;
    private String host;
    private int port;
    private URL sendUrl;
    
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pensionmeal);
        protocol= "http";
    	host = Prefs.getServer(this);
    	// Integer.parseInt throws NumberFormatException, so onCreate fails if the stored port is
    	// not a whole number.
    	port = Integer.parseInt(Prefs.getPort(this));
        
    	pensionMealLines = new PensionMealLines();
        historyLines = new PensionMealLines();
        
        iAmSending = false;
		room = new Room();
		
		

		btDate = (Button)findViewById(R.id.PMbtDate);
		listBr = (ListView)findViewById(R.id.PMListBr);
		listL = (ListView)findViewById(R.id.PMListL);
		listD = (ListView)findViewById(R.id.PMListD);
		listDates = (ListView)findViewById(R.id.PMListDates);
		// The dates list and its header column start hidden; the meal lists stay visible until the
		// date or history button opens the dates view.
		listDates.setVisibility(View.GONE);
		header = (LinearLayout)findViewById(R.id.PMTableHeader);
		allLists = (LinearLayout)findViewById(R.id.PMAllLists);
		tBreakfast = (TextView)findViewById(R.id.pmthBreakfast);
		tLunch = (TextView)findViewById(R.id.pmthLunch);
		tDinner = (TextView)findViewById(R.id.pmthDinner);
		tDates = (TextView)findViewById(R.id.pmthDate);
		ledate = (TextView)findViewById(R.id.PMLEDate);
		lemeal = (TextView)findViewById(R.id.PMLEmeal);
		leposto = (TextView)findViewById(R.id.PMLEposto);
		lewaiter = (TextView)findViewById(R.id.PMLEwaiter);
		tDates.setVisibility(View.GONE);
		
		
        arrayBr = new ArrayList<String>();
	    arrayL = new ArrayList<String>();
	 	arrayD = new ArrayList<String>();

		waiter = new Waiter();
		
		// Room and waiter identity come from the launching intent. Missing int extras default to
		// 0, and a missing ROOM_NUMBER is null, which string concatenation shows as "null" in the
		// title.
		Intent intent = getIntent();
		room._id = intent.getIntExtra("ROOM_ID",0);
		room.trdr = intent.getIntExtra("ROOM_TRDR", 0);
		room.roomNumber = intent.getStringExtra("ROOM_NUMBER");
		room.rsrvfindoc = intent.getIntExtra("ROOM_RSRVFINDOC", 0);
		waiter._id = intent.getIntExtra("WAITERID", 0);
		setTitle(getString(R.string.pm_pageTitle) + " :" + room.roomNumber);

		// Both queries carry the URL-encoded user name and password, the room's trdr and the posto
		// preference. They differ only in t=: PENSIONMEAL for entitlements and PENSIONMEALHISTORY
		// for eaten meals.
		file="/getPage.html?u="+Uri.encode(Prefs.getUserName(this))+"&p="+Uri.encode(Prefs.getPassword(this))+"&a=get&t=PENSIONMEAL&tr="+room.trdr+"&o="+Prefs.getPosto(this);
		file2="/getPage.html?u="+Uri.encode(Prefs.getUserName(this))+"&p="+Uri.encode(Prefs.getPassword(this))+"&a=get&t=PENSIONMEALHISTORY&tr="+room.trdr+"&o="+Prefs.getPosto(this);
		

		  // Create OnItemClickListener:
		  AdapterView.OnItemClickListener brListener = new AdapterView.OnItemClickListener() {
		    // The row position is the guest count, because showMeals fills each list with "0",
		    // "1", ... in order; for example, tapping the third row orders pax 2. Position 0 is a
		    // cancellation and goes through the confirmation dialog; any other count is sent at
		    // once.
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	prepareToSend("BREAKFAST",position);
		    	if (position == 0) {
		    		askForCancelMeal();
		    	}
		    	else
		    		SendToServerAsync();
		    }
		  };

		  // Attach listener to ListView:
		  listBr.setOnItemClickListener(brListener);
		  
		  // Create OnItemClickListener:
		  AdapterView.OnItemClickListener lListener = new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	// Same rule as the breakfast list, with the LUNCH key.
		    	prepareToSend("LUNCH",position);
		    	if (position == 0) {
		    		askForCancelMeal();
		    	}
		    	else
		    		SendToServerAsync();
		    			
		    }
		  };

		  // Attach listener to ListView:
		  listL.setOnItemClickListener(lListener);

		  
		// Create OnItemClickListener:
		AdapterView.OnItemClickListener dListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Same rule as the breakfast list, with the DINNER key.
				prepareToSend("DINNER",position);
		    	if (position == 0) {
		    		askForCancelMeal();
		    	}
		    	else
		    		SendToServerAsync();
			    		
			}	
		};

		listD.setOnItemClickListener(dListener);
		
		
		AdapterView.OnItemClickListener dateListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// In history mode the rows are eaten meals, not dates, so they cannot be selected.
				if (isHistoryShown) return;
			
				// The row id, which ArrayAdapter reports as the position, selects the date;
				// showMeals then rebuilds the counts for it and returns to the meal view.
				pensionMealLines.setSelected((int) id);
				showMeals();
				showMealDates();
			}
		};

		listDates.setOnItemClickListener(dateListener);
		
		// Applies the lock held by the application object straight away, so a lock set earlier in
		// the app stays in force here.
		HandleLocker();
		
       // THREAD_POOL_EXECUTOR runs the load in parallel instead of queuing it behind other
       // AsyncTasks on the default serial executor.
       new GetPensionMealsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 

	}
	

	/**
	 * Gives the order its own Room copy and records the meal, the pax and the selected date, then
	 * sets isAlaCarte from the per-meal Prefs flag. For example, LUNCH with getLunchAlaCarte()
	 * true gives isAlaCarte true, whatever the other two flags are.
	 */
	private void prepareToSend(String meal,int pax) {
  
		mealButton = new MealButton();
		mealButton.room = new Room();
		
		mealButton.room._id = room._id;
		mealButton.room.roomNumber = room.roomNumber;
		mealButton.room.trdr = room.trdr;
		mealButton.room.rsrvfindoc = room.rsrvfindoc;
		mealButton.meal = meal;
		mealButton.pax = pax;
		mealButton.pensionMeal = pensionMealLines.selected;
		
		if ((mealButton.meal == BREAKFAST && Prefs.getBreakfastAlaCarte()) || 
			(mealButton.meal == LUNCH && Prefs.getLunchAlaCarte()) ||
			(mealButton.meal == DINNER && Prefs.getDinnerAlaCarte())) 
				mealButton.isAlaCarte = true;
		else 
			mealButton.isAlaCarte = false;

	
		
	}

    
    protected void ShowErrorMessage (String error) {
		Toast toast = Toast.makeText(this, error, Toast.LENGTH_SHORT);toast.show();    	
    }

    /**
     * Shows the first history entry in the last-eaten panel, or hides the panel when the history
     * list is null or empty.
     */
    private void ShowLastEaten() {
    	 if ((historyLines.pensionMeals != null) && 
    			 (historyLines.pensionMeals.size()>0)) {
    		 ((LinearLayout)findViewById(R.id.PMLELayout)).setVisibility(View.VISIBLE);
    		 ledate.setText(Globals.HotelTimeFormat.format(historyLines.pensionMeals.get(0).mealDate));
    		 lemeal.setText(historyLines.pensionMeals.get(0).mealEaten);
    		 leposto.setText(historyLines.pensionMeals.get(0).postoName);
    		 lewaiter.setText(historyLines.pensionMeals.get(0).waiterName);
    	 }
    	 else
    		 ((LinearLayout)findViewById(R.id.PMLELayout)).setVisibility(View.GONE);
  
    }

    
    /**
     * Fetches the entitlement feed and then the history feed on a pool thread and writes the
     * parsed results into the activity's fields. onPostExecute then builds the adapters on the UI
     * thread.
     */
    private class GetPensionMealsAsync extends AsyncTask<Void, Void, Boolean> {
   	 /**
   	  * Message of the exception that ended the load. It may be null and is shown as a toast.
   	  */
   	 String errorMessage;
   	 
   	 @Override
   	 protected Boolean doInBackground(Void... params) {
   		if (iAmSending) return null;
   		 
   		 try {

   			 // The flag is set before the first request and cleared in finally, so it is reset
   			 // after both success and failure.
   			 iAmSending = true;
   			 
   	         feedUrl = new URL(protocol, host, port, file);

   	         URLConnection connection;
   	         
   	         
   	         connection = feedUrl.openConnection();
   	         // The same preference timeout covers connecting and reading. A timeout throws,
   	         // reaches the catch and ends the task with false.
   	         connection.setConnectTimeout(Prefs.getServerCallsTimeout());
   	         connection.setReadTimeout(Prefs.getServerCallsTimeout());
    	     connection.setRequestProperty("Accept-Encoding", "ISO-8859-7"); 


   	         BufferedInputStream  bis = new BufferedInputStream(connection.getInputStream());

   		        
   	         SAXParserFactory  spf = SAXParserFactory.newInstance();
   	         SAXParser sp = spf.newSAXParser();
   	         XMLReader xr = sp.getXMLReader();
   	         // Do not resolve external entities from the server response
   	         xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
   	         xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
   	         // The handler collects the parsed entries into its lines field, which is read once
   	         // parse returns.
   	         PensionMealHandler myXMLHandler = new PensionMealHandler();
   	         xr.setContentHandler(myXMLHandler);
   	         // The body is decoded as ISO-8859-7 (Greek) by the reader, and the InputSource is
   	         // given the same charset name.
   	         InputStreamReader stream = new InputStreamReader(bis,"ISO-8859-7");
   	         InputSource is = new InputSource(stream);
   	         is.setEncoding("ISO-8859-7");
   	         xr.parse(is);

   	         // The new entitlements are kept even if the history request then fails. In that case
   	         // historyLines stays as it was and the task still reports false.
   	         pensionMealLines = myXMLHandler.lines;
   	         
   	         
   	         
   	         // Repeats the same connection and parsing steps for the history feed.
   	         feedUrl2 = new URL(protocol, host, port, file2);

   	         URLConnection connection2;
   	         
   	         
   	         connection2 = feedUrl2.openConnection();
   	         connection2.setConnectTimeout(Prefs.getServerCallsTimeout());
   	         connection2.setReadTimeout(Prefs.getServerCallsTimeout());
    	     connection2.setRequestProperty("Accept-Encoding", "ISO-8859-7"); 


   	         BufferedInputStream  bis2 = new BufferedInputStream(connection2.getInputStream());

   		        
   	         SAXParserFactory  spf2 = SAXParserFactory.newInstance();
   	         SAXParser sp2 = spf2.newSAXParser();
   	         XMLReader xr2 = sp2.getXMLReader();
   	         xr2.setFeature("http://xml.org/sax/features/external-general-entities", false);
   	         xr2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
   	         PensionMealHandler myXMLHandler2 = new PensionMealHandler();
   	         xr2.setContentHandler(myXMLHandler2);
   	         InputStreamReader stream2 = new InputStreamReader(bis2,"ISO-8859-7");
   	         InputSource is2 = new InputSource(stream2);
   	         is2.setEncoding("ISO-8859-7");
   	         xr2.parse(is2);

   	         historyLines = myXMLHandler2.lines;

   	         return true;
   		 }
   		 catch (Exception e){
   			 e.printStackTrace();
   			 errorMessage = e.getMessage();
   			 return false;
   		 }
   		 finally{
   			 iAmSending = false;
   		 }
   	 }

   	 
   	 @Override
   	 protected void onPostExecute(Boolean result){
   		 super.onPostExecute(result);
   		 if (result){
   		  
   	         // The adapters wrap the parsed lists directly. The entitlement adapter is set on the
   	         // dates list, which stays hidden until the date button is pressed.
   	         pmAdapter = new PensionMealsLinesAdapter(PensionMealActivity.this, R.layout.pensionmealitem, pensionMealLines.pensionMeals,false);
   	         historyAdapter = new PensionMealsLinesAdapter(PensionMealActivity.this, R.layout.pensionmealitem, historyLines.pensionMeals,true);
			 listDates.setAdapter(pmAdapter);
			 
			 // The meal lists are filled only when getToday() finds an entry; otherwise they stay
			 // empty until a date is tapped.
			 if (pensionMealLines.getToday() != null) 
				 showMeals();
			 
			 ShowLastEaten();
   		 }
   		 else {
   			 ShowErrorMessage(errorMessage);
   		 }
   	 }
    }



    /**
     * Returns to the meal view, then fills each list with the counts 0 through the number left for
     * the selected date. For example, breakfastLeft() of 2 gives "0","1","2". A negative value
     * gives the loop no rows, and the check after it adds a single "0", so every list has a cancel
     * row at position 0.
     */
    private void showMeals() {
    	
    	
    	showMealDates();
    	
    	arrayBr.clear();
    	arrayL.clear();
    	arrayD.clear();
    	
		for(int i=0;i<=pensionMealLines.selected.breakfastLeft();i++)
			arrayBr.add((new Integer(i)).toString());
		
		if (pensionMealLines.selected.breakfastLeft() < 0)
			arrayBr.add("0");
		
		for(int i=0;i<=pensionMealLines.selected.lunchLeft();i++)
			arrayL.add((new Integer(i)).toString());
		
		if (pensionMealLines.selected.lunchLeft() < 0)
			arrayL.add("0");
		
		for(int i=0;i<=pensionMealLines.selected.dinnerLeft();i++)
			arrayD.add((new Integer(i)).toString());
		
		if (pensionMealLines.selected.dinnerLeft() < 0)
			arrayD.add("0");
		
		
		// New adapters on every call, so each list shows the rebuilt arrays.
		ArrayAdapter<String> adapterBR = new ArrayAdapter<String>(this,
		        android.R.layout.simple_list_item_1, arrayBr);
		ArrayAdapter<String> adapterL = new ArrayAdapter<String>(this,
		        android.R.layout.simple_list_item_1, arrayL);
		ArrayAdapter<String> adapterD = new ArrayAdapter<String>(this,
		        android.R.layout.simple_list_item_1, arrayD);
	

		
		listBr.setAdapter(adapterBR);
		listL.setAdapter(adapterL);
		listD.setAdapter(adapterD);
		
		btDate.setText(pensionMealLines.selected.getMealDate());

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pensionmealslocker, menu);
		return true;
		
	}
	
	/**
	 * Each locker item stores its meal key on the application object, or null for show-all, so the
	 * choice outlives this activity. HandleLocker applies it at once.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			 
			 case R.id.pmlockerBreakfast: 
				 
				 ((HotelRest)this.getApplicationContext()).PensionMealLocked = BREAKFAST;
				 HandleLocker();
				 return true;
			 case R.id.pmlockerLunch:
				 ((HotelRest)this.getApplicationContext()).PensionMealLocked = LUNCH;
				 HandleLocker();
				 return true;
			 case R.id.pmlockerDinner:
				 ((HotelRest)this.getApplicationContext()).PensionMealLocked = DINNER;
				 HandleLocker();
				 return true;
			 case R.id.pmlockerShowAll:
				 ((HotelRest)this.getApplicationContext()).PensionMealLocked = null;
				 HandleLocker();
				 return true;
			 default:
					return super.onOptionsItemSelected(item);

		}
	}


	/**
	 * Shows only the locked meal's list and hides the others with INVISIBLE, so they keep their
	 * space and the visible list stays under its header column. Null shows all three; any other
	 * value leaves the lists as they are.
	 */
	private void HandleLocker() {
		
		
		
		if (((HotelRest)this.getApplicationContext()).PensionMealLocked == null) {
			
			listBr.setVisibility(View.VISIBLE);
			listL.setVisibility(View.VISIBLE);
			listD.setVisibility(View.VISIBLE);
		}
		else if (((HotelRest)this.getApplicationContext()).PensionMealLocked.equals(BREAKFAST)) {
			listBr.setVisibility(View.VISIBLE);
			listL.setVisibility(View.INVISIBLE);
			listD.setVisibility(View.INVISIBLE);
		}
		else if (((HotelRest)this.getApplicationContext()).PensionMealLocked.equals(LUNCH)) {
			listBr.setVisibility(View.INVISIBLE);
			listL.setVisibility(View.VISIBLE);
			listD.setVisibility(View.INVISIBLE);
		}
		else if (((HotelRest)this.getApplicationContext()).PensionMealLocked.equals(DINNER)) {
			listBr.setVisibility(View.INVISIBLE);
			listL.setVisibility(View.INVISIBLE);
			listD.setVisibility(View.VISIBLE);
		}
		
	}

	
	/**
	 * Switches to the four-column dates view. The header gets weight sum 4 and each title a
	 * quarter of the header's current width, the meal lists become GONE, and the dates list shows
	 * either entitlements or history. It runs from button clicks, after the header has been laid
	 * out and has a width.
	 */
	private void showDates(boolean showHistory) {
    	isHistoryShown = showHistory;
    	header.setWeightSum(4);
    	int w = header.getWidth() / 4;
    	
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				w,
				ViewGroup.LayoutParams.WRAP_CONTENT,1);
    
   	    tBreakfast.setLayoutParams(lp);
   	    tLunch.setLayoutParams(lp);
   	    tDinner.setLayoutParams(lp);
   	    tDates.setLayoutParams(lp);
   	    
    	tBreakfast.refreshDrawableState();
    	tLunch.refreshDrawableState();
    	tDinner.refreshDrawableState();
    	header.refreshDrawableState();
    	
    	allLists.setWeightSum(1);
    	
    	
    	tDates.setVisibility(View.VISIBLE);
    	listBr.setVisibility(View.GONE);
    	listL.setVisibility(View.GONE);
    	listD.setVisibility(View.GONE);
    	
    	
    	// An adapter is null until a load succeeds, and then the dates list is simply empty.
    	if (!showHistory) {
			listDates.setAdapter(pmAdapter);
	    	if (pmAdapter != null) pmAdapter.notifyDataSetChanged();
    	}
    	else {
    		listDates.setAdapter(historyAdapter);
	    	if (historyAdapter != null) historyAdapter.notifyDataSetChanged();
    	}

    	listDates.setVisibility(View.VISIBLE);
    	
    	
    	UpdateTableHeaders();
    	
	}

	/**
	 * The same header views serve as column titles in both modes. In history mode they title the
	 * eaten time, meal, posto and waiter columns that the history rows fill.
	 */
	private void UpdateTableHeaders() {
		if (!isHistoryShown) {
			tDates.setText(getString(R.string.pmDates));
			tBreakfast.setText(getString(R.string.pm_Breakfast));
	    	tLunch.setText(getString(R.string.pm_Lunch));
	    	tDinner.setText(getString(R.string.pm_Dinner));
		}
		else {
			tDates.setText(getString(R.string.pm_MealDate));
			tBreakfast.setText(getString(R.string.pm_mealEaten));
	    	tLunch.setText(R.string.pm_posto);
	    	tDinner.setText(R.string.pm_waiter);
		}
	}
	
	/**
	 * Reverses showDates: three equal columns, the dates list hidden and the headers reset.
	 * HandleLocker runs again because showDates set every meal list to GONE.
	 */
	private void showMealDates() {
    		
    	tDates.setVisibility(View.GONE);
		header.setWeightSum(3);
    	int w = header.getWidth() / 3;
    	
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				w,
				ViewGroup.LayoutParams.WRAP_CONTENT,1);
    
   	    tBreakfast.setLayoutParams(lp);
   	    tLunch.setLayoutParams(lp);
   	    tDinner.setLayoutParams(lp);
    	
   	    tBreakfast.refreshDrawableState();
    	tLunch.refreshDrawableState();
    	tDinner.refreshDrawableState();
    	header.refreshDrawableState();
    	
    	allLists.setWeightSum(3);
    	
    	
    	listDates.setVisibility(View.GONE);
    	UpdateTableHeaders();
    	HandleLocker();
	}

    /**
     * Opens the dates view with the entitlement rows.
     */
    public void btDateClicked(View v) {
    	showDates(false);
    }

    /**
     * Opens the dates view with the eaten-meal history.
     */
    public void btHistoryClicked(View v) {
    	showDates(true);
    }
    
    
	/**
	 * Back first closes the dates view. Only from the meal view does it finish with
	 * RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed()
	{
		
		if (listDates.getVisibility() != View.VISIBLE) {
			Intent i = new Intent();	
			setResult(RESULT_CANCELED, i);
			this.finish();	
		}
		else {
			showMealDates();
		}
		
		return;
		
	}




	/**
	 * Runs on the worker thread started by SendToServerAsync. It posts the order to
	 * OrderInbox.html with the credentials and posto in the query and the order in an ISO-8859-7
	 * form body, then checks the reply and calls itself again on failure.
	 */
	private void SendToServer() {
		iAmSending = true;

    	nvps = new ArrayList<BasicNameValuePair>();
		client = new DefaultHttpClient();
		
		
    	String feedUrlString2 = "/OrderInbox.html?a=pensionMeal&u="+Uri.encode(Prefs.getUserName(this))+"&p="+Uri.encode(Prefs.getPassword(this))+
    			"&o="+Prefs.getPosto(this);
    	
    	try {
			sendUrl = new URL(protocol, host, port, feedUrlString2);
    		URI uri = sendUrl.toURI();
    	    httppost = new HttpPost(uri);
    	} catch (MalformedURLException | URISyntaxException e) {
    		orderSend = false;
    		iAmSending = false;
    		return;
    	}


			nvps.clear(); //clean object for new data
			// The count is sent twice: once under the meal key itself (for example LUNCH=2) and
			// again as PAX, next to MEAL=LUNCH; END_OF_DOC closes the field list.
			nvps.add(new BasicNameValuePair("FINDOC",((Integer)(mealButton.room.rsrvfindoc)).toString()));
			nvps.add(new BasicNameValuePair("TRDR", ((Integer)(mealButton.room.trdr)).toString()));
			nvps.add(new BasicNameValuePair("ROOM",mealButton.room.roomNumber));
			nvps.add(new BasicNameValuePair("MEALDATE",Globals.shortDateFormat.format(mealButton.pensionMeal.mealDate)));	
			nvps.add(new BasicNameValuePair(mealButton.meal, ((Integer)mealButton.pax).toString()));
			nvps.add(new BasicNameValuePair("WAITER", ((Integer)(waiter._id)).toString()));
			nvps.add(new BasicNameValuePair("MEAL", mealButton.meal));
			nvps.add(new BasicNameValuePair("PAX", ((Integer)mealButton.pax).toString()));
			nvps.add(new BasicNameValuePair("END_OF_DOC", "0"));
			
			

			String responseString="";

			try {

				// Uses the same charset as the feeds are read with.
				UrlEncodedFormEntity encodedFormData = new UrlEncodedFormEntity(nvps, "ISO-8859-7");  
				httppost.setEntity(encodedFormData);


				response = client.execute(httppost);
				responseEntity = response.getEntity();
				responseString = Globals.convertStreamToString(responseEntity.getContent());
			} catch (UnsupportedEncodingException e) {
				orderSend = false;  
			} catch (ClientProtocolException e) {
				orderSend = false; 
			} catch (IOException e) {
				orderSend = false; 
			}
		

	

		// The server answers "<status>###<trdr>###<meal>###<pax>"
		if (responseString.length()>0) {
			// Example: with trdr 512, LUNCH and pax 2, the reply "1###512###LUNCH###2" sets
			// orderSend true. A reply with status "0", or one without any ###, counts as a
			// failure.
			String [] strX = responseString.split("###");
			if (strX.length == 1) 
				orderSend = false;
			else if (strX[0].equals("0"))  
				orderSend = false;
			else {
				if (strX[1].equals(((Integer)(mealButton.room.trdr)).toString()) &&
						strX[2].equals(mealButton.meal) && 
						strX[3].equals(((Integer)(mealButton.pax)).toString()))
					orderSend = true;
			}
		}
		else orderSend = false;

		// Retry up to 10 times in total
		if (!orderSend) {
			// The retries run back to back on the same thread with no pause, 10 attempts in all.
			// Once tries reaches 10, the round ends with orderSend false.
			tries ++;
			if (tries <10)
				SendToServer();
		}

		// Every level of the recursion clears the flag as it returns.
		iAmSending = false;
	}

	
    /**
     * Shown by returnRes after a round fails. Yes resets tries and resends the same mealButton; No
     * only closes the dialog.
     */
    private void askForResendVisit() {

    	AlertDialog alertDialog = new AlertDialog.Builder(PensionMealActivity.this).create();
			
			alertDialog.setTitle(getString(R.string.roa_ResendHeader)+ ' ' + mealButton.room.roomNumber);
			alertDialog.setMessage(getString(R.string.roa_ResendWarning));
			alertDialog.setCancelable(true);

			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						} }); 
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							tries = 0;
							SendToServerAsync();
						} }); 

			alertDialog.show();
	}
	
	
	/**
	 * Runs SendToServer on a plain thread and then posts returnRes to the UI thread. The progress
	 * dialog can be created after start because the UI thread is still inside this method, so
	 * returnRes cannot run before m_ProgressDialog is assigned.
	 */
	private void SendToServerAsync() {
		final Runnable r = new Runnable() {
			public void run() {
				SendToServer();
				runOnUiThread(returnRes);

			}
		};
		
		Thread thread = new Thread(null, r, "SendToServer");
		thread.start();
		m_ProgressDialog = ProgressDialog.show(PensionMealActivity.this, 
				getString(R.string.please_wait), getString(R.string.sending_to_server), true);    			
	}

		
	/**
	 * On success it sets RESULT_OK with mealButton.isAlaCarte under ISPENSIONMEAL and the meal key
	 * under PMTYPE, then finishes. Otherwise it offers to resend.
	 */
	private Runnable returnRes = new Runnable() {
		public void run() {
			m_ProgressDialog.dismiss();

			
			
			if (orderSend) {
    			Intent i = new Intent();	
    			setResult(RESULT_OK, i); 
    			i.putExtra("ISPENSIONMEAL", mealButton.isAlaCarte);
    			i.putExtra("PMTYPE", mealButton.meal);
    			PensionMealActivity.this.finish();            	
			}
			else {
				askForResendVisit();  
			}
		}
	};



	/**
	 * A cancellation, pax 0, is allowed only when the selected meal date equals the hotel date.
	 * Any other date gets a toast and nothing is sent; a Yes in the dialog resets tries and sends.
	 */
	private void askForCancelMeal() {
		
		if (mealButton.pensionMeal.mealDate.compareTo(mealButton.pensionMeal.hotelDate) != 0) {
			Toast toast = Toast.makeText(this, getString(R.string.rpm_CannotDelete), Toast.LENGTH_SHORT);toast.show();    
			return;
		}
		
		
    	AlertDialog alertDialog = new AlertDialog.Builder(PensionMealActivity.this).create();
			
			alertDialog.setTitle(getString(R.string.roa_CancelMealHeader)+ ' ' + mealButton.room.roomNumber);
			alertDialog.setMessage(getString(R.string.roa_CancelMealHeaderWarning));
			alertDialog.setCancelable(true);

			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						} }); 
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							tries = 0;
							SendToServerAsync();
						} }); 

			alertDialog.show();
	}
	
	  
    /**
     * Renders either entitlement rows or history rows in the same four-cell item layout, chosen by
     * isHistory.
     */
    private class PensionMealsLinesAdapter extends ArrayAdapter<PensionMeal> {

    	private ArrayList<PensionMeal> items;
        private LayoutInflater vi;
        private boolean isHistory;

        public PensionMealsLinesAdapter(Context context, int textViewResourceId, ArrayList<PensionMeal> itemsP, boolean histPar) {
                super(context, textViewResourceId, itemsP);
                this.items = itemsP;
                this.isHistory = histPar;
                // getSystemService here is the enclosing activity's method, since this is an inner
                // class.
                vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }
        public void refreshItems(ArrayList<PensionMeal> itemsP){
	       		items = itemsP;
       	}
       	
       	public boolean hasItems(){
	       		if (items != null) return true;
	       		else return false;
       	}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {



        	
                // Reuses the recycled row view when there is one and inflates the item layout only
                // otherwise.
                View v = convertView;
                if (v == null) {

                    v = vi.inflate(R.layout.pensionmealitem, null);
                }
                PensionMeal p = items.get(position);
                // Stores the row position on the item itself each time the row is drawn.
                p._id = position;
                if (p != null) {
         
                	TextView pmiDate = (TextView)v.findViewById(R.id.pmiDate);
                	TextView pmiBr = (TextView)v.findViewById(R.id.pmiBr);
                	TextView pmiL = (TextView)v.findViewById(R.id.pmiL);
                	TextView pmiD = (TextView)v.findViewById(R.id.pmiD);
                	
                	
                	// Entitlement rows: the date is yellow when it is the hotel date, a meal cell
                	// is grey when its count left is 0 or less, and the selected row has a blue
                	// background. Each colour is set in both directions so a recycled view does
                	// not keep the previous row's colours.
                	if (!isHistory) {
	                    	// Pare tis epimeres TextView kai test ta me ta dedomena!
	                    pmiDate.setText(Globals.dateMonthFormat.format(p.mealDate));
	               
	                    if (p.hotelDate.equals(p.mealDate))
	                    	pmiDate.setTextColor(getResources().getColor(R.color.Yellow));
	                    else
	                    	pmiDate.setTextColor(getResources().getColor(R.color.White));	
	               
	                    pmiBr.setText(p.getBreakFast());
	                    if (p.breakfastLeft() <= 0) 
	                    	pmiBr.setTextColor(getResources().getColor(R.color.GrayBack));
	                    else
	                    	pmiBr.setTextColor(getResources().getColor(R.color.White));
	                    
	                    pmiL.setText(p.getLunch());
	                    if (p.lunchLeft() <= 0) 
	                    	pmiL.setTextColor(getResources().getColor(R.color.GrayBack));
	                    else
	                    	pmiL.setTextColor(getResources().getColor(R.color.White));
	                    
	                    pmiD.setText(p.getDinner());
	                    if (p.dinnerLeft() <= 0) 
	                    	pmiD.setTextColor(getResources().getColor(R.color.GrayBack));
	                    else
	                    	pmiD.setTextColor(getResources().getColor(R.color.White));
	                    
	                    if (p.selected)
	                    	v.setBackgroundColor(Color.BLUE);
	                    else
	                    	v.setBackgroundColor(Color.BLACK);
	                    

                	}
                	else {
                		
                		// History rows show the eaten time, the meal, the posto name and the
                		// waiter name in the four cells.
                		pmiDate.setText(Globals.HotelTimeFormat.format(p.mealDate));
                		pmiBr.setText(p.mealEaten);
                		pmiL.setText(p.postoName);
                		pmiD.setText(p.waiterName);
                	}
                }

                return v;
        }
	}
 
}
