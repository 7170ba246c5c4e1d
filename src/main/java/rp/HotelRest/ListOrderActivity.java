package rp.HotelRest;

import android.net.Uri;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ListOrderActivity extends ListActivity {

	private TextView tLOPTable;
	private TextView tLOPWaiter;
	private Button btLOPAll;
	private Button btLOPNone;
	private Button btLOPOK;
	/**
	 * Filled only by refreshSums, from orderlines.SumSelected and orderlines.SumAll.
	 */
	private TextView tLOPSumSelected;
	private TextView tLOPSumAll;
	/**
	 * onCreate gives this footer layout weight 100; fillParees drops it to 60 so the group spinner
	 * fits beside it.
	 */
	private LinearLayout lLOPFootInfoLayout;
	/**
	 * Created by SendToServer each time a send starts and dismissed by returnRes when that send
	 * ends.
	 */
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Model shared by every handler; getLinesAsync replaces it as a whole, and the adapter reads
	 * the same items list, so flags set here show up after notifyDataSetChanged.
	 */
	private OrderLines orderlines;
	
	/**
	 * The first entry is the group prompt string; after it comes one label per distinct "group" or
	 * "group / room" text, as built by handleParees.
	 */
	private ArrayList<String> pareesStr;      // ονομασία ομαδοποίησης ειδών για να εμφανιστεί στο spinner
	/**
	 * One Parea per distinct trapezigroup above 0, with the room data of the first line seen for
	 * that group; btPaymentClicked reads it.
	 */
	private ArrayList<Parea> parees;          // Διάφορα tablegroup που υποστηρίζονται για τραπέζι
	private Spinner spLOPTrapeziGroup;
	
    // Temp ειδών που φωρτώνονται και διαβάζει από το Server
    private OrderLinesAdapter orderLinesAdapter;

	/**
	 * trapezi comes from the intent or the saved state; newtrapezi is the destination table,
	 * filled only by the MOVETABLE result.
	 */
	private Trapezi trapezi;
	private Trapezi newtrapezi;
	/**
	 * Cleared and refilled from the PaymentActivity result; SendToServerAsync reads it when action
	 * is PAYMENT.
	 */
	private Payment payment;
	/**
	 * Filled from the payment result and posted by sendTipAsync only after the main send succeeds.
	 */
	private TipModel tip ;
	private Waiter waiter;
	private ConData conData;                // Τα δεδομένα σύνδεσης στο διαδύκτιο
	/**
	 * Order id from the CCCHRORDER extra; sent as the r query parameter on fetch and as the
	 * CCCHRORDER form field on send.
	 */
	private int ccchrorder;
	/**
	 * Decides the OK label, which click rules apply, the t= suffix of the fetch and the a= value
	 * of the send.
	 */
	private String action;                  // Το τι θα γίνει στα είδη
    private String toastMessage;
    
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int ACTIVITY_RESULT_PAYMENT = 1;
    private static final int ACTIVITY_RESULT_MOVETABLE = 2;
    private static final int ACTIVITY_RESULT_DISCOUNT = 3;
    private static final int ACTIVITY_RESULT_QTY = 4;
    /**
     * Set on the worker thread and cleared both there and on the UI thread, so it only blocks new
     * calls and does not lock anything.
     */
    private boolean iAmReceiving;          // Για να μην γίνει πάνω από μία φορά
    private boolean iAmSending;            // Για να μην γίνει πάνω από μία φορά


	/**
	 * Counts failed sends in SendToServerAsync; the resend dialog's yes button resets it to 0.
	 */
	private int tries = 0;
	/**
	 * Outcome of the last send, set by SendToServerAsync and read by returnRes to choose between
	 * finishing and asking to resend.
	 */
	private boolean apodsend;	
	
	/**
	 * Result of the last tip post; sendTipAsync always assigns it, including on error.
	 */
	protected NetResponse netresponse;
	/** The MediaPlayer object */
	private MediaPlayer mMediaPlayer;       // Ένα αντικείμενο αναπαραγωγής , ήχος ειδοποίησης.
    /**
     * HTTP objects rebuilt on every SendToServerAsync call and kept as fields only between its
     * steps.
     */
    private DefaultHttpClient client;
    private  HttpResponse response;
    private HttpEntity responseEntity;
    private HttpPost httppost;
    private URL sendUrl;                    // Το sendurl
    private List <BasicNameValuePair> nvps;
    
    /**
     * Read from Prefs in onCreate; if the lookup or the port parse fails, the stored fallbacks are
     * used for every later request.
     */
    private String host;
    private String protocol;
    private int port;
    /**
     * Set from the DiscountActivity result and posted as form fields when action is DISCOUNT.
     */
    private double discPercent, discVal, finalAmount;
   
	/**
	 * URL of the last fetch, built from protocol, host, port and file in getLinesAsync.
	 */
	private URL feedUrl;

    /**
     * Path plus query of the current request; getLinesAsync and SendToServerAsync both overwrite
     * it.
     */
    private String file;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Looks up the views, reads the connection prefs and installs the long-press handler. Only
        // on a first start does it read the intent extras and start a fetch; on re-creation
        // onRestoreInstanceState fills the same fields and reuses the retained lines instead.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listorderpage);
        this.conData = new ConData(this);
        this.trapezi = new Trapezi();
        this.newtrapezi = new Trapezi();
        this.waiter = new Waiter();
    	this.tLOPTable = (TextView) findViewById(R.id.tLOPTable);
    	this.tLOPWaiter = (TextView) findViewById(R.id.tLOPWaiter);
    	this.btLOPAll = (Button) findViewById(R.id.btLOPAll);
    	this.btLOPNone = (Button) findViewById(R.id.btLOPNone);
    	this.btLOPOK = (Button) findViewById(R.id.btLOPACTION);
    	this.tLOPSumSelected = (TextView) findViewById(R.id.tLOPSumSelected);
    	this.tLOPSumAll = (TextView) findViewById(R.id.tLOPSumAll);
    	this.lLOPFootInfoLayout = (LinearLayout) findViewById(R.id.lLOPFootInfoLayout);
    	// A width of 0 with weight 100 lets the footer take all the free row space until
    	// fillParees changes the weight.
    	this.lLOPFootInfoLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 100));
    	
    	this.spLOPTrapeziGroup = (Spinner) findViewById(R.id.spLOPTrapeziGroup);
    	// Stays hidden unless a fetch finds at least one line with trapezigroup above 0.
    	this.spLOPTrapeziGroup.setVisibility(View.GONE);
    	this.spLOPTrapeziGroup.setPromptId(R.string.op_tablegroup);
    	this.protocol = "http";
    	this.payment = new Payment();
    	this.pareesStr = new ArrayList <String> ();  //γεμίζει μετά το state υπάρχει και δεν χρειάζεται if
    	this.parees = new ArrayList <Parea> ();
		// Any failure in reading the server or parsing the port is swallowed and leaves the
		// fallback values in place.
		try {
			this.host = Prefs.getServer(this);
			this.port = Integer.parseInt(Prefs.getPort(this));
		}
		catch (Exception e){
			this.host = "";
			this.port = 0;
		}
		// Returning true consumes the long press, so the normal item click does not also toggle
		// the line.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			public boolean onItemLongClick (AdapterView<?> parent, 
					View itemView, int position, long id) 
			{
			     onLongClick(parent, itemView, position, id);
			     return true; 
			     
			}});

		// A null bundle means a fresh start; missing int extras default to 0 and missing string
		// extras come back null.
		if (savedInstanceState == null){
        	Intent theIntent = getIntent();
        	this.trapezi._id = theIntent.getIntExtra("TRAPEZI", 0);
        	this.trapezi.name = theIntent.getStringExtra("TRAPEZI_NAME");
        	this.waiter._id = theIntent.getIntExtra("WAITER",0);
        	this.waiter.name = theIntent.getStringExtra("WAITER_NAME");
        	this.waiter.prsn = theIntent.getIntExtra("PRSN", 0);
        	this.ccchrorder = theIntent.getIntExtra("CCCHRORDER",0);
        	this.action = theIntent.getStringExtra("ACTION");
        	this.trapezi.fhmasID = theIntent.getIntExtra("FHMASID",0);
        	this.trapezi.fhmasTableNumber = theIntent.getIntExtra("FHMASTABLENUMBER",0);
        	showTextViews();
        	handleButtonViews();
        	getLines();
        
        }

        tip = new TipModel();
           
        // Cancel is the default result, so leaving with Back reports RESULT_CANCELED; only
        // successful paths overwrite it with RESULT_OK.
        setResult(RESULT_CANCELED, new Intent());
    }

    /**
     * Puts the table and waiter names, from the intent or the saved state, into the header.
     */
    private void showTextViews(){
    	
    	this.tLOPTable.setText(this.trapezi.name);
    	this.tLOPWaiter.setText(this.waiter.name);
    }

    /**
     * Passes the current OrderLines object to the next instance after a configuration change,
     * where onRestoreInstanceState reads it back; it is still null if no fetch has finished.
     */
    @Override
    public Object onRetainNonConfigurationInstance(){
    	// τα αποθηκεύει για να μη χρειαστεί να ζητήσει απ' τον σέρβερ
    	return this.orderlines;
    }
    
    /**
     * Uses the same keys as the intent extras; the lines themselves go through
     * onRetainNonConfigurationInstance, not the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putInt("TRAPEZI", this.trapezi._id);
    	outState.putString("TRAPEZI_NAME", this.trapezi.name);
    	outState.putInt("WAITER", this.waiter._id);
    	outState.putString("WAITER_NAME", this.waiter.name);
    	outState.putInt("CCCHRORDER",this.ccchrorder);
    	outState.putString("ACTION",this.action);
    	outState.putInt("PRSN",this.waiter.prsn);
    	outState.putInt("FHMASID",this.trapezi.fhmasID);
    	outState.putInt("FHMASTABLENUMBER",this.trapezi.fhmasTableNumber);

        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the fields and rebuilds the group lists from the retained lines, since onCreate
        // leaves pareesStr empty on re-creation. getLinesAwait is then run directly and no new
        // fetch is made; runOnUiThread called from the UI thread runs it at once, before
        // handleButtonViews.
        super.onRestoreInstanceState(savedInstanceState);
    	this.trapezi._id = savedInstanceState.getInt("TRAPEZI", 0);
    	this.trapezi.name =  savedInstanceState.getString("TRAPEZI_NAME");
    	this.waiter._id = savedInstanceState.getInt("WAITER", 0);
    	this.waiter.name =  savedInstanceState.getString("WAITER_NAME");
    	this.ccchrorder = savedInstanceState.getInt("CCCHRORDER",0);
    	this.action = savedInstanceState.getString("ACTION");
    	this.waiter.prsn = savedInstanceState.getInt("PRSN",0);
    	this.orderlines = (OrderLines)getLastNonConfigurationInstance();
    	this.trapezi.fhmasID = savedInstanceState.getInt("FHMASID",0);
    	this.trapezi.fhmasTableNumber = savedInstanceState.getInt("FHMASTABLENUMBER",0);
    	handleParees();
    	showTextViews();
        runOnUiThread(getLinesAwait);
        handleButtonViews(); 
    	
    }

    
	/**
	 *  Emfanizontai ta koumpia eidan gia tin akoloutheia tous
	 */
	private void handleButtonViews(){
		    // All/None are made visible first so that only VIEW hides them, since VIEW sends
		    // nothing. PASO1 to PASO3 take their label from Prefs.getPassoName, and an action not
		    // listed here keeps the label from the layout.
		    this.btLOPAll.setVisibility(View.VISIBLE);
	    	this.btLOPNone.setVisibility(View.VISIBLE);
	    	if (this.action.equals("RECEIPT"))
	    		this.btLOPOK.setText(R.string.lop_receipt);
	    	else if (this.action.equals("PAYMENT"))
	    		this.btLOPOK.setText(R.string.lop_payment);
	    	else if (this.action.equals("CANCEL"))
	    		this.btLOPOK.setText(R.string.lop_cancel);
	    	else if (this.action.equals("MOVE"))
	    		this.btLOPOK.setText(R.string.lop_move);
	    	else if (this.action.equals("PRINT"))
	    		this.btLOPOK.setText(R.string.lop_print);
	    	else if (this.action.equals("DISCOUNT"))
	    		this.btLOPOK.setText(R.string.lop_discount);
	    	else if (this.action.equals("PASO1"))
	    		this.btLOPOK.setText(Prefs.getPassoName(1));
	    	else if (this.action.equals("PASO2"))
	    		this.btLOPOK.setText(Prefs.getPassoName(2));
	    	else if (this.action.equals("PASO3"))
	    		this.btLOPOK.setText(Prefs.getPassoName(3));
	    	else if (this.action.equals("VIEW")){
	    		this.btLOPOK.setText(R.string.lop_OK);
	    		this.btLOPAll.setVisibility(View.GONE);
		    	this.btLOPNone.setVisibility(View.GONE);
	    	}
	
	}
	
	/**
	 * Opens SelectQtyActivity for a partial quantity; its answer comes back under
	 * ACTIVITY_RESULT_QTY. In PAYMENT the picker is blocked when the whole order is forced
	 * (fhmasID above 0), when the line is disabled, and when the line has an efindoc above 0. The
	 * checks read orderlines.items and the extras read the adapter's items, which is the same
	 * list.
	 */
	private void onLongClick(AdapterView<?> parent, 
			View item, final int pos,
			long id) {
		
		if (this.action.equals("PAYMENT") && this.trapezi.fhmasID >0)
			return;

		if (this.action.equals("PAYMENT") && !this.orderlines.items.get(pos).enabled)
			return;

		if (this.action.equals("PAYMENT") && this.orderlines.items.get(pos).efindoc >0)
			return;
		
    	Intent intent = new Intent(this, SelectQtyActivity.class);
    	intent.putExtra("QTY",this.orderLinesAdapter.items.get(pos).qty);
    	intent.putExtra("POSITION",pos);
    	intent.putExtra("MTRLNAME",this.orderLinesAdapter.items.get(pos).mtrlName);
    	startActivityForResult(intent, ACTIVITY_RESULT_QTY);
	}

	/**
	 * calcSums has to run first, because CountSelected, SumSelected and SumAll are read from
	 * orderlines by the click handlers as well as shown here.
	 */
	private void refreshSums(){
		this.orderlines.calcSums();
    	this.tLOPSumSelected.setText(Globals.doubleToFixedDigitsOrNoDigitsString(this.orderlines.SumSelected,Globals.DIGITS_PRICE));
    	this.tLOPSumAll.setText(Globals.doubleToFixedDigitsOrNoDigitsString(this.orderlines.SumAll,Globals.DIGITS_PRICE));
		
	}
    /**
     * UI-thread end of a fetch or a restore: it binds a new adapter over orderlines.items, clears
     * iAmReceiving and shows the spinner if any groups were found. If orderlines is null, the
     * first line throws and the empty catch leaves the list with no adapter.
     */
    private  Runnable getLinesAwait = new Runnable() {
        public void run() {
        	try{
        		orderLinesAdapter = new OrderLinesAdapter(ListOrderActivity.this, R.layout.listorderitem, orderlines.items);
        		setListAdapter(orderLinesAdapter);
        		iAmReceiving = false;
        		if (ListOrderActivity.this.pareesStr.size() > 0){
        			fillParees();
        		}
            	// Objects.equals also handles a null action. A payment with fhmasID above 0 must
            	// cover every line, so all lines are selected here, and the click handlers return
            	// early in that case so the selection stays.
            	if (Objects.equals(action, "PAYMENT") && ListOrderActivity.this.trapezi.fhmasID >0){
            		if (ListOrderActivity.this.orderlines.items!=null){
            			for(OrderLine s : ListOrderActivity.this.orderlines.items){
            				s.selected = true;
            			}
            		}
                   	if (orderlines.items !=null)
                		orderLinesAdapter.refreshItems(orderlines.items);
                	if (ListOrderActivity.this.orderLinesAdapter!=null){
                		orderLinesAdapter.notifyDataSetChanged();
                	}
            	}
       			refreshSums();
        	}
        	catch(Exception e){}
        }
    };
    
	/**
	 * getView reads from its own items reference, while the row count comes from the list given to
	 * the constructor. refreshItems only swaps that reference, so it is always followed by
	 * notifyDataSetChanged, and every caller passes the same orderlines.items list.
	 */
	private class OrderLinesAdapter extends ArrayAdapter<OrderLine> {

		private ArrayList<OrderLine> items;
		private LayoutInflater vi; 
		
		
		public OrderLinesAdapter(Context context, int textViewResourceId,
				ArrayList<OrderLine> items) {
			super(context, textViewResourceId, items);
	        this.items = items;
	        // Gets the inflater through the enclosing activity's getSystemService.
	        this.vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		}
		
		public void refreshItems(ArrayList<OrderLine> items) {
	        this.items = items;
	}
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// χρήση οικονομικού scroll ListView
            View v = convertView;
            // Recycled rows are reused and a row is inflated only when none is given.
            if (v == null) {
            	v = vi.inflate(R.layout.listorderitem, null);
            }
            OrderLine o = items.get(position);
            if (o != null) {
            	CheckedTextView loitMtrlName= (CheckedTextView)v.findViewById(R.id.loitMtrlName);
            	TextView tloiqty1= (TextView)v.findViewById(R.id.tloiqty1);
            	TextView tloiqtyall= (TextView)v.findViewById(R.id.tloiqtyall);
            	TextView tloiprice= (TextView)v.findViewById(R.id.tloiprice);
            	TextView tloiTrapeziGroup= (TextView)v.findViewById(R.id.tloiTrapeziGroup);
            	TextView tloiDiscPrc= (TextView)v.findViewById(R.id.tloiDiscPrc);
            	TextView tloiDiscVal= (TextView)v.findViewById(R.id.tloiDiscVal);
            	TextView tloiLineVal= (TextView)v.findViewById(R.id.tloiLineVal);
            	LinearLayout inTMblue= (LinearLayout)v.findViewById(R.id.inTMblue);
            	LinearLayout inTMred= (LinearLayout)v.findViewById(R.id.inTMred);

            	loitMtrlName.setText(o.mtrlName);
            	loitMtrlName.setChecked(o.selected);
            	// The quantity text is the full qty, shown blank when qty is 0. When a different
            	// nonzero selectedQty was picked, it is shown first: selectedQty 2 on a line with
            	// qty 3 gives the formatted 2, then " / ", then the formatted 3.
            	String qtystr = "";
            	if (o.qty != 0)
            		qtystr = Globals.doubleToFixedDigitsOrNoDigitsString(o.qty,Globals.DIGITS_UNITS);
            	if ((o.selectedQty != 0) && (o.selectedQty != o.qty))
            		qtystr = Globals.doubleToFixedDigitsOrNoDigitsString(o.selectedQty,Globals.DIGITS_UNITS) + " / " + qtystr;
            	tloiqty1.setText(qtystr);
                // qtyall is formatted with a fixed 2 digits instead of Globals.DIGITS_UNITS.
                if (o.qtyall !=0)
                	tloiqtyall.setText(Globals.doubleToFixedDigitsOrNoDigitsString(o.qtyall,2));
                else
                	tloiqtyall.setText("");
                if (o.getPayPrice() !=0)
                	tloiprice.setText(Globals.doubleToFixedDigitsString(o.getPayPrice(),Globals.DIGITS_PRICE));
                else
                	tloiprice.setText("");
                // Zero or negative group, discount and value fields show as blank text instead of
                // a formatted number.
                if (o.trapezigroup> 0)
                	tloiTrapeziGroup.setText(Integer.valueOf(o.trapezigroup).toString());
                else
                	tloiTrapeziGroup.setText("");
                if (o.discprc> 0)
                	tloiDiscPrc.setText("-"+Globals.doubleToFixedDigitsOrNoDigitsString(o.discprc, Globals.DIGITS_PERCENT)+"%");
                else
                	tloiDiscPrc.setText("");
                if (o.discval> 0)
                	tloiDiscVal.setText("-"+Globals.doubleToFixedDigitsString(o.discval, Globals.DIGITS_PRICE));
                else
                	tloiDiscVal.setText("");
                if (o.getPayLineVal()> 0)
                	tloiLineVal.setText(Globals.doubleToFixedDigitsString(o.getPayLineVal(), Globals.DIGITS_PRICE));
                else
                	tloiLineVal.setText("");
                // Lines with a printed receipt get a yellow name and disabled lines a gray
                // background; both branches always set a value, because a recycled row keeps the
                // colours of its last use.
                if (o.receiptPrinted)
                	loitMtrlName.setTextColor(getResources().getColor(R.color.Yellow));
                else
                	loitMtrlName.setTextColor(getResources().getColor(R.color.White));
                if (o.enabled)
                	v.setBackgroundColor(getResources().getColor(R.color.Black));
                else
                	v.setBackgroundColor(getResources().getColor(R.color.GrayBack));
                // Every branch sets both marker views, because a recycled row may still show the
                // marker from another line.
                if (o.showTM ){
                	if (o.redTM){
                		inTMred.setVisibility(View.VISIBLE);
                		inTMblue.setVisibility(View.GONE);
                	}
                	else{                		
                		inTMred.setVisibility(View.GONE);
                		inTMblue.setVisibility(View.VISIBLE);
                	}
                }
                else{
                		inTMred.setVisibility(View.GONE);
                		inTMblue.setVisibility(View.GONE);
                }
            }
            return v;
		}

	}

 /**
  * UI-thread end of a send, posted by SendToServer's worker after SendToServerAsync returns. On
  * success it returns RESULT_OK to the caller; otherwise it shows the OK button again, which the
  * button handlers hid, and asks whether to resend.
  */
 private  Runnable returnRes = new Runnable() {
   public void run() {
     m_ProgressDialog.dismiss();
	 iAmSending = false;
	 if (apodsend){
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();      // Κλείνει το παράθυρο (η κλήση finish επιστρέφει τα δεδομένα)
      }
	 else{
			btLOPOK.setVisibility(View.VISIBLE);
		    askForResend();
	 }
   }
 };
    
	/**
	 * Shows the spinner with pareesStr. Position 0 holds the prompt string and is ignored, so only
	 * a real group entry toggles lines.
	 */
	private void fillParees(){
		this.lLOPFootInfoLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 60));
		
		this.spLOPTrapeziGroup.setVisibility(View.VISIBLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pareesStr); 
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spLOPTrapeziGroup.setAdapter(adapter);
        this.spLOPTrapeziGroup.setSelection(-1);
        this.spLOPTrapeziGroup.setOnItemSelectedListener(
    			new AdapterView.OnItemSelectedListener() {
        			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        				if (position>0)
        					selectTrapeziGroup();
        				
        			}

        			public void onNothingSelected(AdapterView<?> parent) {
        			}
    			});
	}
	/**
	 * Takes the group number back out of the label: for "12 / 101", indexOf("/") is 3 and
	 * substring(0, 2) gives "12", since the -1 drops the space before the slash. Every line in
	 * that group then has its selection flipped, so picking a group whose lines are already
	 * selected clears them. This toggle does not apply the enabled or receipt rules.
	 */
	private void selectTrapeziGroup(){
		String groupText = spLOPTrapeziGroup.getSelectedItem().toString();
		if (groupText.contains("/"))
			groupText = groupText.substring(0, groupText.indexOf("/")-1);
		for(OrderLine o : this.orderlines.items){
			if (o.trapezigroup == Integer.parseInt(groupText))
				o.selected = !o.selected;
		
		}
		orderLinesAdapter.refreshItems(orderlines.items);
		this.orderLinesAdapter.notifyDataSetChanged();
		refreshSums();
	}
	
	/**
	 * Skips the call if a fetch is already running. The worker thread fetches, works out the sums
	 * when the result is not null, and posts getLinesAwait to the UI thread.
	 */
	private void getLines(){
   		if (this.iAmReceiving)
   		{
   			return;
   		}
		Runnable viewOrders = new Runnable(){
            public void run() {
                getLinesAsync();
                if (ListOrderActivity.this.orderlines != null)
                	ListOrderActivity.this.orderlines.calcSums();
                runOnUiThread(getLinesAwait);
            }};
        Thread thread =  new Thread(null, viewOrders, "GetFromServer"); 
        thread.start();    
     }
	
	/**
	 * Fetches the order lines with a GET to getPage.html, passing the URI-encoded credentials,
	 * t=ORDERITEMS_ plus action, tr=table id and r=order id. The body is read as ISO-8859-7 and
	 * parsed by SAX into an OrderLinesHandler. The group lists are cleared first so a refetch does
	 * not duplicate them. On any exception the trace is printed and orderlines keeps its old
	 * value; the finally block always clears iAmReceiving.
	 */
	private void getLinesAsync(){
		try{
			this.iAmReceiving = true;
			this.pareesStr.clear();
			this.parees.clear();
            this.file = "/getPage.html?u="+Uri.encode(Prefs.getUserName(this))+"&p="+Uri.encode(Prefs.getPassword(this))+"&a=get"
            		+"&t=ORDERITEMS_"+this.action
            		+"&tr="+Integer.valueOf(this.trapezi._id).toString()
            		+"&r="+Integer.valueOf(this.ccchrorder).toString();
            this.feedUrl = new URL(protocol,host,port,file);
            URLConnection connection = this.feedUrl.openConnection();
            connection.setRequestProperty("Accept-Encoding", "ISO-8859-7");
            InputStream in = connection.getInputStream();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            OrderLinesHandler handler = new OrderLinesHandler();
            xr.setContentHandler(handler);
            // The reader decodes the bytes with ISO-8859-7, so the parser gets characters and not
            // raw bytes.
            InputStreamReader mInputStreamReader = new InputStreamReader(in, "ISO-8859-7");
            InputSource mIs =  new InputSource(mInputStreamReader);  
            mIs.setEncoding("ISO-8859-7");
            xr.parse(mIs);
            
            // The parsed lines are tidied by fixShownLines before they replace the model, and the
            // groups are built from the new lines.
            handler.lines.fixShownLines();
           	this.orderlines = handler.lines;
           	
           	handleParees();
        } 
		catch (MalformedURLException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			this.iAmReceiving = false;
		}
	}
	
	/**
	 * Builds parees and pareesStr from every line with trapezigroup above 0, and only adds the
	 * prompt entry once such a line exists. For lines in group 2 with room "101", group 2 again,
	 * and group 5 with no room, the result is parees {2, 5} and pareesStr [prompt, "2 / 101",
	 * "5"]. Null orderlines or items leave both lists as they are.
	 */
	private void handleParees(){

    	if (this.orderlines == null)
    		return;
    	if (this.orderlines.items == null)
    		return;
    	for (OrderLine o : this.orderlines.items){
        	if (o.trapezigroup > 0) {
        		if (this.pareesStr.size() == 0){
        			this.pareesStr.add(this.getString(R.string.op_tablegroup));
        		}
	        	Parea f = null;
	        	for(Parea p : this.parees){
	        		if (p.parea == o.trapezigroup){
	        			f = p;
	        			break;
	        		}
	        	}
	        	if (f == null){
	        		f = new Parea();
	        		f.parea = o.trapezigroup;
	        		f.roomid = o.roomid;
	        		f.room = o.room;
	        		f.trdr = o.trdr;
	        		this.parees.add(f);
	        	}
	        	
	        	String str1;
	        	if ((o.room != null) && !o.room.isEmpty()){
	        		str1 = Integer.valueOf(o.trapezigroup).toString() + " / " + o.room;
	        	}
	        	else{
	        		str1 = Integer.valueOf(o.trapezigroup).toString();

	        	}
	    		if (!this.pareesStr.contains(str1))
        			this.pareesStr.add(str1);
        	}
    	}
	}
	
	/**
	 * In PAYMENT with fhmasID above 0 it does nothing. Otherwise, in PAYMENT, it selects the
	 * enabled lines, but as soon as both a receipt-printed and a not-printed line have been seen
	 * it beeps, warns, clears the selection through btNoneClicked and stops. That check counts
	 * disabled lines too, so Select All succeeds only when every line has the same receiptPrinted.
	 * For any other action it selects every line.
	 */
	public void btAllClicked(View v) {
		
		if (this.orderlines == null)
			return;
		if (this.action != null && this.action.equals("PAYMENT")){
			if (this.trapezi.fhmasID > 0)
				return;
			else{
				if (orderlines.items !=null){
					boolean receipti = false;
					boolean noreceipti = false;
					for(OrderLine s : orderlines.items){
						if (s.enabled)
							s.selected = true;
						if (s.receiptPrinted)
							receipti = true;
						else
							noreceipti = true;
						if (receipti && noreceipti ){
							playBeep();
							Toast.makeText(getApplicationContext(), R.string.lop_mixed_lines_warning, Toast.LENGTH_LONG).show();				
							btNoneClicked(btLOPNone);
							return;
						}
					}
				}
			}
		}
		else
			if (orderlines.items !=null){
				for(OrderLine s : orderlines.items){
					s.selected = true;
				}
			}
		if (orderlines.items !=null)
			orderLinesAdapter.refreshItems(orderlines.items);
		if (this.orderLinesAdapter!=null){
			orderLinesAdapter.notifyDataSetChanged();
		}
		// Sums are worked out again so that CountSelected is current for the OK handlers that call
		// this method.
		refreshSums();
	}
	
	/**
	 * Clears the selection and also enables every line again, undoing the receipt-based disabling
	 * set by payment clicks. With fhmasID above 0 in PAYMENT it returns, because every line must
	 * stay selected there.
	 */
	public void btNoneClicked(View v) {
		if (this.action.equals("PAYMENT") && this.trapezi.fhmasID >0)
			return;
		if (this.orderlines == null)
			return;
		for(OrderLine s : orderlines.items){
			s.selected = false;
			s.enabled = true;
		}
		orderLinesAdapter.refreshItems(orderlines.items);
		this.orderLinesAdapter.notifyDataSetChanged();
		refreshSums();
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	if (this.action.equals("PAYMENT") && this.trapezi.fhmasID >0)
			return;
    	if (this.action.equals("PAYMENT")){
    		if (!orderlines.items.get(position).enabled)
    			return;
    		orderlines.items.get(position).selected = !orderlines.items.get(position).selected;
    		boolean rec = orderlines.items.get(position).receiptPrinted;
    		
    		for (OrderLine o: orderlines.items){
    			if (o.receiptPrinted == rec)
    				o.enabled = true;
    			else
    				o.enabled = false;
    		}
    		int efind = orderlines.items.get(position).efindoc;
    		if (efind > 0){
    			boolean sel = orderlines.items.get(position).selected;
    			for (OrderLine o: orderlines.items){
    				if (o.efindoc == efind)
    					o.selected = sel;
    			}
    			
    		}

    	}
    	else
    		orderlines.items.get(position).selected = !orderlines.items.get(position).selected;
		orderLinesAdapter.refreshItems(orderlines.items);
		orderLinesAdapter.notifyDataSetChanged();
		refreshSums();
    }

    /**
     * PRINT and PASO1 to PASO3 all go through btPrintClicked; VIEW returns RESULT_OK at once with
     * no server call. An action not listed does nothing.
     */
    public void btOKClicked(View v) {
        if (this.action.equals("RECEIPT"))
        	btReceiptClicked();
        else if (this.action.equals("PAYMENT"))
        	btPaymentClicked();
        else if (this.action.equals("MOVE"))
        	btMoveClicked();
        else if (this.action.equals("CANCEL"))
        	btCancelClicked();
        else if (this.action.equals("PRINT"))
        	btPrintClicked();
        else if (this.action.equals("PASO1"))
        	btPrintClicked();
        else if (this.action.equals("PASO2"))
        	btPrintClicked();
        else if (this.action.equals("PASO3"))
        	btPrintClicked();
        else if (this.action.equals("DISCOUNT"))
        	btDiscountClicked();
        else if (this.action.equals("VIEW")){
        	Intent intent = new Intent();
        	setResult(RESULT_OK, intent);
        	finish();
        }

    }
    
    /**
     * The server tells print steps and receipts apart only by the lowercased action sent as the a=
     * parameter in SendToServerAsync.
     */
    private void btPrintClicked(){
		/**
		 * Για το βήμα 3 , δεν απαιτείται να έχει επιλεγεί έστω και ένα πιάτο
		 * Όταν δεν έχει επιλεγεί κανένα , θεωρεί ότι έχουν επιλεγεί όλα
		 */
		btReceiptClicked(); // προς το παρόν κάνει το ίδιο
		
    }
    
    /**
     * Unlike a receipt, a cancel with no lines selected does nothing, so it never falls back to
     * all lines. The OK button is hidden for the send, and returnRes shows it again only on
     * failure.
     */
    private void btCancelClicked(){
		if (this.iAmSending)
			return;
		if (this.orderlines == null)
			return;
		if (this.orderlines.CountSelected == 0)
			return;
		this.btLOPOK.setVisibility(View.INVISIBLE);
	    	this.SendToServer();
    }

    
	/**
	 * An empty selection is first widened through btAllClicked. CountSelected is current because
	 * every selection change ends in refreshSums.
	 */
	public void btReceiptClicked() {
		if (this.iAmSending)
			return;
		if (this.orderlines == null)
			return;
		if (this.orderlines.CountSelected == 0)
			btAllClicked(this.btLOPOK);
		this.btLOPOK.setVisibility(View.INVISIBLE);
	    	this.SendToServer();

	}

    
	/**
	 * With nothing selected it applies the same mixed-receipt check as btAllClicked and aborts on
	 * a mix. It then opens PaymentActivity with the table, both sums and the order id. When groups
	 * exist, PAREES is the highest group number. Each group gets PAREA.n: the group number plus
	 * its room data if any selected line belongs to it, otherwise -1. For groups 2 and 5 with only
	 * group-5 lines selected, that gives PAREES=5, PAREA.2=-1, and PAREA.5=5 with CCCROOM.5,
	 * ROOM.5 and TRDR.5.
	 */
	public void btPaymentClicked() {
	    		
		if (this.iAmSending)
			return;
		if (this.orderlines == null)
			return;
		if (this.orderlines.CountSelected == 0){
			boolean receipti = false;
			boolean noreceipti = false;
			for(OrderLine s : orderlines.items){
				if (s.enabled)
					s.selected = true;
				if (s.receiptPrinted)
					receipti = true;
				else
					noreceipti = true;
				if (receipti && noreceipti ){
					playBeep();
					Toast.makeText(getApplicationContext(), R.string.lop_mixed_lines_warning, Toast.LENGTH_LONG).show();				
					btNoneClicked(this.btLOPNone);
					return;
				}
			}
			orderLinesAdapter.refreshItems(orderlines.items);
			this.orderLinesAdapter.notifyDataSetChanged();
			refreshSums();
			
		}
		this.btLOPOK.setVisibility(View.INVISIBLE);
		this.orderlines.calcSums();
    	Intent intent = new Intent(this, PaymentActivity.class);
    	intent.putExtra("CCCTRAPEZI",this.trapezi._id);
    	intent.putExtra("TRAPEZI",this.trapezi.name);
    	intent.putExtra("SUMAMNT", this.orderlines.SumAll);
    	intent.putExtra("SELECTED", this.orderlines.SumSelected);
    	intent.putExtra("CCCHRORDER", this.ccchrorder);
    	if (this.parees.size()>0){
    		int maxpar = 0;
    		for(Parea p: this.parees){
    			if (p.parea > maxpar)
    				maxpar = p.parea;
    		}
    		intent.putExtra("PAREES",maxpar);
    		for(Parea p: this.parees){
    			// Στην περίπτωση που γίνεται πληρωμή μόνο μέρους της παρέας
    			boolean partial = false;
    			for (OrderLine o: this.orderlines.items){
    	    		if (o.selected && (o.trapezigroup == p.parea)){
    	    				partial = true;
    	    				break;
    	    		}
    				
    			}
    			if (partial){
    	    		intent.putExtra("PAREA"+"."+Integer.valueOf(p.parea).toString(), p.parea);
    	    		intent.putExtra("CCCROOM"+"."+Integer.valueOf(p.parea).toString(), p.roomid);
    	    		intent.putExtra("ROOM"+"."+Integer.valueOf(p.parea).toString(), p.room);
    	    		intent.putExtra("TRDR"+"."+Integer.valueOf(p.parea).toString(), p.trdr);
    			}
    			else
    	    		intent.putExtra("PAREA"+"."+Integer.valueOf(p.parea).toString(), -1);
    		}
    		
    	}
		startActivityForResult(intent, ACTIVITY_RESULT_PAYMENT);

	}
	
	/**
	 * An empty selection is judged by SumSelected here, so a selection whose total is 0 is widened
	 * through btAllClicked just like no selection. FHMASID goes to TableSelectActivity only when
	 * it is above 0.
	 */
	public void btMoveClicked() {
		if (this.iAmSending)
			return;
		if (this.orderlines == null)
			return;
		
		if (this.orderlines.SumSelected == 0)
			btAllClicked(this.btLOPOK);

		this.btLOPOK.setVisibility(View.INVISIBLE);
		this.orderlines.calcSums();

		Intent intent = new Intent(this, TableSelectActivity.class);
		intent.putExtra("FROMTRAPEZI",this.trapezi._id);
		intent.putExtra("FROMTRAPEZINAME",this.trapezi.name);
		if (this.trapezi.fhmasID > 0){	
			intent.putExtra("FHMASID", this.trapezi.fhmasID);
	
		}

		startActivityForResult(intent, ACTIVITY_RESULT_MOVETABLE);

	}
	        
	/**
	 * The CCCHRORDER sent here is trapezi.order_id, and onActivityResult compares the returned
	 * value with the same field before it accepts the discount.
	 */
	public void btDiscountClicked() {
		if (this.iAmSending)
			return;
		if (this.orderlines == null)
			return;
		
		if (this.orderlines.CountSelected == 0)
			btAllClicked(this.btLOPOK);

		this.btLOPOK.setVisibility(View.INVISIBLE);
		this.orderlines.calcSums();

		Intent intent = new Intent(this, DiscountActivity.class);
		intent.putExtra("CCCHRORDER",this.trapezi.order_id);
		intent.putExtra("SUMAMNT", this.orderlines.SumAll);
		intent.putExtra("SELECTED", this.orderlines.SumSelected);
		
		startActivityForResult(intent, ACTIVITY_RESULT_DISCOUNT);

	}     
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    		 // A RESULT_OK branch may fill fields and call SendToServer, and each RESULT_CANCELED
    		 // branch shows the OK button again. A return inside a case leaves the whole method,
    		 // not just the switch.
    		 switch (requestCode) {
    		 case ACTIVITY_RESULT_QTY:
    				 if (resultCode == RESULT_OK) {
    					 // The returned quantity is stored as the line's selectedQty and the line
    					 // is selected. In PAYMENT the enabled flags are rebuilt from that line's
    					 // receiptPrinted, as a tap would do.
    					 int pos = data.getIntExtra("POSITION", -1);
    					 double qty = data.getDoubleExtra("QtyOUT", 0);
    					 this.orderLinesAdapter.items.get(pos).selectedQty = qty;
    					 this.orderLinesAdapter.items.get(pos).selected = true;

    					 if (this.action.equals("PAYMENT")){
    						 boolean receipt = this.orderLinesAdapter.items.get(pos).receiptPrinted;
    						 for(OrderLine o: this.orderlines.items){
    							 if (o.receiptPrinted == receipt)
    								 o.enabled = true;
    							 else
    								 o.enabled=false;
    						 }
    					 }
    					 orderLinesAdapter.refreshItems(orderlines.items);
    					 this.orderLinesAdapter.notifyDataSetChanged();
    					 refreshSums();
   				 }
   				 break;
               case ACTIVITY_RESULT_DISCOUNT:
                   if (resultCode == RESULT_OK) {
                	   // A result for another order is dropped. The discount is sent only when
                	   // finalAmount is below SumSelected; otherwise nothing is sent.
                	   if (data.getIntExtra("CCCHRORDER", 0) != this.trapezi.order_id)
                		   return;
                       this.discPercent =data.getDoubleExtra("discPercent",0);
                       this.discVal =data.getDoubleExtra("discVal",0);
                       this.finalAmount =data.getDoubleExtra("finalAmount",0);
                       if (this.finalAmount< this.orderlines.SumSelected){
                           SendToServer();
                       }
                   }
                   else if (resultCode == RESULT_CANCELED) {
              			btLOPOK.setVisibility(View.VISIBLE);
                   }
                   break;
               case ACTIVITY_RESULT_PAYMENT:
                   if (resultCode == RESULT_OK) {
                       // The result is accepted only when the table name and the selected amount
                       // match exactly, and for CASH_CARDS the total as well. The tip method is 1
                       // for cash, 2 when card1 exists, with CC set to card1, and 9 for a room
                       // with the room and trdr codes. EACH_ROOM_ITS_OWN drops the tip.
                       this.payment.clearValues();
                       String tname = data.getStringExtra("TRAPEZI");
                       if (!tname.equals(this.trapezi.name))
                    	   return;
                       this.payment.selamnt = data.getDoubleExtra("selamnt",0);
                       if (this.payment.selamnt != this.orderlines.SumSelected)
                    	   return;
                       this.payment.action = data.getIntExtra("ACTION",-1);
                       if(data.hasExtra("tipAmount")){
                    	   tip.TIPVAL =data.getDoubleExtra("tipAmount",0.0);
                    	   if (tip.TIPVAL > 0.0)
                    		   tip.selected = true;
                       }

                       if (this.payment.action == Payment.CASH_CARDS){
                           this.payment.sumamnt = data.getDoubleExtra("sumamnt",0);
                           if (this.payment.sumamnt != this.orderlines.SumAll)
                        	   return;
                           this.payment.cashamnt = data.getDoubleExtra("cashamnt",0);
                           if (this.tip.selected)
                        	   this.tip.CCCHRTIPMETHOD = 1;    		// με μετρητά
                           if (data.hasExtra("card1")){
                        	   this.payment.card1 = data.getIntExtra("card1", 0);
                        	   this.payment.card1amnt = data.getDoubleExtra("card1amnt",0);
                        	   if (this.tip.selected){
                        		   this.tip.CCCHRTIPMETHOD = 2;    	// με πιστωτική
                        		   this.tip.CC = String.valueOf(this.payment.card1);
                        	   }
                           }
                           if (data.hasExtra("card2")){
                        	   this.payment.card2 = data.getIntExtra("card2", 0);
                        	   this.payment.card2amnt = data.getDoubleExtra("card2amnt",0);
                           }
                           if (data.hasExtra("card3")){
                        	   this.payment.card3 = data.getIntExtra("card3", 0);
                        	   this.payment.card3amnt = data.getDoubleExtra("card3amnt",0);
                           }
                           
                       }
                       else if((this.payment.action == Payment.ALL_TO_ROOM) || (this.payment.action == Payment.NEW_ROOM)){
                           this.payment.roomid = data.getIntExtra("ROOM_ID",0);
                           this.payment.room =data.getStringExtra("ROOM_NUMBER");
                           this.payment.trdr =data.getIntExtra("ROOM_TRDR",0);
                           if (this.tip.selected){
                        	   this.tip.CCCHRTIPMETHOD = 9;    		// στο δωμάτιο
                        	   this.tip.ROOMCODE = String.valueOf(this.payment.roomid);
                        	   this.tip.TNAME = String.valueOf(this.payment.trdr);
                           }
                       }
                       else if ((this.payment.action == Payment.EACH_ROOM_ITS_OWN) && tip.selected){
                    	   this.tip.selected = false;   
                       }
                       SendToServer();
                   }
                   else if (resultCode == RESULT_CANCELED) {
              			btLOPOK.setVisibility(View.VISIBLE);
                   }
                   break;
               case ACTIVITY_RESULT_MOVETABLE:
                   if (resultCode == RESULT_OK) {
                       // Copies the chosen destination table into newtrapezi, which
                       // SendToServerAsync posts as trapezi_to and related fields.
                       this.newtrapezi._id = data.getIntExtra("TRAPEZITO", 0);

                       this.newtrapezi.code = data.getStringExtra("TRAPEZI");
                       this.newtrapezi.name = data.getStringExtra("TRAPEZITONAME");                       
                       this.newtrapezi.order_id = data.getIntExtra("TOCCCHRORDER",0);
                       this.newtrapezi.fhmasID = data.getIntExtra("FHMASID",0);
                       this.newtrapezi.fhmasTableNumber = data.getIntExtra("FHMASDESTABLENUM",0);
                       SendToServer();
                   }
                   else if (resultCode == RESULT_CANCELED) {
              			btLOPOK.setVisibility(View.VISIBLE);
                   }
                   break;
    		 }
    }
    
    /**
     * The progress dialog is created after the thread starts. When called on the UI thread, this
     * works because returnRes is queued behind the current message, so m_ProgressDialog is already
     * set when it runs.
     */
    private  void SendToServer(){
    	if (this.iAmSending)
    		return;
    	Runnable sendToServer = new Runnable(){
    		public void run() {
    			SendToServerAsync();
    			runOnUiThread(returnRes);
    		}
    	};
    	Thread thread =  new Thread(null, sendToServer, "SendToServer");
    	thread.start();
    	m_ProgressDialog = ProgressDialog.show(ListOrderActivity.this,
                getString(R.string.please_wait), getString(R.string.sending_to_server), true);
}

    /**
     * No returns RESULT_CANCELED and closes the screen; Yes resets tries and sends again. The
     * dialog is cancelable, so Back only dismisses it and leaves the OK button shown.
     */
    private void askForResend(){
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(this.getString(R.string.oa_ResendHeader)+this.trapezi.name);
		alert.setMessage(this.getString(R.string.oa_ResendWarning));
		alert.setCancelable(true);
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.no), 
				new DialogInterface.OnClickListener() { 
			        public void onClick(DialogInterface dialog, int id) {
				    	Intent intent = new Intent();
				        setResult(RESULT_CANCELED, intent);
				        finish();
			       }
		});
		alert.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.yes), 
		new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int id) {
	        	tries = 0;
	        	SendToServer();
	        }
		});
		alert.show();
    }

    /**
     * A confirmation dialog titled with the table name; the no button only closes it.
     */
    private  void askForCancelAll(){
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(this.getString(R.string.oa_CancelAllHeader)+this.trapezi.name);
		alert.setMessage(this.getString(R.string.oa_CancelAllWarning));
		alert.setCancelable(true);
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.no), 
				new DialogInterface.OnClickListener() { 
			        public void onClick(DialogInterface dialog, int id) {
			        	return;
			       }
		});
		alert.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.yes), 
		new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int id) {
	        }
		});
		alert.show();		
    }

    /**
     * Posts the selected lines as a form to OrderInbox.html, with a= the lowercased action, the
     * credentials and o=Prefs.getPosto. The fields are the common header, the action-specific
     * fields, the FHMAS values, TotalLines, then numbered fields for each selected line, with the
     * END_OF_DOC marker last. The reply is split on "###" to set apodsend, and on success a
     * pending tip is posted from the same thread.
     */
    private void SendToServerAsync(){
    	this.iAmSending = true;
        this.nvps = new ArrayList<BasicNameValuePair>();
        this.client = new DefaultHttpClient();
        this.file  =  "/OrderInbox.html?a="
        		+this.action.toLowerCase(Locale.ENGLISH)
                    +"&u="+Uri.encode(Prefs.getUserName(this))
                    +"&p="+Uri.encode(Prefs.getPassword(this))
                    +"&o="+Prefs.getPosto(this);
        
        // If the URL or URI cannot be built, the method returns before any request is made.
        try{
        	this.sendUrl = new URL(protocol,host,port,file);
        	this.httppost = new HttpPost(this.sendUrl.toURI());
        }
        catch (MalformedURLException | URISyntaxException e){ return; }

        
        // The selected count is needed before the lines are added, because TotalLines comes first
        // in the form and the reply check compares against it.
        int tot = 0;
        for(OrderLine o: this.orderlines.items){
        	if (o.selected)
        		tot++;
        }
    	this.nvps.clear();
        this.nvps.add(new BasicNameValuePair("_id","0"));
        this.nvps.add(new BasicNameValuePair("CCCTRAPEZI", Integer.valueOf(this.trapezi._id).toString()));
        this.nvps.add(new BasicNameValuePair("TRAPEZI", this.trapezi.name));
        this.nvps.add(new BasicNameValuePair("CCCHRWAITER", Integer.valueOf(this.waiter._id).toString()));
        // PRSN is sent only when above 0; the FHMAS fields below follow the same rule.
        if (this.waiter.prsn > 0)
            this.nvps.add(new BasicNameValuePair("PRSN", Integer.valueOf(this.waiter.prsn).toString()));
    	
        
        this.nvps.add(new BasicNameValuePair("CCCHRORDER", Integer.valueOf(this.ccchrorder).toString()));
        
        if (this.action.equals("PAYMENT")){
        	this.nvps.add(new BasicNameValuePair("PAYMENTACTION", Integer.valueOf(this.payment.action).toString()));
	        // Only cards with an id above 0 get their fields, so a payment with only card2 sends
	        // card2 and card2amnt and no card1 fields.
	        if (this.payment.action == Payment.CASH_CARDS) {
	        	this.nvps.add(new BasicNameValuePair("CASH", this.payment.cashamnt.toString()));
	        	if (this.payment.card1 >0){
	        		this.nvps.add(new BasicNameValuePair("card1", Integer.valueOf(this.payment.card1).toString()));
	        		this.nvps.add(new BasicNameValuePair("card1amnt", this.payment.card1amnt.toString()));
	        	}
	        	if (this.payment.card2 >0){
	        		this.nvps.add(new BasicNameValuePair("card2", Integer.valueOf(this.payment.card2).toString()));
	        		this.nvps.add(new BasicNameValuePair("card2amnt", this.payment.card2amnt.toString()));
	        	}
	        	if (this.payment.card3 >0){
	        		this.nvps.add(new BasicNameValuePair("card3", Integer.valueOf(this.payment.card3).toString()));
	        		this.nvps.add(new BasicNameValuePair("card3amnt", this.payment.card3amnt.toString()));
	        	}
	        }
	        else if ((this.payment.action == Payment.ALL_TO_ROOM) || (this.payment.action == Payment.NEW_ROOM)){
	        	this.nvps.add(new BasicNameValuePair("CCCROOM", Integer.valueOf(this.payment.roomid).toString()));
	        	this.nvps.add(new BasicNameValuePair("ROOM", this.payment.room));
	        	this.nvps.add(new BasicNameValuePair("TRDR", Integer.valueOf(this.payment.trdr).toString()));
	        }
        }
        else if (this.action.equals("MOVE")){
        	this.nvps.add(new BasicNameValuePair("trapezi_to", Integer.valueOf(this.newtrapezi._id).toString()));
       	this.nvps.add(new BasicNameValuePair("trapezitotrapezi", this.newtrapezi.code));
          	this.nvps.add(new BasicNameValuePair("trapezitoname", this.newtrapezi.name));
           	this.nvps.add(new BasicNameValuePair("toccchrorder", Integer.valueOf(this.newtrapezi.order_id).toString()));
        	
        }
        else if (this.action.equals("DISCOUNT")){
        	this.nvps.add(new BasicNameValuePair("discPercent", Double.valueOf(this.discPercent).toString()));
        	this.nvps.add(new BasicNameValuePair("discVal", Double.valueOf(this.discVal).toString()));
        	this.nvps.add(new BasicNameValuePair("finalAmount", Double.valueOf(this.finalAmount).toString()));
        }
// fhmasID
        if (this.trapezi.fhmasID >0)
            this.nvps.add(new BasicNameValuePair("FHMASID", Integer.valueOf(this.trapezi.fhmasID).toString()));
        if (this.trapezi.fhmasTableNumber >0)
            this.nvps.add(new BasicNameValuePair("FHMASTABLENUMBER", Integer.valueOf(this.trapezi.fhmasTableNumber).toString()));
        if (this.newtrapezi.fhmasTableNumber >0)
            this.nvps.add(new BasicNameValuePair("FHMASDESTABLENUM", Integer.valueOf(this.newtrapezi.fhmasTableNumber).toString()));

        this.nvps.add(new BasicNameValuePair("TotalLines", Integer.valueOf(tot).toString()));
        int lineno=1;
        // Numbering starts at 1 and counts only selected lines, giving keys such as "MTRL.1." with
        // a trailing dot. LINEQTY is the full quantity and QTY is selectedQty.
        for(OrderLine o: this.orderlines.items){
        	if (o.selected){
        		this.nvps.add(new BasicNameValuePair("LINENUM"+"."+Integer.valueOf(lineno).toString()+".", Integer.valueOf(lineno).toString()));
        		this.nvps.add(new BasicNameValuePair("MTRLINES"+"."+Integer.valueOf(lineno).toString()+".", Integer.valueOf(o.ccchrorderlines).toString()));
        		this.nvps.add(new BasicNameValuePair("MTRL"+"."+Integer.valueOf(lineno).toString()+".", Integer.valueOf(o.mtrl).toString()));
        		this.nvps.add(new BasicNameValuePair("LINEQTY"+"."+Integer.valueOf(lineno).toString()+".", Double.valueOf(o.qty).toString()));
        		this.nvps.add(new BasicNameValuePair("QTY"+"."+Integer.valueOf(lineno).toString()+".", Double.valueOf(o.selectedQty).toString()));
        		this.nvps.add(new BasicNameValuePair("PRICE"+"."+Integer.valueOf(lineno).toString()+".", Double.valueOf(o.price).toString()));
        		lineno++;
        	}
        }
        this.nvps.add(new BasicNameValuePair("END_OF_DOC", ".....-"));

        
        String retStr = "";
        // The form is encoded as ISO-8859-7. Protocol and I/O errors are swallowed and leave
        // retStr empty, which leads to the no-response branch below.
        try{
        	UrlEncodedFormEntity mUrlEncodedFormEntity = new UrlEncodedFormEntity(this.nvps, "ISO-8859-7");
        	this.httppost.setEntity(mUrlEncodedFormEntity);
        	this.response = this.client.execute(this.httppost);

            this.responseEntity = this.response.getEntity();
            retStr = EntityUtils.toString(this.response.getEntity(),"ISO-8859-7");
        }
        catch (ClientProtocolException e) {
        }
        catch (IOException e) {
        }  

        if (retStr.length()>0){
	        // A reply with no "###" is a failure, and part 1 equal to "0" means the server refused
	        // the send.
	        String[] subStrings = retStr.split("###");
	        if (subStrings.length == 1){
	        	// Δεν είχε την επιστροφή στη φόρμα της
	            showNotification ("Απόδειξη ΔΕΝ μεταφέρθηκε:#4:"+retStr, "", Toast.LENGTH_SHORT);	            
	            this.apodsend = false;
	        }
	        else{
		        if (subStrings[1].equals("0")){
		        	// δεν επιτράπηκε η αποστολή
		            showNotification ("Απόδειξη ΔΕΝ μεταφέρθηκε:#5:"+retStr, "", Toast.LENGTH_SHORT);
		            this.apodsend = false;
		        }
		        else{
		        	int previd, afterid;
		        	// Part 2 equal to "2" is a success whose message is part 3. Otherwise parts 2
		        	// and 3 must parse as 1 and the number of lines sent: with 4 lines sent,
		        	// "…###1###1###4###…" succeeds and shows parts 5 and 7. A short reply or a bad
		        	// number ends in the catch as a failure.
		        	if (subStrings[2].equals("2")) {
		        		showNotification ("Response from server:"+subStrings[3], "", Toast.LENGTH_SHORT);
		                this.apodsend = true; 
		        	}
		        	else{
		        		try{
		        			previd = Integer.parseInt(subStrings[2]);
		        			afterid = Integer.parseInt(subStrings[3]);
		        			
		        			if ((previd ==1) && (afterid==tot)){
		        				showNotification ("Εκδόθηκε παραστατικό :"+subStrings[5]+"  ΠΟΣΟ: "+subStrings[7], "", Toast.LENGTH_SHORT);
					            this.apodsend = true;
		        			}
		        			else
		        				this.apodsend = false;
		        		}
		            	catch( Exception e)
		            	{
		            		showNotification ("Απόδειξη ΔΕΝ μεταφέρθηκε:#7:"+e.getMessage(), "", Toast.LENGTH_SHORT);
		            		this.apodsend = false;
		            	}
		        	}
		        } // end of else 2 ok
	        } // end of else 1's
        }
        else
        {
            showNotification ("Απόδειξη ΔΕΝ μεταφέρθηκε:#8: καμια απόκριση απο τον σερβερ .", "", Toast.LENGTH_SHORT);
            this.apodsend = false;

        	
        }
        // tries counts failed sends until the resend dialog resets it; on success iAmSending is
        // cleared here and again in returnRes.
        if (!this.apodsend){
        	this.tries++;
        	if (this.tries<10)
        		SendToServer();
        }
        else
        	this.iAmSending = false;

        // The tip is posted only after the main send succeeded, on the same worker thread and
        // before returnRes runs. A tip failure is only shown as a toast and does not change
        // apodsend.
        if (this.apodsend && this.tip.selected){
        	sendTipAsync();
        	if (!this.netresponse.success)
        		showNotification(this.netresponse.error, "", Toast.LENGTH_SHORT);
        }
    }
    
    /**
     * Builds the addTip JSON from the order, table, waiter and tip fields and posts it through
     * NetworkUtils.getJSONResponse. Any exception becomes a failed NetResponse carrying the
     * exception message, so netresponse is set when the caller checks it.
     */
    protected void sendTipAsync(){
        try {
            this.iAmSending = true;
            JSONObject mJSONObj = new JSONObject();
            mJSONObj.put("action", "addTip");
            mJSONObj.put("orderID", this.ccchrorder);
            mJSONObj.put("trapezi", this.trapezi._id);  
            mJSONObj.put("orderpay", 0);
            mJSONObj.put("amount", this.tip.TIPVAL);
            mJSONObj.put("method", this.tip.CCCHRTIPMETHOD);
            mJSONObj.put("creditcards", this.tip.CC);
            mJSONObj.put("trdr", this.tip.TNAME);
            mJSONObj.put("room", this.tip.ROOMCODE);
            mJSONObj.put("waiter", this.waiter._id);
            netresponse = NetworkUtils.getJSONResponse(mJSONObj,true);
        }
        catch (Exception e){
            netresponse = new NetResponse();
            netresponse.success = false;
            netresponse.error = e.getMessage();
        }
        finally
        {
            this.iAmSending = false;
        }
    }
    /**
     * Can be called from worker threads: the text goes into toastMessage and the toast is shown
     * from a runnable posted to the UI thread.
     */
    private  void showNotification(final String text, final String title, final int duration) {
    	this.toastMessage = text;
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
    
    
	/**
	 * Creates a new MediaPlayer for the beep on each call; a failure is logged and otherwise
	 * ignored.
	 */
	private void playBeep() {
	    
		try {
	        mMediaPlayer = MediaPlayer.create(this, R.raw.beep9);
	            mMediaPlayer.setLooping(false);
	            mMediaPlayer.start();
	        } catch (Exception e) {
	            Log.e("beep", "error: " + e.getMessage(), e);
	        }
		

	}

}
