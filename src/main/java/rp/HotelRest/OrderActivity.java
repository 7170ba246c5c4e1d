/*
 * Runs the order-taking screen for one trapezi. Items from PRICELISTLINE are listed next to this
 * order's lines in the local ORDERLINE table: a tap adds or re-adds a line, a swipe changes a
 * line's group, its SEIRAPROETOIMASIAS or its quantity, and a long press opens OrderLineActivity.
 * onCreate reads the launching intent, loads the price-list groups into the application object,
 * and then shows categories, asks for a room, or fetches already ordered lines through
 * GetOrderedLinesAsync. Every child activity reports back through onActivityResult, which writes
 * to the database, switches currentParea or the price list, and rebuilds the list through
 * setCursor. Shared state includes the list cursor and adapter, currentParea with the
 * application's parees list, the selected price-list group and one reused OrderLine object that
 * acts as the current line. OK posts the order to the server on a worker thread, and returnRes
 * then closes the screen or offers to resend.
 */
package rp.HotelRest;

import android.net.Uri;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import rp.HotelRest.SwipeDetector.Action;

public class OrderActivity extends NfcReaderActivity implements SimpleCursorAdapter.ViewBinder {
	
	/**
	 * Set to this activity in onCreate so GetOrderedLinesAsync can own its progress dialog.
	 */
	public Context context;
	/**
	 * Result of the latest server reply in SendToServer; returnRes and the retry check both read
	 * it.
	 */
	private boolean orderSend = false;
	/**
	 * Counts send attempts across the recursive calls in SendToServer; only the Yes button of the
	 * resend dialog resets it.
	 */
	private int tries = 0;
	/**
	 * True while SendToServer runs, so repeated OK presses do not start a second sending thread.
	 */
	private boolean iAmSending = false;
	/**
	 * Raised for the duration of onLongListItemClick so a plain click delivered for the same touch
	 * is dropped by onListItemClick.
	 */
	private boolean iAmHandlingLongClick=false;
	private ProgressDialog m_ProgressDialog = null;
	private  URL feedUrl;
	private String protocol;
	private String host;
	private int port;
	private String file;
	/**
	 * Set only by the PENSIONMEAL_ALACARTE launch and sent to the server as the
	 * ISPENSIONMEALALACARTE pair.
	 */
	private boolean isPensionMealAlacarte=false;
	/**
	 * Group that new lines go into. It starts as an empty Parea and is replaced by table-group
	 * results, key-card lookups and the ordered-lines download.
	 */
	private Parea currentParea;
	/**
	 * Same list object as the application's parees field, so onCreate clearing it also drops the
	 * groups of any earlier order.
	 */
	private ArrayList<Parea> parees;
	private Room room;
	/**
	 * Position tags already used by some line; redrawPositionButtons darkens the matching buttons.
	 */
	private ArrayList<String> positionsAssigned;
	/**
	 * Raised while code sets edPax itself, so paxWatcher does not parse and store the text again.
	 */
	private boolean iAmChangingPax=false;
	/**
	 * Raised while updatePosition fills opDPosition, so positionWatcher does not write the text
	 * back to the line.
	 */
	private boolean iAmChangingPosition=false;
	/**
	 * Raised while code moves spPriceList, so its selection listener ignores changes that the user
	 * did not make.
	 */
	private boolean iAmChangingPriceList=false;
	/**
	 * Counts back presses and cancelled category pickers. A chosen category or key card resets it,
	 * and onBackPressed asks to cancel once it reaches 2.
	 */
	private int timesBackPressed = 0;
	/**
	 * Set after the first tap adds a line. A table-group result with no line yet reopens the
	 * category picker.
	 */
	private boolean atLeastOneItem;
	
	// Drawer Layout 
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
    
	protected ListView list;
	private Cursor cursor;
	/**
	 * Cursor instance the highlighted row belongs to. setViewValue compares it by identity, so any
	 * new cursor built by setCursor shows no highlight.
	 */
	private Cursor currentCursor;
	
	/**
	 * Short-lived totals cursor of refreshDrawer; it is closed at the end of each call.
	 */
	private Cursor ctotals;
	private SQLiteDatabase db;
	private Trapezi trapezi;
	private Waiter waiter;
	private ConData conData;
	protected ListView getListView() {
	    return list;
	}

	// I/O PROPERTIES
	private URL sendUrl;
	
	// GUI
	private TextView txItems;
	private TextView txQtys;
	private TextView txCurrent;
	private TextView txTotal;
	private TextView tvTable;
	private TextView tvWaiter;
	
	private EditText edPax;
	private Button btOPShowList;
	private Button btOPOK;
	private Button btOPOrdered;
	
	private LinearLayout opDrawerChangeCurrents;
	private EditText opdSearchName;
	private Switch opdChangeCurrentItems;
	// Order items
	private OrderLines orderlines;
	private Order order;  // current Order
	private OrderLine orderline;  // current OrderLine item
	// SP
	private SeiraProetoimasias seiraProetoimasias;
	/**
	 * Created in onCreateOptionsMenu. The TT swipe and setViewValue column 9 walk it to turn
	 * SEIRAPROETOIMASIAS ids into names and into the next id.
	 */
	private Cursor spcursor;  // preparation series of the menu spinner
	// PriceList
	private Spinner spPriceList;
	/**
	 * Cursor behind spPriceList. Both this query and loadPriceLists sort by _id, so a spinner
	 * position equals an index in the application's PriceListGroups.
	 */
	private Cursor cpl;
	/**
	 * Kept in step with the application's priceListSelected. Row handlers compare each row's
	 * PRICELISTGROUP with it and fall back to mainPriceList when they differ.
	 */
	private PriceListGroup currentPriceListGroup;
	/**
	 * Spinner index to return to when the user picks a price list that is outside its permitted
	 * hours.
	 */
	private int mainPriceListPosition;

	private Category categorySelected;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them.
	 */
	public static final int ACTIVITY_RESULT_CATEGORY=0;
	public static final int ACTIVITY_RESULT_ORDERLINE=1;
	public static final int ACTIVITY_RESULT_TABLEGROUP=2;
	public static final int ACTIVITY_RESULT_PENSION_ALACARTE=3;
	public static final int ACTIVITY_RESULT_PENSION_ONLY=4;
	
	/**
	 * Modes for setCursor. NO_LIST yields an empty list, ITEMS_LIST one category, ORDERED_LIST the
	 * lines ordered earlier, ITEMS_SEARCH a name search, and the ORDER_ modes this order's lines
	 * in different sort orders.
	 */
	public static final int NO_LIST = 0;
	public static final int ITEMS_LIST = 1;
	public static final int ORDERED_LIST = 2;
	public static final int ORDER_ITEMS= 3;
	public static final int ORDER_BYGROUP = 4;
	public static final int ORDER_BYSP = 5;
	public static final int ORDER_GROUPSP = 6;
	public static final int ORDER_SPGROUP = 7;
	public static final int ITEMS_SEARCH = 8;
	/**
	 * Mode of the list now shown; UpdateList and onActivityResult rebuild or forward this mode.
	 */
	private int listShown;
	/**
	 * Row highlighted after the last plain tap; -1 means no row.
	 */
	private int cursorCurrentPosition=-1;

	// LIST ADAPTORS
	private SimpleCursorAdapter adapter;
	/**
	 * Adapter source columns, matched by index to ToIDsLIST. The SELECT in setCursor yields these
	 * same columns first and in this order, so the column index setViewValue receives equals the
	 * index in this array. Entries 8 and 12 map to view id 0.
	 */
	public static String[] SHOW_IN_ORDER_LIST = {"_id","NAME",
		  "MPRICE", "LPRICE", 
		  "TEMPQTY", "COMMENTS",
		  "ORDEREDQTY", "TRAPEZIGROUP","ORDERLINE",
		  "SEIRAPROETOIMASIAS","ROOM","POSITION","DISCPRC",
		  "PRICELIST"
		};
	private static int[] ToIDsLIST = { R.id.oiMtrlID,R.id.oiMtrlName,R.id.oiMtrlPrice,R.id.oiLinePrice, R.id.oiMtrlQty,R.id.oiSxolio,R.id.oiOrderedQty ,R.id.oiTableGroup,0,R.id.oiSeiraProetoimasias,R.id.oiRoom,R.id.oiPosition,0,R.id.oiPriceList};
    
    /**
     * Setup runs in order: views, price lists and spinner, drawer, swipe handling, and then the
     * launching intent. Price lists must be loaded before the intent is handled, because the
     * price-list calls at the end read PriceListGroups.
     */
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.orderpage);
		categorySelected = new Category();
		// DB
		conData = new ConData(this);
		db = conData.getWritableDatabase();
		// Clears ORDEREDQTY on every price-list line, so the item lists start with no ordered
		// quantity. The ORDERED_LIST query takes its quantities from ORDEREDLINE instead.
		db.execSQL("UPDATE PRICELISTLINE SET ORDEREDQTY=0.0");
		
		order = new Order();
		trapezi = new Trapezi();
		waiter = new Waiter();
		parees=((HotelRest)getApplicationContext()).parees;
		parees.clear();
		currentParea = new Parea();
		
		list = (ListView) findViewById(R.id.list);
		btOPOrdered=(Button)  findViewById(R.id.btOPOrdered);
		btOPShowList=(Button)  findViewById(R.id.btOPShowList);
		btOPOK=(Button)  findViewById(R.id.btOPOK);

		// Pax
		edPax = (EditText) findViewById(R.id.opdrEPax);
		edPax.addTextChangedListener(paxWatcher);

		txItems = (TextView) findViewById(R.id.opdtItems);
		txQtys = (TextView) findViewById(R.id.opdtQtys);
		txCurrent= (TextView) findViewById(R.id.opdtCurrent);
		txTotal= (TextView) findViewById(R.id.opdtTotal);
		
		// Host and port are read before any network call; SendToServer and GetOrderedLinesAsync
		// read them again.
		setUpHttpProtocol();
		
		// PriceList Spinner
		spPriceList = (Spinner) findViewById(R.id.opdspPriceList);

		opDrawerChangeCurrents = (LinearLayout) findViewById(R.id.opDrawerChangeCurrents);
		opdChangeCurrentItems = (Switch) findViewById(R.id.opdChangeCurrentItems);

		opdSearchName = (EditText) findViewById(R.id.opdSearchName);
		// The search key on the soft keyboard runs the same search as the search button; other
		// editor actions are left to the default handling.
		opdSearchName.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			          clickOnSearch(opdSearchName);
			          return true;
			        }
			        return false;
			}
		});
		
		// Price-list groups are read from the database once and kept in the application object, so
		// later order screens reuse them.
		if ( ((HotelRest)getApplication()).PriceListGroups == null || ((HotelRest)getApplication()).PriceListGroups.size() == 0) {
			loadPriceList();
		}
		loadPriceListSpinner();
		
		// Drawer Layout
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // On close the keyboard is hidden and the list is requeried, so position or pax edits made
        // in the drawer show in the rows. On open the drawer totals and position buttons are
        // refreshed.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.opTitle,  /* "open drawer" description for accessibility */
                R.string.opTitle  /* "close drawer" description for accessibility */
                ) {
            public void onDrawerClosed(View view) {
                hideKeyboard();
            	if (cursor != null ) cursor.requery();  
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            public void onDrawerOpened(View drawerView) {
                refreshDrawer();
            	updatePosition();
            	ShowHidePosition();
                mDrawerLayout.bringToFront();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        // Setup drawer position buttons
        SetupDrawerPositionButtons();
        
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
        
        
		// Order items lines
		orderline = new OrderLine();
		listShown=NO_LIST;


		
		// Seira Proetoimasias
		seiraProetoimasias = new SeiraProetoimasias();

		// Swipe Detector 

		swipeDetector = new SwipeDetector();
		// The click handlers below ask swipeDetector which gesture produced each event.
		getListView().setOnTouchListener(swipeDetector);
		getListView().setOnItemLongClickListener(new OnItemLongClickListener()
		{
		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		    {
		        // A long press that ends a swipe is handled as a swipe: LR cycles the line's group
		        // and RL lowers its quantity. Any other swipe is not consumed.
		        if (swipeDetector.swipeDetected()){
		        	if (swipeDetector.getAction() == Action.LR) {
		        		changeTrapeziGroup(parent, view,position,id);
		        		return true;
		        	} else if (swipeDetector.getAction() == Action.RL) {
		        		deleteOrderLine(parent, view, position, id);
		        		return true;
		        	} else {
		        		return false;
		        	}
		        } else {
		            onLongListItemClick(view,position,id);
		            return true;
		        }
		    }
		});
        
		positionsAssigned = new ArrayList<String>();
		
		
		// Listeners
		edPax.setOnEditorActionListener(
			    new EditText.OnEditorActionListener()
			    {
					public boolean onEditorAction(TextView arg0, int arg1,
							KeyEvent arg2) {
						if (arg1 == EditorInfo.IME_ACTION_DONE){
		                	mDrawerLayout.closeDrawer(Gravity.START);
						}
						return false;
					}
			    });

		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				onListItemClick((ListView)arg0,arg1,arg2,arg3);
			}

		});

		// Existing Intents
		if ( savedInstanceState == null ) {
			Intent intent = getIntent();
			if ( intent.getStringExtra("ACTION").equals("NEW_ORDER")) {
				
				trapezi._id = intent.getIntExtra("TRAPEZI",0);
				trapezi.code = intent.getStringExtra("TRAPEZI_CODE");
				trapezi.name = intent.getStringExtra("TRAPEZI_NAME");
				waiter._id = intent.getIntExtra("WAITER", 0);
				waiter.name = intent.getStringExtra("WAITER_NAME");
				waiter.prsn = intent.getIntExtra("PRSN", 0);
				trapezi.fhmasID = intent.getIntExtra("FHMASID", 0);
				trapezi.fhmasTableNumber = intent.getIntExtra("FHMASTABLENUMBER", 0);

				// Create new Order
				order.trapezi=trapezi._id;
				// TRAPEZI_ORDERS above zero means the trapezi already has orders. The earlier
				// ccchrorder and amount are kept (refreshDrawer adds the amount to the total), the
				// Ordered button appears, and the earlier lines are downloaded.
				order.isReOrder = ( intent.getIntExtra("TRAPEZI_ORDERS",0) > 0 );
				if ( order.isReOrder ) {
					order.ccchrorder = intent.getIntExtra("CCCHRORDER", 0);
					order.oldSumamnt = intent.getDoubleExtra("CURRENT_AMOUNT", 0.0d);
					btOPOrdered.setVisibility(View.VISIBLE);
					getOrderedLines();
				} else {
					btOPOrdered.setVisibility(View.INVISIBLE);
					// When the room-first preference is set, the room prompt at the end of
					// onCreate comes first, so the categories are not opened here.
					if ( ! Prefs.getAskRoomFirst(this) ) {
						showCategories();
					}
				}
				order.UpdateVisit(db);
				// Both buttons stay hidden until a line exists; onListItemClick and btListClicked
				// show them again.
				btOPShowList.setVisibility(View.INVISIBLE);
				btOPOK.setVisibility(View.INVISIBLE);
			
			} else if ( intent.getStringExtra("ACTION").equals("PENSIONMEAL_ALACARTE")) {
				isPensionMealAlacarte=true;
				// We have a room
				trapezi._id = intent.getIntExtra("TRAPEZI",0);
				trapezi.code = intent.getStringExtra("TRAPEZI_CODE");
				trapezi.name = intent.getStringExtra("TRAPEZI_NAME");
				waiter._id = intent.getIntExtra("WAITER", 0);
				waiter.name = intent.getStringExtra("WAITER_NAME");
				waiter.prsn = intent.getIntExtra("PRSN", 0);
				order.trapezi=trapezi._id;
				btOPOrdered.setVisibility(View.INVISIBLE);
				order.UpdateVisit(db);
				btOPShowList.setVisibility(View.INVISIBLE);
				btOPOK.setVisibility(View.INVISIBLE);

				//Room
				room = new Room();
				room._id = intent.getIntExtra("ROOM_ID",0);
				room.trdr = intent.getIntExtra("ROOM_TRDR",0);
				room.roomNumber = intent.getStringExtra("ROOM_NUMBER");

 				// Create default pArea
				Parea parea= new Parea();
				parea.parea = 1;
				parea.roomid= room._id;
				parea.room =room.roomNumber;
				parea.trdr=room.trdr;
				parea.isCurrentlySelected=true;
				parees.add(parea);
				currentParea=parea;
				
				// Start Activity for selecting Pension Meal.
				// No selection will return to the previous activity!
				Intent intent1 = new Intent(this, PensionMealActivity.class);
				intent1.putExtra("ACTION", "PENSIONMEAL_ALACARTE");
				intent1.putExtra("ROOM_ID",room._id);
				intent1.putExtra("ROOM_TRDR",room.trdr);
				intent1.putExtra("ROOM_NUMBER",room.roomNumber);
				intent1.putExtra("WAITERID", waiter._id);

				startActivityForResult(intent1, ACTIVITY_RESULT_PENSION_ALACARTE);
			
			}
		}
		
		
		// For a reorder the groups and room come from the downloaded lines, so only new orders ask
		// for the room.
		if ( Prefs.getAskRoomFirst(this) && ! order.isReOrder) {
			showAskForRoom();
		}
		
		// A reorder picks its price list in GetOrderedLinesAsync.onPostExecute, once the groups of
		// the earlier lines are known.
		if (!order.isReOrder) setCurrentPriceList();
    }
    
    /**
     * When a main group exists, loadPriceLists selects it; setCurrentPriceList runs again here
     * only if no group was selected.
     */
    private void loadPriceList() {
		loadPriceLists();
		if ( ((HotelRest)getApplication()).priceListSelected._id == 0 ){
			setCurrentPriceList();
		}
    }

	/**
	 * Fills the application's PriceListGroups from PriceListGroup.TABLE_NAME, sorted by _id so
	 * list indexes match spinner positions. Example: groups with _id 3, 5 and 9 where 5 is ISMAIN
	 * give mainPriceListPosition 1. If the list already exists, it only re-runs the happy-hour and
	 * main selection.
	 */
	private void loadPriceLists() {
		if ( ((HotelRest)getApplication()).PriceListGroups != null ) {
				setCurrentPriceList();
			return;
		} 
		((HotelRest)getApplication()).PriceListGroups = new ArrayList<PriceListGroup>();
		Cursor cursor = db.query(PriceListGroup.TABLE_NAME,
				PriceListGroup.SELECT_CLAUSE, null,null,null,null,"_id");
		startManagingCursor(cursor);
		if ( cursor.getCount() > 0) {
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				PriceListGroup pl = new PriceListGroup();
				pl._id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				pl.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
				pl.isMain  = cursor.getInt(cursor.getColumnIndexOrThrow("ISMAIN")) > 0;
				pl.linenum  = cursor.getInt(cursor.getColumnIndexOrThrow("LINENUM"));
				pl.mealType  = cursor.getInt(cursor.getColumnIndexOrThrow("MEALTYPE"));
				pl.pmType  = cursor.getInt(cursor.getColumnIndexOrThrow("PMTYPE"));
				pl.orderType  = cursor.getInt(cursor.getColumnIndexOrThrow("ORDERTYPE"));
				pl.discPrc  = cursor.getDouble(cursor.getColumnIndexOrThrow("DISCPRC"));
				pl.discPrcOpt  = cursor.getInt(cursor.getColumnIndexOrThrow("DISCPRCOPT"));
				pl.priceCutPrc  = cursor.getDouble(cursor.getColumnIndexOrThrow("PRICECUTPRC"));
				pl.priceCutOpt  = cursor.getInt(cursor.getColumnIndexOrThrow("PRICECUTOPT"));
				pl.isHappyHour  =  ( cursor.getInt(cursor.getColumnIndexOrThrow("ISHAPPYHOUR")) == 1 );
				pl.isTimeBased  =  ( cursor.getInt(cursor.getColumnIndexOrThrow("ISTIMEBASED")) == 1 );
				// Start and end times are parsed only for happy-hour or time-based groups. A parse
				// error is swallowed, which leaves those times unset.
				if ( pl.isHappyHour || pl.isTimeBased ) {
					try {
						pl.happyHourStart = Globals.sqltimeFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("HAPPYHOURSTART")));
						pl.happyHourEnd = Globals.sqltimeFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("HAPPYHOUREND")));
					} catch (ParseException e) {
					}
				}
				((HotelRest)getApplication()).PriceListGroups.add(pl);
				// If several rows are ISMAIN, the last one read becomes the selected, current and
				// main group.
				if ( pl.isMain ) {
					((HotelRest)getApplication()).priceListSelected = pl;
					currentPriceListGroup = pl;
					((HotelRest)getApplication()).mainPriceList = pl;
					mainPriceListPosition=cursor.getPosition();
				}
				cursor.moveToNext();
			}
		}
		stopManagingCursor(cursor);
	}
    
    /**
     * An active happy-hour group wins over the main group. The first pass selects the first
     * happy-hour group within its hours; otherwise the second pass selects the first ISMAIN group.
     * The chosen group also becomes mainPriceList, and the spinner moves to it under the guard
     * flag. If neither exists, nothing changes.
     */
    private void setCurrentPriceList() {
        // Check Happy Hours
		PriceListGroup pl;
		Iterator<PriceListGroup> itrPL = ((HotelRest)getApplication()).PriceListGroups.iterator();
		int i=0;
		while (itrPL.hasNext()) {
			pl = itrPL.next();
			if ( pl.isHappyHour &&  pl.IsWithInHappyHours() ) {
				((HotelRest)getApplication()).priceListSelected = pl;
				currentPriceListGroup = pl;
				((HotelRest)getApplication()).mainPriceList = pl;
				mainPriceListPosition= i;
				Toast.makeText(this,pl.name,Toast.LENGTH_SHORT).show();
				changePriceList(i);
				return;
			}
			i++;
		}
		// Set current pricelist to mainPriceList default
		itrPL = ((HotelRest)getApplication()).PriceListGroups.iterator();
		i=0;
		while (itrPL.hasNext()) {
			pl = itrPL.next();
			if (  pl.isMain ) {
				((HotelRest)getApplication()).priceListSelected = pl;
				currentPriceListGroup = pl;
				((HotelRest)getApplication()).mainPriceList = pl;
				mainPriceListPosition= i;
				Toast.makeText(this,pl.name,Toast.LENGTH_SHORT).show();
				changePriceList(i);
				return;
			}
			i++;
		}
    }
    
	/**
	 * Builds the price-list spinner on its own cursor. The listener acts only on user picks made
	 * while the drawer (child 1 of the DrawerLayout) is open.
	 */
	private void loadPriceListSpinner() {
		// Read PriceListGroup from DB
		cpl= db.query(PriceListGroup.TABLE_NAME,PriceListGroup.SELECT_CLAUSE,"",null,null,null,"_id");
		String[] from = new String[] { "NAME" };
		int[] to = new int[] { android.R.id.text1};
		// The guard covers setAdapter and setSelection, so the selection they cause is ignored by
		// the listener set below.
		iAmChangingPriceList=true;
		SimpleCursorAdapter adapter= new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,cpl,from,to);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spPriceList.setAdapter(adapter);
		spPriceList.setSelection(mainPriceListPosition);
        spPriceList.setOnItemSelectedListener( new OnItemSelectedListener() {
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        		if (iAmChangingPriceList) return;
        		if (!mDrawerLayout.isDrawerOpen(mDrawerLayout.getChildAt(1))) return;
        		PriceListGroup plg = ((HotelRest)getApplication()).PriceListGroups.get(position);
        		String message="";
        		boolean pricelistOK=true;
        		// Happy-hour and time-based groups are accepted only inside their hours; a
        		// rejected pick moves the spinner back to mainPriceListPosition and shows the
        		// message.
        		if ( plg.isHappyHour && ! plg.IsWithInHappyHours() ) {
        			message="OXI - NO HAPPY HOURS!";
        			pricelistOK=false;
        		}
        		if ( plg.isTimeBased ) {
        			if (! plg.IsWithInHappyHours() ){
        				message="OXI - NOT WHITHIN PERMITED HOURS!";
        				pricelistOK=false;
        			}
        		}
        		if ( pricelistOK ) {
        			((HotelRest)getApplication()).priceListSelected = plg;
        			currentPriceListGroup = plg;
        			// With the switch on, lines already in the current group are repriced from the
        			// new group before the list is rebuilt.
        			if ( opdChangeCurrentItems.isChecked() ) UpdateOrderLinesPriceList();
        			// A normal meal type only needs the list rebuilt. Any other meal type opens
        			// TableGroupActivity when currentParea is not of that type, so a matching
        			// group can be chosen.
        			if ( plg.mealType == G.MEALTYPE_NORMAL ) {
        				UpdateList();      			
        			} else if ( ! currentParea.isOfType(plg.mealType) ) {
        				showTableGroupActivity(false);
        			}
        		} else {
        			spPriceList.setSelection(mainPriceListPosition);
        			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        		}
        	}
        	public void onNothingSelected(AdapterView<?> parent) {
        		((HotelRest)getApplication()).priceListSelected.clearValues();
        	}
        });
        iAmChangingPriceList=false;
	}
    
    /**
     * Syncing after onRestoreInstanceState keeps the drawer icon in step with the drawer's
     * restored state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    /**
     * Clears the current line's positions so the drawer does not show the previous line's
     * positions while browsing a category.
     */
    public void btCategoryClicked (View v) {
		orderline.position="";
    	showCategories();
    }
    
    public void orderedClicked (View v){
    	showOrdered();
    }
    
    /**
     * Assembles the list query and stores the result in cursor. The base query LEFT JOINs every
     * line of the selected price-list group with this order's ORDERLINE rows on MTRL,
     * PRICELISTGROUP, PRICELIST and PRICELISTLINE. The first ? binds the order _id and the second
     * binds the group _id. Constant columns REMARKS2, SXOLIA, MEALTYPE, ORDERED=0 and
     * ORDEREDLINE=0 give both query shapes the same columns for the row handlers. The where part
     * is appended after a trailing AND.
     */
    private void setCursor(int listType) {
        String orderBy = " ORDER BY P.LNUM, P.NAME, L._id ";
        // The default keeps only items that already have a line in this order; the ORDER_ modes
        // rely on it and change only the sort.
        String where = " L._id IS NOT NULL" ;
		String selectFrom = "SELECT P.MTRL AS _id , P.NAME AS NAME, " + 
								"P.PRICE AS MPRICE, L.PRICE AS LPRICE, " + 
								"IFNULL(L.QTY,0) AS TEMPQTY, " + 
								"L.COMMENTS AS COMMENTS, " + 
								"P.ORDEREDQTY AS ORDEREDQTY, " +
								"L.TRAPEZIGROUP  AS TRAPEZIGROUP, " + 
								" L._id as ORDERLINE, " +
								"L.SEIRAPROETOIMASIAS AS SEIRAPROETOIMASIAS, " +
								
								"L.ROOM, L.POSITION, " +
								
								"P.DISCPRC AS DISCPRC, " +
								"P.PRICELIST AS PRICELIST, " +
								"P.PRICELISTGROUP, " + 
								"P.PRICELISTLINE, " + 
								"P.CATEGORY, " +
								
								"'' AS REMARKS2, " +
								" '' AS SXOLIA, -1 AS MEALTYPE," +
								" 0 AS ORDERED, 0 AS ORDEREDLINE "  +

								", P.SEIRAPROETOIMASIAS AS PSP " +
								", P.MEALTYPEOVERRIDE " +

								" FROM PRICELISTLINE P LEFT JOIN ORDERLINE L ON " +
								"P.MTRL=L.MTRL " +
								"AND P.PRICELISTGROUP=L.PRICELISTGROUP " +
								"AND P.PRICELIST=L.PRICELIST " +
								"AND P.PRICELISTLINE=L.PRICELISTLINE "  +
								"AND L.TORDER=? " + 								 
								" WHERE P.PRICELISTGROUP=? AND ";
		String[] selectionArgs = { Integer.valueOf(order._id).toString(),
								   Integer.valueOf(((HotelRest)getApplication()).priceListSelected._id).toString()};
        switch(listType){
        		case ITEMS_LIST:
        			// Header = Category. Return items of specific category
        			where = " P.CATEGORY=" + Integer.valueOf(categorySelected._id).toString();
        			break;
        		// Lines from earlier orders, joined with ORDEREDLINE and flagged ORDERED=1. The
        		// group condition is disabled by 1=1 OR but stays in the text, so both selection
        		// arguments still have a placeholder to bind.
        		case ORDERED_LIST:
        			// Get currently ordered. Join with OrderedLine Table
    				selectFrom = "SELECT P.MTRL AS _id , P.NAME AS NAME, " +
								"P.PRICE AS MPRICE, OLD.PRICE AS LPRICE, " +
								"IFNULL(L.QTY,0) AS TEMPQTY, " +
								"IFNULL(OLD.COMMENTS, L.COMMENTS) AS COMMENTS, " +
								"OLD.QTY AS ORDEREDQTY ," +
								"L.TRAPEZIGROUP AS TRAPEZIGROUP, " +
								"L._id as ORDERLINE, " +
								"L.SEIRAPROETOIMASIAS AS SEIRAPROETOIMASIAS, " +
								"L.ROOM, L.POSITION, " +
								"P.DISCPRC AS DISCPRC, P.PRICELIST AS PRICELIST, P.PRICELISTGROUP, P.PRICELISTLINE, P.CATEGORY," +
								"OLD.REMARKS2 , OLD.SXOLIA, OLD.MEALTYPE, " +
								"1 AS ORDERED, OLD._id AS ORDEREDLINE " +

								", P.SEIRAPROETOIMASIAS AS PSP " +
								", P.MEALTYPEOVERRIDE " +
								
								" FROM PRICELISTLINE P LEFT JOIN ORDERLINE L ON " +
								"P.MTRL=L.MTRL " +
								"AND P.PRICELISTGROUP=L.PRICELISTGROUP " +
								"AND P.PRICELIST=L.PRICELIST " +
								"AND P.PRICELISTLINE=L.PRICELISTLINE "  +
								"AND L.TORDER=? " + 
								" JOIN ORDEREDLINE OLD ON " +
								"P.MTRL=OLD.MTRL " +
								"AND P.PRICELISTGROUP=OLD.PRICELISTGROUP " +
								"AND P.PRICELIST=OLD.PRICELIST " +
								"AND P.PRICELISTLINE=OLD.PRICELISTLINE " + 
								"WHERE (1=1 OR P.PRICELISTGROUP=?)  AND ";
    				where = " 1=1 ";
    				break;
        		case ORDER_ITEMS:
        			orderBy = " ORDER BY L._id, P.NAME ";
        			break;
        		case ORDER_BYGROUP:
        			orderBy = " ORDER BY L.TRAPEZIGROUP, L._id, P.NAME ";
        			break;
        		case ORDER_GROUPSP:
        			orderBy = " ORDER BY L.TRAPEZIGROUP, L.SEIRAPROETOIMASIAS, L._id, P.NAME ";
        			break;
        		case ORDER_BYSP:
        			orderBy = " ORDER BY L.SEIRAPROETOIMASIAS, L._id, P.NAME ";
        			break;
        		case ORDER_SPGROUP:
        			orderBy = " ORDER BY L.SEIRAPROETOIMASIAS, L.TRAPEZIGROUP, L._id, P.NAME ";
        			break;
        		case ITEMS_SEARCH:
        			// A name search turns spaces into wildcards and drops commas and periods.
        			// Example: "fish soup" becomes P.NAME LIKE '%fish%soup%'. Any comma or period
        			// in the text also limits the search to the selected category, and apostrophes
        			// become wildcards.
        			String searchItemsName = opdSearchName.getText().toString();
        			boolean hasPunctuation = (searchItemsName.contains(".") ||  searchItemsName.contains(","));
        			String searchString =" P.NAME LIKE '%" + 
        					searchItemsName.replace(",", "").replace(".", "").replace(" ", "%").replace("'", "%") + "%' " ;
        			if ( hasPunctuation ) {
        				where = searchString + " AND P.CATEGORY=" + Integer.valueOf(categorySelected._id).toString() ;
        			} else {
        				where = searchString;
        			}
        			orderBy = " ORDER BY P.NAME ";
        			break;
        		// NO_LIST and unknown modes use a condition that matches no rows, so the list is
        		// empty.
        		default:  
        			where = " 1=0";
        			orderBy = " ORDER BY L._id, P.LNUM, P.NAME ";
        			break;
        	} 
        	cursor = db.rawQuery(selectFrom + where + orderBy, selectionArgs);
    }
    
    
    /**
     * Rebuilds the adapter on the ORDERED_LIST cursor; tapping one of its rows orders that item
     * again in onListItemClick.
     */
    private void showOrdered() {
		listShown=ORDERED_LIST;
		setCursor(ORDERED_LIST);
		startManagingCursor(cursor);
		adapter =new SimpleCursorAdapter(this, R.layout.orderitemlist, cursor, SHOW_IN_ORDER_LIST, ToIDsLIST);
    	adapter.setViewBinder(this);
    	list.setAdapter(adapter);
    }
    
    private void showCategories() {
    	Intent intent = new Intent(this,CategoryActivity.class);
    	startActivityForResult(intent, ACTIVITY_RESULT_CATEGORY);
    }
    
    private void showAskForRoom() {
    	showTableGroupActivity(true);
    }
    
    /**
     * Each request code has its own branch. An ORDERLINE or TABLEGROUP result whose ORDER extra
     * differs from this order's _id is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) { 
			case (ACTIVITY_RESULT_CATEGORY) : { 
				// A picked category fills the item list; a scanned key card goes to HandleKeyCard
				// instead. Cancelling the picker counts as a back press.
				if (resultCode == Activity.RESULT_OK) { 
       				// Extract category selected  
					Bundle extras = data.getExtras();
					if (extras.containsKey("CATEGORY_ID")) {
						categorySelected._id = extras.getInt("CATEGORY_ID");
						categorySelected.name = extras.getString("CATEGORY_NAME");
	    				FillItemsListFromCategory();
	    				timesBackPressed=0;
					} else if (extras.containsKey("KEYID")) {
						timesBackPressed=0;
						HandleKeyCard(extras.getString("KEYID"));
					}
       			} else {
       				timesBackPressed++;
       			} 
				break; 
			} 
			case (ACTIVITY_RESULT_ORDERLINE) : { 
				if (resultCode == Activity.RESULT_OK) {
					// Update Order Line  
					int orderFromIntent = data.getIntExtra("ORDER",0);
					if ( orderFromIntent != order._id) return;
					
					int mtrlFromIntent = data.getIntExtra("MTRL",0);
					if ( mtrlFromIntent == 0) return;
					
					int listShownFromIntent = data.getIntExtra("listShown", 0);
					if ( listShownFromIntent == NO_LIST) return;
					
					double totalQty = data.getDoubleExtra("TOTALQTY", -1);
					if ( totalQty == -1 ) return;
					
					int orderLine = data.getIntExtra("ORDERLINE",-1);
					if ( orderLine == -1 ) return;
					
					double tempQty = data.getDoubleExtra("INITQTY", -1);
					if ( tempQty == -1 ) return; 
					
					String mtrlName = data.getStringExtra("MTRLNAME");
					if ( mtrlName.equals("") ) return;                               
						
					double newPrice = data.getDoubleExtra("NEWPRICE",-1);
					if ( newPrice == -1 ) return;
					double initialPrice = data.getDoubleExtra("INITIALPRICE", -1);
					if ( initialPrice == -1 ) return;	                                    		
					double mPrice = data.getDoubleExtra("MPRICE", 0);
					
					
					// Update quantity
	                if ( totalQty != 0) {
	                	orderline.UpdateQty(db, order._id, orderLine, totalQty,newPrice);
		            } else if ( totalQty == 0 ) {
		           		// Delete
		           		String cmd = "DELETE FROM ORDERLINE WHERE MTRL=" + Integer.valueOf(mtrlFromIntent).toString() +
		           		" AND TORDER=" + Integer.valueOf(order._id).toString() + 
		           		" AND _id=" + Integer.valueOf(orderLine).toString();
		           		db.execSQL(cmd);
		            }
	                
	                // Update comments
	                String newSxolio = data.getStringExtra("SXOLIO");
	                String initialSxolio = data.getStringExtra("INITIALSXOLIO");
	                String newRemarks2 = data.getStringExtra("REMARKS2");
	                String newSxolia = data.getStringExtra("SXOLIA");
	                // Comments are written only when SXOLIO differs from INITIALSXOLIO.
	                if (! newSxolio.equals(initialSxolio)  ) {
	                	orderline.UpdateSxolio(db,order._id, mtrlFromIntent, mtrlName, orderLine, newSxolio,newRemarks2,newSxolia);		                
	                }
	                
	                // Update Seira Proetoimasias
	                int newSP = data.getIntExtra("SEIRAPROETOIMASIAS", 0);
	                // With a known line id only that line gets the new series; with id 0 every
	                // line of that material in the order is updated.
	                if ( newSP > 0 ) {
	                	if ( orderLine > 0 ) {
	                		orderline.UpdateSeiraProetoimasias(db,order._id, orderLine, newSP);
	                	} else {
		                	String cmd = "UPDATE ORDERLINE SET " + 
		                		"SEIRAPROETOIMASIAS=" + Integer.valueOf(newSP).toString() + 
		                		" WHERE TORDER=" + Integer.valueOf(order._id).toString() + 
		                		" AND MTRL=" + Integer.valueOf(mtrlFromIntent).toString();
		                	db.execSQL(cmd);
	                	}
	                }
	                
	                // Update Table Group
	                int selectedGroup = data.getIntExtra("SELECTEDGROUP", currentParea.parea);
	                int currentGroup = data.getIntExtra("CURRENTGROUP", currentParea.parea);
	                if ( selectedGroup != currentGroup ) {
	                	// Find selected group, fall back to the current one
	                	Parea selectedParea = null;
	                	Iterator<Parea> itrTG = parees.iterator();
		                while (itrTG.hasNext()) {
		                	Parea tg = itrTG.next();
		                	if ( tg.parea == selectedGroup ) {
		                		selectedParea = tg;
		                	}
		                }
		                if ( selectedParea == null ) selectedParea = currentParea;
	                	orderline.UpdateTableGroup(db, order._id, orderLine, selectedParea);
	                }            

					// The list must be requeried because the steps above changed ORDERLINE outside
					// the cursor.
					cursor.requery();
					adapter.notifyDataSetChanged();
					btOPShowList.setVisibility(View.VISIBLE);
					
					// Copy Line again
					if ( data.getBooleanExtra("copylinePressed",false)) {
						orderline.InsertItemAgain(db, order._id, mtrlFromIntent, mtrlName, currentParea, newPrice, 
								orderline.seiraProetoimasias, 
								orderline.pricelist,
								orderline.discprc,
								currentPriceListGroup.mealType,
								orderline.pricelistgroup,
								orderline.pricelistline,
								orderline.seiraProetoimasias);
						Intent intent1 = new Intent(this,OrderLineActivity.class);
	    				intent1.putExtra("ORDER", order._id);
	    				intent1.putExtra("MTRL", mtrlFromIntent);
	    				intent1.putExtra("listShown", listShown);
	    				intent1.putExtra("ORDERLINE", orderline._id);
	    				intent1.putExtra("MTRLNAME", mtrlName);
	    				intent1.putExtra("SEIRAPROETOIMASIAS", orderline.seiraProetoimasias);
	    				intent1.putExtra("TRAPEZIGROUP",currentParea.parea);
	    				intent1.putExtra("TEMPQTY", orderline.qty);
	    				intent1.putExtra("CURRENTGROUP", currentParea.parea);
	    				intent1.putExtra("MAXGROUP", maxGroup());
	    				intent1.putExtra("INITIALPRICE",initialPrice);
	    				intent1.putExtra("CATEGORY", data.getIntExtra("CATEGORY", 0));
	    				intent1.putExtra("MEALTYPE", currentPriceListGroup.mealType);
	    				intent1.putExtra("PRICELIST", orderline.pricelist);
	    				intent1.putExtra("PRICELISTGROUP", orderline.pricelistgroup);
	    				intent1.putExtra("PRICELISTLINE", orderline.pricelistline);
	    				intent1.putExtra("MPRICE", mPrice);
	    				cursor.deactivate();
						startActivityForResult(intent1,ACTIVITY_RESULT_ORDERLINE);
					}
				} 
				break;
			}
			case (ACTIVITY_RESULT_TABLEGROUP) : { 
					if (resultCode == Activity.RESULT_OK) {
						// NEWGROUP -1 removes every group: all lines lose their group and room,
						// and currentParea becomes an empty Parea.
						if ( data.getIntExtra("ORDER",0) != order._id) return;
						int newGroup = data.getIntExtra("NEWGROUP", 0);
						if ( newGroup == -1 ) {
							db.execSQL("UPDATE ORDERLINE SET TRAPEZIGROUP=0, CCCROOM=0, ROOM=0, TRDR=0 WHERE TORDER=" + Integer.valueOf(order._id).toString());
							currentParea=new Parea();
							if (adapter != null) adapter.notifyDataSetChanged();
							// Remove all groups
							parees.clear();
							return;
						}
						// Selects the group with the returned number and clears the selection flag
						// of all others. An unknown number creates a new Parea from the room
						// extras.
						Parea paream=null;
						Iterator<Parea> it = parees.iterator();
						while (it.hasNext()) {
							Parea f = it.next();
							if ( f.parea == newGroup ) {
								f.isCurrentlySelected=true;
								paream = f;
								currentParea = f;
							} else {
								f.isCurrentlySelected=false;
							}
						}
						if ( paream == null ) {
							// Add a new Group. Set new table to current Group Parea
							Parea newParea = new Parea();
							newParea.parea	=	newGroup;
							newParea.roomid	=	data.getIntExtra("ROOM_ID", 0);
							newParea.room = data.getStringExtra("ROOM_NUMBER");
							newParea.trdr	=	data.getIntExtra("ROOM_TRDR",0);
							newParea.isAI	=	data.getBooleanExtra("ROOM_AI",false);
							newParea.board = data.getStringExtra("ROOM_BOARDTYPE");
							newParea.mealtype	=	data.getIntExtra("PAREA_MEALTYPE", 0);
							newParea.pensionMealType	=	data.getStringExtra("PMTYPE");
							newParea.isCurrentlySelected=true;
							parees.add(newParea);
							currentParea = newParea;
  						}
						// When the only group is group 1, every line already in the order is moved
						// into it, so lines entered before the room was chosen also get that room.
						if ( currentParea.parea == 1 && parees.size() == 1 ) {
							askForChangeTableGroup();
						}
						// A group with a special meal type changes price list only when
						// CanChangePriceList allows it; a normal group always runs
						// changePriceList. In both cases the list is rebuilt against the chosen
						// group.
						if (currentParea.mealtype != G.MEALTYPE_NORMAL ) {
							if (CanChangePriceList() ) {
								if ( opdChangeCurrentItems.isChecked() ) UpdateOrderLinesPriceList();
								changePriceList();
								UpdateList();
							} else
								Toast.makeText(this,"Will not change Price List",Toast.LENGTH_SHORT).show();
						} else {
							changePriceList();
							UpdateList();
						}
						// With no line entered yet, the category picker opens so ordering can
						// start.
						if ( ! atLeastOneItem ){
							orderline.position="";
							showCategories();
						}
					} 
					break;
			}
			case (ACTIVITY_RESULT_PENSION_ALACARTE) : { 
				if (resultCode == Activity.RESULT_OK) { 
					// Nothing to do.
				} else {
					// Without a chosen pension meal this screen has nothing to order, so it
					// closes.
					finish();
				}
				break;
			}
		} 
	}	

    /**
     * Looks only at the first group whose meal type matches currentParea. It returns false when
     * that group is time-based and outside its hours, and true when no group matches.
     */
    private boolean CanChangePriceList() {
    	Iterator<PriceListGroup> itr = ((HotelRest)getApplication()).PriceListGroups.iterator();
		while (itr.hasNext()) {
			PriceListGroup plg = itr.next();
			if ( plg.mealType == currentParea.mealtype ) {
				if ( plg.isTimeBased && ! plg.IsWithInHappyHours() ) return false;
				break;
			}
		}
    	return true;
    }

    /**
     * First looks for a group matching currentParea's meal type and pension meal type, then for
     * one matching the meal type only. The spinner is moved by group _id under the guard flag. If
     * nothing matches, plid stays -1 and the current group is kept, so the first toast still shows
     * the old name.
     */
    private void changePriceList() {
    	iAmChangingPriceList=true;
    	long plid = -1;
    	boolean found=false;
    	Iterator<PriceListGroup> itr = ((HotelRest)getApplication()).PriceListGroups.iterator();
		while (itr.hasNext()) {
			PriceListGroup plg = itr.next();
			if ( plg.mealType == currentParea.mealtype && plg.getPensionMealType().equals(currentParea.pensionMealType)) {
				found=true;
				plid = Integer.valueOf(plg._id).longValue();
				((HotelRest)getApplication()).priceListSelected = plg;
				currentPriceListGroup = plg;
				break;
			}
		}
		if ( ! found ) {
			// Locate a priceList by meal type only
			itr = ((HotelRest)getApplication()).PriceListGroups.iterator();
			while (itr.hasNext()) {
				PriceListGroup plg = itr.next();
				if ( plg.mealType == currentParea.mealtype) {
					plid = Integer.valueOf(plg._id).longValue();
					((HotelRest)getApplication()).priceListSelected = plg;
					currentPriceListGroup = plg;
					break;
				}
			}
			
		}
		Toast.makeText(this,currentPriceListGroup.name,Toast.LENGTH_SHORT).show();
		if ( plid >= 0  ) {
			SelectSpinnerItemByValue( spPriceList, plid);
		} else {
			Toast.makeText(this, "NO PRICELIST FOUND!!!", Toast.LENGTH_SHORT).show();
		}
    	iAmChangingPriceList=false;
    }

    /**
     * Moves the spinner by position under the guard flag, so onItemSelected ignores the change.
     */
    private void changePriceList(int position) {
    	iAmChangingPriceList=true;
    	spPriceList.setSelection(position);
    	iAmChangingPriceList=false;
    }
    
    private void FillItemsListFromCategory() {
    	listShown=ITEMS_LIST;
		setCursor(listShown);
    	startManagingCursor(cursor);
    	adapter = new SimpleCursorAdapter(this, R.layout.orderitemlist,cursor, SHOW_IN_ORDER_LIST,ToIDsLIST);
    	adapter.setViewBinder(this);
    	list.setAdapter(adapter);
    	btOPOK.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Rebuilds the current mode from a fresh query. The query binds the selected group's _id, so
     * this is needed after every price-list change.
     */
    private void UpdateList(){
		setCursor(listShown);
    	startManagingCursor(cursor);
    	adapter = new SimpleCursorAdapter(this, R.layout.orderitemlist,cursor, SHOW_IN_ORDER_LIST,ToIDsLIST);
    	adapter.setViewBinder(this);
    	list.setAdapter(adapter);
    }

	/**
	 * Handles a tap: a swipe edits the line under it, a plain tap adds the item to the order. Rows
	 * from ORDERED_LIST are re-added and their ORDEREDLINE record removed.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if ( iAmHandlingLongClick ) return;
		if (swipeDetector.swipeDetected()){
        	if (swipeDetector.getAction() == Action.LR) {
        		changeTrapeziGroup(l, v,position,id);
        	} else if (swipeDetector.getAction() == Action.RL) {
        		// Before the line's quantity drops, its positions are freed so their buttons stop
        		// showing as taken.
        		cursor.moveToPosition(position);
        		String linePositions = cursor.getString(cursor.getColumnIndexOrThrow("POSITION"));
        		if ( linePositions != null && linePositions.length() > 0 ) {
        			removePositionsAssigned(linePositions);
        			updatePosition();
        		}
        		deleteOrderLine(l, v, position, id);
        	} else if ( swipeDetector.getAction()== Action.TT ) {
        		// TT cycles the line to the next series id in spcursor order. With one series
        		// there is nothing to cycle to. Example: ids 1, 2, 3 with the line on 3; isLast is
        		// true, so the cursor moves to -1 and then to id 1.
        		if ( spcursor.getCount()==1) return;
        		cursor.moveToPosition(position);
				int currentSP=cursor.getInt(cursor.getColumnIndexOrThrow("SEIRAPROETOIMASIAS"));
				if ( currentSP != 0 ) {
					spcursor.moveToFirst();
					while ( spcursor.getInt(spcursor.getColumnIndexOrThrow("_id")) != currentSP  ) {
						spcursor.moveToNext();
					}
				}
				if ( spcursor.isLast()) spcursor.moveToPosition(-1);
				spcursor.moveToNext();
				currentSP=spcursor.getInt(spcursor.getColumnIndexOrThrow("_id"));
				// Update current OrderLine with next Seira Proetoimasias
				cursor.moveToPosition(position);
				int ol_id=cursor.getInt(cursor.getColumnIndexOrThrow("ORDERLINE"));
				orderline.UpdateSeiraProetoimasias(db, order._id, ol_id, currentSP);
				cursor.requery();
				adapter.notifyDataSetChanged();
        	} 
		} else {
            cursorCurrentPosition=position;
            currentCursor=cursor;
			cursor.moveToPosition(position);
			String mtrlName = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
			int ol_id=cursor.getInt(cursor.getColumnIndexOrThrow("ORDERLINE"));
			int mtrl = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			double mPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("MPRICE"));
			double lPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("LPRICE"));
			// A price stored on the line wins over the list price.
			if (lPrice != 0) mPrice = lPrice;
			double discPrc = cursor.getDouble(cursor.getColumnIndexOrThrow("DISCPRC"));
			int pricelist = cursor.getInt(cursor.getColumnIndexOrThrow("PRICELIST"));
			int pricelistgroup = cursor.getInt(cursor.getColumnIndexOrThrow("PRICELISTGROUP"));
			int pricelistline = cursor.getInt(cursor.getColumnIndexOrThrow("PRICELISTLINE"));
			int psp = cursor.getInt(cursor.getColumnIndexOrThrow("PSP"));
			int mealtypeoverride = cursor.getInt(cursor.getColumnIndexOrThrow("MEALTYPEOVERRIDE"));
			PriceListGroup plg;
			// Rows of another price-list group take their meal type from mainPriceList. A
			// MEALTYPEOVERRIDE of 0 or more on the item replaces the meal type.
			if ( currentPriceListGroup._id == pricelistgroup ) {
				plg = currentPriceListGroup;
			} else {
				plg = ((HotelRest)getApplication()).mainPriceList;
			}
			int mealtype = plg.mealType;
			int ordered = cursor.getInt(cursor.getColumnIndexOrThrow("ORDERED"));
			if ( mealtypeoverride >= 0 ) mealtype=mealtypeoverride;
			// For items not yet in the order, ORDERLINE is NULL and getInt reads it as 0. The line
			// is inserted with the series chosen in the action-bar spinner.
			if ( ordered == 0 ) {
				orderline.InsertItem(db, order._id,Long.valueOf(id).intValue(),mtrlName,currentParea,ol_id, mPrice, seiraProetoimasias._id, pricelist,discPrc,mealtype,pricelistgroup,pricelistline,psp);
			} else if ( ordered == 1 ) {
				orderline.InsertItemAgain(db, order._id,Long.valueOf(id).intValue(),mtrlName,currentParea, mPrice, seiraProetoimasias._id, pricelist,discPrc,mealtype,pricelistgroup,pricelistline,psp);
				int copySxolio=0;
				String sxolio = cursor.getString(cursor.getColumnIndexOrThrow("COMMENTS"));
				String remarks2 = cursor.getString(cursor.getColumnIndexOrThrow("REMARKS2"));
				String sxolia = cursor.getString(cursor.getColumnIndexOrThrow("SXOLIA"));
				if ( sxolio != null && ! sxolio.equals("")) copySxolio=1;
				if ( copySxolio == 1 ) {
					orderline.UpdateSxolio(db, order._id, mtrl, mtrlName, orderline._id, sxolio,remarks2,sxolia);
				}
				int orderedLine = cursor.getInt(cursor.getColumnIndexOrThrow("ORDEREDLINE"));
				orderline.DeleteOrderedLine(db, orderedLine);
			}
			btOPShowList.setVisibility(View.VISIBLE);
			cursor.requery();
			adapter.notifyDataSetChanged();
			// Shows the positions of the line just touched in the drawer's position field and
			// buttons.
			updatePosition();
			atLeastOneItem=true;
		}
    }
	
	// Bind price , qty
	
	@Override
	public boolean setViewValue(View v, Cursor c, int col) {

		// Binds columns by cursor index, matching SHOW_IN_ORDER_LIST. Returning false leaves a
		// column to the adapter's default text binding; this happens for columns 0, 1, 8 and 12.
		boolean done=false;
		
		// The _id view sits in a cell inside the row layout, so the row two parents up is tinted
		// when this cursor and position match the last tapped row.
		if ( col == 0 ) {
			LinearLayout cell= (LinearLayout) v.getParent();
			LinearLayout row= (LinearLayout) cell.getParent();
			if ( c == currentCursor && c.getPosition()==cursorCurrentPosition ){
				row.setBackgroundColor(getResources().getColor(R.color.GraySelectedOrderLine));
			} else {
				row.setBackgroundColor(getResources().getColor(R.color.Transparent));
			}
		} else if ( col == 2 ) {
			// Mprice
			double mPrice = c.getDouble(col);
			double lPrice = c.getDouble(3);
			// The list price is struck through when the line carries a different non-zero price.
			// Example: MPRICE 10.00 with LPRICE 8.00 shows 10.00 struck and 8.00 beside it; with
			// LPRICE 0 only 10.00 shows, unstruck.
			if ( mPrice != 0.0d ) {
				((TextView) v).setText(Globals.doubleToFixedDigitsString(mPrice, Globals.DIGITS_PRICE));		
			} else {
				((TextView) v).setText("");
			}
			if ( ( mPrice != 0.0 && (mPrice == lPrice || lPrice==0.0) )  ) {
				((TextView) v).setPaintFlags(Paint.ANTI_ALIAS_FLAG);
			} else {
				((TextView) v).setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			}
			done=true;
		}
		// Column 2 falls through to the else of this second chain and returns done (true); column
		// 0 returns false there.
		if ( col == 3) {
			// LPrice
			double lPrice = c.getDouble(col);
			double mPrice = c.getDouble(2);
			if ( lPrice != 0.0d && lPrice!=mPrice) {
				((TextView) v).setText(Globals.doubleToFixedDigitsString(lPrice, Globals.DIGITS_PRICE));
			} else {
				((TextView) v).setText("");
			}
		} else if ( col == 4 ) {
			// Qty 
			double tempQty = c.getDouble(col);
			// Zero quantities show blank so items without a line look empty.
			if ( tempQty !=  0.0d ) {
				((TextView) v).setText(Globals.doubleToFixedDigitsOrNoDigitsString(tempQty, Globals.DIGITS_UNITS));
			} else {
				((TextView) v).setText("");
			}
		} else if (col == 5) {
			// Sxolio
			String comments = c.getString(col);
			// INVISIBLE rather than GONE keeps the comment's space in the row.
			if ( comments != null && comments.length() > 0) {
				((TextView) v).setText(comments);
				((TextView) v).setVisibility(View.VISIBLE);
			} else {
				((TextView) v).setVisibility(View.INVISIBLE);
			}
		} else if ( col == 6 ) {
			// Qty Ordered
			double orderedQty = c.getDouble(col);
			if (orderedQty > 0.0d ) {
				((TextView) v).setText(Globals.doubleToFixedDigitsOrNoDigitsString(orderedQty, Globals.DIGITS_UNITS));
			} else {
				((TextView) v).setText("");
			}
		} else if ( col == 7 ) {
			int tgroup = c.getInt(col);
			if ( tgroup == 0) {
				((TextView) v).setText("");
			} else {
				((TextView) v).setText(Integer.valueOf(tgroup).toString());
			}
		} else if ( col == 9 ) {
			// Looks up the series name by walking spcursor from its first row until the _id
			// matches.
			int sp = c.getInt(col);
			if ( sp != 0 ) {
				spcursor.moveToFirst();
				while ( spcursor.getInt(spcursor.getColumnIndexOrThrow("_id")) != sp  ) {
					spcursor.moveToNext();
				}
				((TextView) v).setText(spcursor.getString(spcursor.getColumnIndexOrThrow("NAME")));
			} else {
				((TextView) v).setText("");
			}
		} else if ( col == 10 ) {
			String roomNumber = c.getString(col);
			// Checks for the text "null" because askForChangeTableGroup stores String.valueOf of a
			// null room as that string.
			if ( roomNumber != null && ! roomNumber.equals("null") ) {
				((TextView) v).setText("(" + roomNumber + ")");
			} else {
				((TextView) v).setText("");
			}
		} else if (col == 11) {
			String position = c.getString(col);
			if ( position == null || position.length() == 0  ) {
				((TextView) v).setText("");
			} else {
				((TextView) v).setText("P:" + c.getString(col));
			}
		} else if ( col == 13 ) {
			// PriceList
			int pricelist = c.getInt(col);
			// Shows x when the line's PRICELIST differs from the selected group's _id.
			if ( pricelist == ((HotelRest)getApplication()).priceListSelected._id ) {
				((TextView) v).setText("");
			} else {
				((TextView) v).setText("x");
			}
		} else {
			return done;
		}
		return true;
	}
	
	
	/**
	 * Shows this order's lines in insertion order; OK is shown only when at least one line exists.
	 */
	public void btListClicked (View view){
		orderline.position="";
		listShown=ORDER_ITEMS;
		setCursor(ORDER_ITEMS);
		startManagingCursor(cursor);
		adapter = new SimpleCursorAdapter(this, R.layout.orderitemlist,cursor, SHOW_IN_ORDER_LIST,ToIDsLIST);
		adapter.setViewBinder(this);
		list.setAdapter(adapter);
		if ( cursor.getCount() > 0 ) {
			btOPOK.setVisibility(View.VISIBLE);
		} else {
			btOPOK.setVisibility(View.INVISIBLE);
		}
	}

	
	/**
	 * Opens OrderLineActivity for the row. An item without a line first gets one inserted, so the
	 * editor always works on an existing ORDERLINE row. Extras carry the initial values that
	 * onActivityResult later compares against.
	 */
	protected void onLongListItemClick(View view, int position, long id) {
		iAmHandlingLongClick=true;
		cursor.moveToPosition(position);
		Intent intent = new Intent(this,OrderLineActivity.class);
		intent.putExtra("ORDER", order._id);
		intent.putExtra("MTRL", Long.valueOf(id).intValue());
		intent.putExtra("listShown", listShown);

		intent.putExtra("MTRLNAME", cursor.getString(cursor.getColumnIndexOrThrow("NAME")));
		intent.putExtra("SEIRAPROETOIMASIAS", cursor.getInt(cursor.getColumnIndexOrThrow("SEIRAPROETOIMASIAS")));
		double discPrc = cursor.getDouble(cursor.getColumnIndexOrThrow("DISCPRC"));
		intent.putExtra("DISCPRC", discPrc);
		
		// The row's own group is used when it is the current one; otherwise mainPriceList supplies
		// the meal type and group id.
		PriceListGroup plg;
		int plgid = cursor.getInt(cursor.getColumnIndexOrThrow("PRICELISTGROUP"));
		if ( currentPriceListGroup._id == plgid ) {
			plg = currentPriceListGroup;
		} else {
			plg = ((HotelRest)getApplication()).mainPriceList;
		}
		int pricelistline = cursor.getInt(cursor.getColumnIndexOrThrow("PRICELISTLINE"));
		int pricelist = cursor.getInt(cursor.getColumnIndexOrThrow("PRICELIST"));
		int category = cursor.getInt(cursor.getColumnIndexOrThrow("CATEGORY"));
		
		
		int orderLine = cursor.getInt(cursor.getColumnIndexOrThrow("ORDERLINE"));
		if ( orderLine == 0 ) {
			// Not Yet Inserted
			cursor.moveToPosition(position);
			String mtrlName = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
			orderline.InsertItemAgain(db, order._id,Long.valueOf(id).intValue(),mtrlName,currentParea, cursor.getDouble(cursor.getColumnIndexOrThrow("MPRICE")), cursor.getInt(cursor.getColumnIndexOrThrow("SEIRAPROETOIMASIAS")), pricelist,discPrc,plg.mealType,plg._id,pricelistline, cursor.getInt(cursor.getColumnIndexOrThrow("PSP") ));
			btOPShowList.setVisibility(View.VISIBLE);
			
			// Values for a freshly inserted line: the new id, no comment and quantity 1.
			intent.putExtra("ORDERLINE", orderline._id );
			intent.putExtra("SXOLIO", "");
			intent.putExtra("TEMPQTY", 1.0);
			intent.putExtra("SEIRAPROETOIMASIAS", orderline.seiraProetoimasias);
		} else {
			intent.putExtra("ORDERLINE", cursor.getInt(cursor.getColumnIndexOrThrow("ORDERLINE")));
			intent.putExtra("SXOLIO", cursor.getString(cursor.getColumnIndexOrThrow("COMMENTS")));
			intent.putExtra("TEMPQTY", cursor.getDouble(cursor.getColumnIndexOrThrow("TEMPQTY")));
			String remarksL = cursor.getString(cursor.getColumnIndexOrThrow("REMARKS2"));			
			if ( remarksL != null ) intent.putExtra("REMARKS2", remarksL);
			String sxoliaL = cursor.getString(cursor.getColumnIndexOrThrow("SXOLIA"));			
			if ( sxoliaL != null ) intent.putExtra("SXOLIA", sxoliaL);
			
		}
		double mPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("MPRICE"));
		double lPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("LPRICE"));
		// INITIALPRICE is the line's own price, or the list price when the line has none.
		if (lPrice == 0) lPrice = mPrice;
		intent.putExtra("INITIALPRICE",lPrice);
		intent.putExtra("MPRICE", mPrice);
		intent.putExtra("CURRENTGROUP", cursor.getInt(cursor.getColumnIndexOrThrow("TRAPEZIGROUP")));
		intent.putExtra("MAXGROUP", maxGroup());
		// PriceList Specific
		intent.putExtra("MEALTYPE", plg.mealType);
		intent.putExtra("PRICELIST", pricelist);
		intent.putExtra("PRICELISTGROUP", plg._id);
		intent.putExtra("PRICELISTLINE", pricelistline);
		intent.putExtra("CATEGORY", category);
		
		// The cursor is deactivated while the editor is open; onActivityResult requeries it.
		cursor.deactivate();
		startActivityForResult(intent, ACTIVITY_RESULT_ORDERLINE);
		iAmHandlingLongClick=false;
	}
	
	/**
	 * Highest Parea number in parees, or 0 when there are none.
	 */
	private int maxGroup() {
		int i=0;
		Iterator<Parea> it = parees.iterator();
		while (it.hasNext()) {
			Parea f = it.next();
			if ( f.parea > i ) i=f.parea;
		}
		return i;
	}
	
	/**
	 * When pax is required and still 0, the drawer opens with the keyboard on the pax field.
	 * Otherwise SendToServer runs on a new thread and posts returnRes to the UI thread, which
	 * dismisses the progress dialog shown here.
	 */
	public void btOKClicked (View view) {
		
		// Check for pax Information
		if ( ! isOkToSave() ) {
			mDrawerLayout.openDrawer(Gravity.LEFT);
			edPax.requestFocus();
		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.showSoftInput(edPax, InputMethodManager.SHOW_IMPLICIT);
			return;
		}
		
		if ( iAmSending ) return;
        Runnable sendToServer = new Runnable() {
        	public void run() {
				SendToServer();
		        runOnUiThread(returnRes);
       	}
        };
        Thread sendThread = new Thread(null, sendToServer, "SendToServer");
        sendThread.start();
        m_ProgressDialog = ProgressDialog.show(OrderActivity.this,
			        getString(R.string.please_wait),
	        		getString(R.string.sending_to_server), true);

        
    }
    
	/**
	 * Pax is required only when the force-fill preference is on.
	 */
	private boolean isOkToSave() {
		if ( ! Prefs.getForceFillPax() ) return true;
		return ( order.pax != 0);
	}

	/**
	 * Compares before incrementing. From 0, the first two presses open the category picker and the
	 * third asks to cancel. Example: press (0 to 1), cancel the picker (2), press again (2, so
	 * ask).
	 */
	public void onBackPressed() {
    	if (timesBackPressed++ >= 2) {
    		askForCancelVisit();
    	} else {
    		showCategories();
    	}
    }
    
    /**
     * Yes closes the screen without sending; No only dismisses the dialog.
     */
    private void askForCancelVisit() {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	alertDialog.setTitle(getString(R.string.oa_BackHeader) + trapezi.name);
    	alertDialog.setMessage(getString(R.string.oa_BackWarning));
    	alertDialog.setCancelable(true);
    	alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,getString(R.string.no), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    		} });
    	alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.yes), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			finish();
    		} });
    	alertDialog.show();
    }
    
    /**
     * Shown after a failed send. No closes the screen; Yes resets the attempt counter and sends
     * again through btOKClicked.
     */
    private void askForResendVisit() {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	alertDialog.setTitle(getString(R.string.oa_ResendHeader) + trapezi.name);
    	alertDialog.setMessage(getString(R.string.oa_ResendWarning));
    	alertDialog.setCancelable(true);
    	alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,getString(R.string.no), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			finish();
     		} });
    	alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.yes), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			tries=0;
    			btOKClicked(btOPOK);
    		} });
    	alertDialog.show();
    }
    
    /**
     * Writes currentParea's group, room id, room and trdr into every line of this order. The room
     * is bound as a parameter, so a null room is stored as the text "null".
     */
    private void askForChangeTableGroup() {
    	
    	String cmd = "UPDATE ORDERLINE SET TRAPEZIGROUP=" + Integer.valueOf(currentParea.parea).toString() + 
				" , CCCROOM=" + Integer.valueOf(currentParea.roomid).toString() + 
				" , ROOM=?" + 
				" , TRDR=" + Integer.valueOf(currentParea.trdr).toString() + 
				" WHERE TORDER=" + Integer.valueOf(order._id).toString();
    	db.execSQL(cmd, new Object[] { String.valueOf(currentParea.room) });
    	if (cursor!=null ) cursor.requery();
    	if ( adapter != null ) adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the UI thread after SendToServer: a sent order closes the screen, a failed one
     * offers a resend.
     */
    private Runnable returnRes = new Runnable() {
        public void run() {
        	  m_ProgressDialog.dismiss();
        	  if ( orderSend ) {
        		  finish();
        	  } else {
        		  askForResendVisit();
        	  }
        }
    };

	/**
	 * Posts this order, if it is still unsent, as ordered name and value pairs. Header pairs come
	 * first, then each line's fields with a ".n." suffix counting from 1, then END_OF_DOC. The
	 * reply is split on ###: parts 1 to 3 must equal the order id, 1 and the sent line count.
	 * Parts 4 and 5 are then stored as CCCHRORDER and SUMAMNT with SEND=1, and the
	 * IFNULL(SEND,0)=0 filter skips the order on later calls.
	 */
	private void SendToServer() {
    	iAmSending = true;	  
    	setUpHttpProtocol();
		List<Pair<String, String>> httpPairs = new ArrayList<Pair<String, String>>();
		
		// User name and password are URL-encoded into the query string; the order itself goes in
		// the posted pairs.
		file = "/OrderInbox.html" + 
				"?a=newOrder&u=" + Uri.encode(Prefs.getUserName(this)) + 
				"&p=" + Uri.encode(Prefs.getPassword(this)) + 
				"&o=" + Prefs.getPosto(this);

		try {
			sendUrl= new  URL(protocol,host,port,file);
			sendUrl.toURI();
		} catch (URISyntaxException e) {
		} catch (MalformedURLException e) {
		}
		
    	Cursor cOrder = db.query(Order.TABLE_NAME,
    							 Order.SELECT_TO_SEND, 
    							 "_id=" + Integer.valueOf(order._id).toString() + " AND IFNULL(SEND,0)=0 ",
    							 null,null,null,"_id" );
       	cOrder.moveToFirst();
   		if (cOrder.getCount() == 0) {
   			cOrder.close();
   		} 
   		while (!cOrder.isAfterLast()) {
   			httpPairs.clear();
   			int currentOrder = cOrder.getInt(0);
   			httpPairs.add(new Pair<String, String>("_id"					, Integer.valueOf(cOrder.getInt(0)).toString()));
   			httpPairs.add(new Pair<String, String>("TRNDATE" 			, cOrder.getString(1)));
   			httpPairs.add(new Pair<String, String>("CCCTRAPEZI" 		, Integer.valueOf(cOrder.getInt(2)).toString()));
   			httpPairs.add(new Pair<String, String>("TRAPEZI" 			, trapezi.name));
   			httpPairs.add(new Pair<String, String>("POSTO" 				, Integer.valueOf(cOrder.getInt(3)).toString()));
   			httpPairs.add(new Pair<String, String>("CCCHRORDER" 		, Integer.valueOf(cOrder.getInt(6)).toString()));
   			httpPairs.add(new Pair<String, String>("ISREORDER" 			, Integer.valueOf(cOrder.getInt(4)).toString()));
   			httpPairs.add(new Pair<String, String>("PARENTORDER" 		, Integer.valueOf(cOrder.getInt(5)).toString()));
   			httpPairs.add(new Pair<String, String>("IMEI", Globals.getMyImei(getApplicationContext())));
   			httpPairs.add(new Pair<String, String>("MOBILE", Prefs.getMobile(this)));
   			httpPairs.add(new Pair<String, String>("WAITER" 				, Integer.valueOf(waiter._id).toString()));
   			httpPairs.add(new Pair<String, String>("PRSN" 					, Integer.valueOf(waiter.prsn).toString()));
   			httpPairs.add(new Pair<String, String>("ISPENSIONMEALALACARTE", isPensionMealAlacarte ? "true" : "false" ));
   			httpPairs.add(new Pair<String, String>("SHIFT", Integer.valueOf(((HotelRest)getApplication()).currentShift._id ).toString()));
   			httpPairs.add(new Pair<String, String>("PAX", Integer.valueOf(order.pax).toString()));
   			httpPairs.add(new Pair<String, String>("UUID", order.uuid));
   			httpPairs.add(new Pair<String, String>("TM", Prefs.getTestModeActive() ? "1" : "0" ));
   			if ( trapezi.fhmasID > 0 && trapezi.fhmasTableNumber > 0 ) {
   	   			httpPairs.add(new Pair<String,String>("FHMASID", Integer.valueOf(trapezi.fhmasID).toString()));
   	   			httpPairs.add(new Pair<String,String>("FHMASTABLENUMBER", Integer.valueOf(trapezi.fhmasTableNumber).toString()));   				
   			}

   			// Lines are sent sorted by series then _id, and TotalLines lets the server's line
   			// count be checked against what was sent.
   			Cursor cursor1 = db.query(OrderLine.TABLE_NAME,
						   OrderLine.SELECT_TOSEND, 
						   " TORDER=" + Integer.valueOf(cOrder.getInt(0)).toString(),null,null,null,"SEIRAPROETOIMASIAS,_id");
       		cursor1.moveToFirst();
       		int counter=1;
       		int totalLines=cursor1.getCount();
       		httpPairs.add( new Pair<String,String>("TotalLines",Integer.valueOf(totalLines).toString()));
   			Log.i("start1",Integer.valueOf(cOrder.getInt(0)).toString());
       		while (!cursor1.isAfterLast()) {
       			httpPairs.add(new Pair<String,String>("LINENUM." + counter + "." , Integer.valueOf(cursor1.getInt(0)).toString()));
       			httpPairs.add(new Pair<String,String>("TORDER." + counter + "." ,Integer.valueOf(cursor1.getInt(1)).toString()));
       			httpPairs.add(new Pair<String,String>("PARENTORDER." + counter + "." ,Integer.valueOf(cursor1.getInt(2)).toString()));
       			httpPairs.add(new Pair<String,String>("SEIRAPROETOIMASIAS." + counter + "." ,Integer.valueOf(cursor1.getInt(3)).toString()));
       			httpPairs.add(new Pair<String,String>("MTRL." + counter + "." ,Integer.valueOf(cursor1.getInt(4)).toString()));
       			httpPairs.add(new Pair<String,String>("QTY." + counter + "." ,Double.valueOf(cursor1.getDouble(6)).toString()));
       			httpPairs.add(new Pair<String,String>("COMMENTS." + counter + "." ,cursor1.getString(7)));
       			httpPairs.add(new Pair<String,String>("TRAPEZIGROUP." + counter + "." ,cursor1.getString(8)));
       			httpPairs.add(new Pair<String,String>("CCCROOM." + counter + "." ,Integer.valueOf(cursor1.getInt(9)).toString()));
       			httpPairs.add(new Pair<String,String>("ROOM." + counter + "." ,cursor1.getString(10)));
       			httpPairs.add(new Pair<String,String>("TRDR." + counter + "." ,Integer.valueOf(cursor1.getInt(11)).toString()));
       			httpPairs.add(new Pair<String,String>("PRICE." + counter + "." ,Double.valueOf(cursor1.getDouble(12)).toString()));
       			httpPairs.add(new Pair<String,String>("DISCPRC." + counter + "." , Double.valueOf(cursor1.getDouble(cursor1.getColumnIndexOrThrow("DISCPRC"))).toString()));
       			httpPairs.add(new Pair<String,String>("REMARKS2." + counter + "." ,cursor1.getString(cursor1.getColumnIndexOrThrow("REMARKS2"))));
       			httpPairs.add(new Pair<String,String>("SXOLIA." + counter + "." ,cursor1.getString(cursor1.getColumnIndexOrThrow("SXOLIA"))));
       			httpPairs.add(new Pair<String,String>("POSITION." + counter + "." ,cursor1.getString(cursor1.getColumnIndexOrThrow("POSITION"))));       			
       			httpPairs.add(new Pair<String,String>("PRICELIST." + counter + "." ,Integer.valueOf(cursor1.getInt(cursor1.getColumnIndexOrThrow("PRICELIST"))).toString()));
       			httpPairs.add(new Pair<String,String>("MEALTYPE." + counter + "." ,Integer.valueOf(cursor1.getInt(cursor1.getColumnIndexOrThrow("MEALTYPE"))).toString()));
       			httpPairs.add(new Pair<String,String>("PRICELISTGROUP." + counter + "." ,Integer.valueOf(cursor1.getInt(cursor1.getColumnIndexOrThrow("PRICELISTGROUP"))).toString()));
       			httpPairs.add(new Pair<String,String>("PRICELISTLINE." + counter + "." ,Integer.valueOf(cursor1.getInt(cursor1.getColumnIndexOrThrow("PRICELISTLINE"))).toString()));
       			cursor1.moveToNext();
       			counter++;   	
       		}
       		cursor1.close();
   			
   			httpPairs.add(new Pair<String,String>("END_OF_DOC", Integer.valueOf(cOrder.getInt(0)).toString()));
   			
			String in = NetworkUtils.postOrderInboxTraditional(sendUrl, httpPairs);
	   		if ( in == null || in.length() <= 0 ) {
	   				orderSend=false;
	   		} else {
				// Example reply for order 42 with 5 lines: "ok###42###1###5###900###23.50" passes
				// every check. A reply without ###, with part 1 equal to 0, with any mismatch or
				// with an unparsable number leaves orderSend false.
				String c[] = in.split("###");
				if ( c.length == 1 ) {
					orderSend=false;
	   			} else {
	   				if (c[1].equals("0")) {
	   					orderSend = false;
	   				} else {
	   					try {
	   						int getOrder       = Integer.parseInt(c[1]);
	   						int getSend        = Integer.parseInt(c[2]);
	   						int getLines       = Integer.parseInt(c[3]);
	   						if ( getOrder==currentOrder && getSend==1 && getLines==totalLines ) {
	   							String cmd="UPDATE TORDER SET " + 
	   								"SEND=1  , " + 
	   								"CCCHRORDER=? , " + 
	   								"SUMAMNT=? " +
	   								" WHERE _id=" + Integer.valueOf(currentOrder).toString();
	   							db.execSQL( cmd, new Object[] { c[4], c[5] });
	   							orderSend=true;
	   						} else {
	   							orderSend=false;
	   						}
	   					} catch ( Exception e) {
	   						orderSend=false;
	   					}
	   				}
	   			}
	   		}
	   		cOrder.moveToNext();
   		}
   		cOrder.close();
   		// Failure recurses until ten attempts in all, counting earlier sends through tries. Each
   		// nested call clears iAmSending as it returns.
   		if ( ! orderSend && ++tries < 10 ) {
   			SendToServer();
   		}
    	
    	iAmSending = false;	  
    }
    
	/**
	 * If the port preference does not parse as a number, the previous host and port values stay in
	 * place.
	 */
	private void setUpHttpProtocol() {
		protocol="http";
		try {
			host =  Prefs.getServer(this); 
			port = Integer.parseInt(Prefs.getPort(this));
		} catch ( Exception e) {
		}
	}

	private void getOrderedLines() {
		new GetOrderedLinesAsync().execute(new Void[0]);
	}

	/**
	 * Downloads the earlier lines of a reorder as XML, parses them with OrderLinesHandler and
	 * replaces the whole ORDEREDLINE table with them. It also rebuilds parees from the lines'
	 * group numbers, points currentParea at the group of the last grouped line, and takes the
	 * server's pax when positive.
	 */
	private class GetOrderedLinesAsync extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			setUpHttpProtocol();
			try {
				feedUrl = new URL(protocol, host, port, file());
			    URLConnection connection = feedUrl.openConnection();
				connection.setRequestProperty("Accept-Encoding", "ISO-8859-7");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(20000);
				InputStream in = connection.getInputStream();
				SAXParserFactory sf = SAXParserFactory.newInstance();
				SAXParser saxpf = sf.newSAXParser();
				XMLReader xr = saxpf.getXMLReader();
				// Do not resolve external entities
				xr.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				OrderLinesHandler mrh = new OrderLinesHandler();
				xr.setContentHandler(mrh);
				InputStreamReader is = new InputStreamReader(in, "ISO-8859-7");
				InputSource istr = new InputSource(is);
				istr.setEncoding("ISO-8859-7");
				xr.parse(istr);
				orderlines = mrh.lines;
				// The table is emptied before the rows are written, so it holds only this
				// download.
				db.execSQL("DELETE FROM " + OrderLine.TABLE_ORDEREDLINE);
				Iterator<OrderLine> it = orderlines.items.iterator();
				while ( it.hasNext() ) {
					OrderLine orl = it.next();
					orl.ccchrorder = order.ccchrorder;
					orl.order=order.ccchrorder;
					orl.UpdateRow(db, OrderLine.TABLE_ORDEREDLINE);
					// Create Areas
					if ( orl.trapezigroup > 0 ) {
						Iterator<Parea> itaa = parees.iterator();
						Parea paream=null;
						while (itaa.hasNext()) {
							Parea f = itaa.next();
							if ( f.parea == orl.trapezigroup ) {
								paream = f;
							}
						}
						if ( paream == null) {
							// Add a new Group. Set new table to current Group Parea
							paream = new Parea();
							paream.parea = orl.trapezigroup;
							paream.roomid	=	orl.roomid;
							paream.room = orl.room;
							paream.trdr	=	orl.trdr;
							paream.mealtype	=	orl.mealType;
							parees.add(paream);
							if ( parees.size() != ((HotelRest)getApplication()).parees.size()) {
								Toast.makeText(OrderActivity.this, "aa", Toast.LENGTH_LONG).show();
							}
						}
						currentParea=paream;
					}
				}
				// Network and parse errors are only printed; onPostExecute still runs with
				// whatever was stored.
				if ( orderlines.PAX > 0 ) order.pax = orderlines.PAX;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        m_ProgressDialog = ProgressDialog.show(context,
	        		getString(R.string.please_wait),
	        		getString(R.string.receiving_order), true);          
	    }
		
		@Override
	    protected void onPostExecute(Void result) {
			// Check Pensions
			
			if ( (parees.size() == 0  )) {
				setCurrentPriceList();
			} else if ( parees.size() == 1 ) {
				if ( currentParea.mealtype != G.MEALTYPE_NORMAL ) {
					changePriceList();
				} else {
					setCurrentPriceList();
				}
			} else if ( parees.size() > 1 ) {
				showTableGroupActivity(false);
			}
			if ( order.pax > 0 ) {
				// Setting the text also runs paxWatcher, which stores the pax again and updates
				// the position buttons.
				edPax.setText(String.valueOf(order.pax));
			}
			if ( m_ProgressDialog!=null ) m_ProgressDialog.dismiss();
	    }
	}	
	
	/**
	 * Query string for the ordered-lines download, built from the credentials, the trapezi _id and
	 * the order's ccchrorder.
	 */
	private String file() {
		return   "/getPage.html" + "?u=" + Uri.encode(Prefs.getUserName(this)) + 
				"&p=" + Uri.encode(Prefs.getPassword(this)) + "&a=get" +
				"&t=ORDERITEMS_ORDER&tr=" + Integer.valueOf(trapezi._id).toString()  +
				"&r=" + Integer.valueOf(order.ccchrorder).toString();
	}
	
	/**
	 * Opens the group chooser with the current and highest group numbers; the result comes back as
	 * ACTIVITY_RESULT_TABLEGROUP.
	 */
	public void btPareaClicked (View view) {
		Intent intent = new Intent(this,TableGroupActivity.class);
		intent.putExtra("ORDER", order._id);
		intent.putExtra("currentGroup", currentParea.parea);
		intent.putExtra("maxGroup", maxGroup());
		if (cursor != null) cursor.deactivate();
		startActivityForResult(intent, ACTIVITY_RESULT_TABLEGROUP);
	}

    private SwipeDetector swipeDetector;
	
    /**
     * Moves the line to the Parea after its own in parees, and to the first one when its group is
     * the highest. Example: groups [1, 2, 3], a line in 2 moves to 3 and a line in 3 moves to 1.
     * Nothing happens with no groups, with no line on the row, or when the line's group is not in
     * the list.
     */
    public void changeTrapeziGroup(AdapterView<?> l, View v, int position, long id) {
    	if ( maxGroup() == 0 ) return;
    	cursor.moveToPosition(position);
    	int ol = cursor.getInt(cursor.getColumnIndexOrThrow("ORDERLINE"));
    	if (ol == 0 ) return;
    	orderline.ReadOrderLine(db, ol);
    	Iterator<Parea> itaa = parees.iterator();
    	int i=0;
    	Parea paream=null;
    	while (itaa.hasNext()) {
    		Parea f = itaa.next();
    		if ( f.parea == orderline.trapezigroup ) {
    			paream = f;
    			i= parees.indexOf(f);
    			break;
    		}
    	}
		if ( paream == null ) return;
		if ( orderline.trapezigroup < maxGroup() ) {
			paream = parees.get(++i);
    	} else if (orderline.trapezigroup ==  maxGroup() ) {
			paream = parees.get(0);
    	}
		// Room fields are copied with the group so the line follows the new group's room.
		orderline.trapezigroup = paream.parea;
		orderline.roomid = paream.roomid;
		orderline.room = paream.room;
		orderline.trdr = paream.trdr;
		orderline.UpdateRow(db, OrderLine.TABLE_NAME);
    	cursor.requery();  
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * Lowers the line's quantity by one and deletes it at zero. Example: 3 becomes 2 and is saved;
     * 1 becomes 0 and the row is removed. A quantity below 1 is not lowered and the row is saved
     * unchanged.
     */
    public void deleteOrderLine(AdapterView<?> l, View v, int position, long id) {
    	cursor.moveToPosition(position);
    	int ol = cursor.getInt(cursor.getColumnIndexOrThrow("ORDERLINE"));
    	if (ol == 0 ) return;
    	orderline.ReadOrderLine(db, ol);
    	if ( orderline.qty >= 1) { 
    		orderline.qty = orderline.qty-1;
    	}
    	if ( orderline.qty  > 0 ) {
    		orderline.UpdateRow(db, OrderLine.TABLE_NAME);
    	} else {
    		orderline.DeleteLine(db, ol);
    	}
    	
    	cursor.requery();  
    	adapter.notifyDataSetChanged();
    }

	/**
	 * Fills the action-bar series spinner from SeiraProetoimasias. Its selection sets
	 * seiraProetoimasias, the series onListItemClick gives to new lines, and spcursor created here
	 * is used elsewhere. The info view shows the trapezi and waiter names.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.orderpagemenu, menu);
		final MenuItem item = menu.findItem(R.id.opm_seiraProetoimasias);
		View actionView = item.getActionView();
		if (actionView instanceof Spinner) {
			Spinner spinner = (Spinner) actionView;
			spcursor = db.query(SeiraProetoimasias.TABLE_NAME, SeiraProetoimasias.SELECT_CLAUSE,"",null,null,null,"_id");
    		String[] from = new String[] { "NAME" };
    		int[] to = new int[] { android.R.id.text1};
    		SimpleCursorAdapter adapter= new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,spcursor,from,to);
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		spinner.setAdapter(adapter);
    		spinner.setOnItemSelectedListener( new OnItemSelectedListener() {
    			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    				seiraProetoimasias._id = (int) id;
    				spcursor.moveToPosition(position);
    				seiraProetoimasias.name = spcursor.getString(spcursor.getColumnIndexOrThrow("NAME"));        		
    			}
    			public void onNothingSelected(AdapterView<?> parent) {
    				seiraProetoimasias._id = 0;
    				seiraProetoimasias.name = "";        		
    			}
    		});

		}
		
		final MenuItem menuItem = menu.findItem(R.id.opm_Info);
		View infoView = MenuItemCompat.getActionView(menuItem);
		tvTable = (TextView) infoView.findViewById(R.id.ABLTable);
		tvWaiter = (TextView) infoView.findViewById(R.id.ABLWaiter);
		if (trapezi.name != null) {
			tvTable.setText(trapezi.name);
		} else {
			tvTable.setText("");
		}
		if (waiter.name != null) {
				tvWaiter.setText(waiter.name);
		} else {
			tvWaiter.setText("");
		}
		return true;
	}
	
	/**
	 * The drawer toggle handles the home button first. Grouping items only set listShown; any item
	 * that reaches the end rebuilds the list in the current mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Activate the navigation drawer toggle
	    if (mDrawerToggle.onOptionsItemSelected(item)) {
	        return true;
	    }

	    switch (item.getItemId()) {
		 case R.id.opm_TableRoom:
			 showTableGroupActivity(false);
			 return true;
		 case R.id.opm_cGroup: 
			 listShown=ORDER_BYGROUP;
			 break;
		 case R.id.opm_cGroupSp: 
			 listShown=ORDER_GROUPSP;
			 break;
		 case R.id.opm_cSP:
			 listShown=ORDER_BYSP;
			 break;
		 case R.id.opm_cSpGroup :
			 listShown=ORDER_SPGROUP;
			 break;	    	
	    }
	    setCursor(listShown);
		startManagingCursor(cursor);
		adapter = new SimpleCursorAdapter(this, R.layout.orderitemlist,cursor, SHOW_IN_ORDER_LIST,ToIDsLIST);
		adapter.setViewBinder(this);
		list.setAdapter(adapter);

		return true;
	}	
	
	/**
	 * Also passes the inherited folio's key-card data when a key id is present, so
	 * TableGroupActivity can use that card.
	 */
	private void showTableGroupActivity (boolean askForRoom) {
		mDrawerLayout.closeDrawers();
		Intent intent = new Intent(this,TableGroupActivity.class);
		intent.putExtra("ORDER", order._id);
		intent.putExtra("currentGroup", currentParea.parea);
		intent.putExtra("maxGroup", maxGroup());
		intent.putExtra("AskForRoom", askForRoom);
		intent.putExtra("WAITERID", waiter._id);
		if ( folio.hasValues ) {
			if ( folio.keyID != null && folio.keyID.length() > 0 ) {
				intent.putExtra("KEYID", folio.keyID);
				intent.putExtra("folio.FolioID", folio.FolioID);
				intent.putExtra("folio.Trdr", folio.Trdr);
				intent.putExtra("folio.RoomNo", folio.RoomNo);
				intent.putExtra("folio.CCCROOM", folio.CCCROOM);
			}
		}
		if (cursor != null) cursor.deactivate();
		startActivityForResult(intent, ACTIVITY_RESULT_TABLEGROUP);
	}
	
	/**
	 * The guard stops paxWatcher from parsing the text set here. ShowHidePosition then lays out
	 * position buttons for the new pax.
	 */
	public void btPaxPlusClick (View view) {
		order.pax = order.pax + 1;
		iAmChangingPax=true;
		edPax.setText(Integer.valueOf(order.pax).toString());
		iAmChangingPax=false;
		ShowHidePosition();
	}
	
	/**
	 * Pax never drops below 0, and 0 is shown as an empty field.
	 */
	public void btPaxMinusClick (View view) {
		iAmChangingPax=true;
		order.pax = order.pax - 1;
		if ( order.pax < 0 ) order.pax = 0;
		if (  order.pax > 0 ) {
			edPax.setText(Integer.valueOf(order.pax).toString());
		} else if ( order.pax <= 0 )  {
			edPax.setText("");
		} 
		iAmChangingPax=false;
		ShowHidePosition();
	}
	
	 /**
	  * Typed pax is parsed into order.pax; empty text means 0.
	  */
	 TextWatcher paxWatcher = new TextWatcher() {

	        public void afterTextChanged(Editable s) {
	        	if ( iAmChangingPax ) return;
	            if ( s.toString().length() == 0 )
	            	order.pax=0;
	            else             
	               order.pax = Integer.parseInt(s.toString());
	       		ShowHidePosition();
	        }

	        public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {
	        }

	        public void onTextChanged(CharSequence s, int start, int before,
	                int count) {
	        }
	  };

	/**
	 * Totals the current order from ORDERLINE: line count, total quantity and the discounted
	 * value. Example: qty 2 at 10.00 with DISCPRC 10 gives 18.00. The grand total adds oldSumamnt
	 * from earlier orders, and the change-price section shows only when lines exist.
	 */
	private void refreshDrawer() {
		String q = "SELECT COUNT(*) AS ITEMS, SUM(QTY) AS QTYS, " + 
				"SUM(QTY*PRICE*(1.0-(IFNULL(DISCPRC,0.0)/100.0))) AS LINEVAL FROM ORDERLINE WHERE " + 
					"TORDER=" + Integer.valueOf(order._id).toString();
		ctotals = db.rawQuery(q,null);
		startManagingCursor(ctotals);
		if( ctotals.getCount() > 0 )  {
			ctotals.moveToFirst();
			txItems.setText(String.valueOf(ctotals.getInt(0)));
			if ( ctotals.getInt(0) > 0 ) {
				opDrawerChangeCurrents.setVisibility(View.VISIBLE);
			} else {
				opDrawerChangeCurrents.setVisibility(View.GONE);
			}
			
			txQtys.setText(String.valueOf(ctotals.getDouble(1)));
			txCurrent.setText(Globals.doubleToFixedDigitsString(ctotals.getDouble(2), Globals.DIGITS_PRICE));
			
			double dTotal=ctotals.getDouble(2)+order.oldSumamnt;
			txTotal.setText(Globals.doubleToFixedDigitsString(dTotal, Globals.DIGITS_PRICE));
		}
	    stopManagingCursor(ctotals);
	    ctotals.close();
	}
	
	// Drawer Position
	private Button opDMan;
	private Button opDWoman;
	private Button opDChild;
	private Button opD10;
	private Button opD11;
	private Button opD20;
	private Button opD21;
	private Button opD30;
	private Button opD31;
	private Button opD40;
	private Button opD41;
	private EditText opDPosition;
	private LinearLayout opDLPositionAll;
	private LinearLayout opDLGender;
	private LinearLayout opDL4;
	private LinearLayout opDL3;
	private LinearLayout opDL2;
	private LinearLayout opDL1;
	private LinearLayout opDL0;
	
	/**
	 * Looks up the drawer's position controls and attaches positionWatcher to the position field.
	 */
	private void SetupDrawerPositionButtons() {
		opDMan = (Button) findViewById(R.id.opDMan);
		opDWoman = (Button) findViewById(R.id.opDWoman);
		opDChild = (Button) findViewById(R.id.opDChild);
		opD10 = (Button) findViewById(R.id.opD10);
		opD11 = (Button) findViewById(R.id.opD11);
		opD20 = (Button) findViewById(R.id.opD20);
		opD21 = (Button) findViewById(R.id.opD21);
		opD30 = (Button) findViewById(R.id.opD30);
		opD31 = (Button) findViewById(R.id.opD31);
		opD40 = (Button) findViewById(R.id.opD40);
		opD41 = (Button) findViewById(R.id.opD41);
		opDPosition = (EditText) findViewById(R.id.opdePosition);
		opDPosition.addTextChangedListener(positionWatcher);
		opDLPositionAll = (LinearLayout) findViewById(R.id.opDLPositionAll);		
		opDLGender = (LinearLayout) findViewById(R.id.opDLPosGender);		
		opDL4 = (LinearLayout) findViewById(R.id.opDL4);
		opDL3 = (LinearLayout) findViewById(R.id.opDL3);
		opDL2 = (LinearLayout) findViewById(R.id.opDL2);
		opDL1 = (LinearLayout) findViewById(R.id.opDL1);
		opDL0 = (LinearLayout) findViewById(R.id.opDL0);
	}
	
	/**
	 * Shows button rows and sets tags 1 to the pax count going round the layout; pax 8 and above
	 * uses every button. Example, pax 5: opD10=1, opD20=2, opD30=3, opD31=4, opD21=5.
	 * getPositionButton matches on these tags, so a hidden opD11 gets an empty tag. Pax below 2
	 * hides positions.
	 */
	private void ShowHidePosition() {
		if ( order.pax < 2) {
			opDLPositionAll.setVisibility(View.GONE);
		} else if ( order.pax == 2) {
			opDLPositionAll.setVisibility(View.VISIBLE);		
			opDLGender.setVisibility(View.VISIBLE);		
			opDL4.setVisibility(View.GONE);
			opDL3.setVisibility(View.GONE);
			opDL2.setVisibility(View.GONE);
			opDL1.setVisibility(View.VISIBLE);
			opDL0.setVisibility(View.VISIBLE);
			opD10.setTag("1");
			opD10.setText("1");
			opD11.setTag("2");
			opD11.setText("2");
			opD11.setVisibility(View.VISIBLE);
		} else if ( order.pax == 3) {
			opDLPositionAll.setVisibility(View.VISIBLE);		
			opDLGender.setVisibility(View.VISIBLE);		
			opDL4.setVisibility(View.GONE);
			opDL3.setVisibility(View.GONE);
			opDL2.setVisibility(View.VISIBLE);
			opDL1.setVisibility(View.VISIBLE);
			opDL0.setVisibility(View.VISIBLE);
			opD10.setTag("1");
			opD10.setText("1");
			opD20.setTag("2");
			opD20.setText("2");
			opD21.setTag("3");
			opD21.setText("3");
			opD11.setVisibility(View.GONE);
			opD11.setTag("");
		} else if ( order.pax == 4) {
			opDLPositionAll.setVisibility(View.VISIBLE);		
			opDLGender.setVisibility(View.VISIBLE);		
			opDL4.setVisibility(View.GONE);
			opDL3.setVisibility(View.GONE);
			opDL2.setVisibility(View.VISIBLE);
			opDL1.setVisibility(View.VISIBLE);
			opDL0.setVisibility(View.VISIBLE);
			opD10.setTag("1");
			opD10.setText("1");
			opD20.setTag("2");
			opD20.setText("2");
			opD21.setTag("3");
			opD21.setText("3");
			opD11.setText("4");
			opD11.setTag("4");
			opD11.setVisibility(View.VISIBLE);
		} else if ( order.pax == 5) {
			opDLPositionAll.setVisibility(View.VISIBLE);		
			opDLGender.setVisibility(View.VISIBLE);		
			opDL4.setVisibility(View.GONE);
			opDL3.setVisibility(View.VISIBLE);
			opDL2.setVisibility(View.VISIBLE);
			opDL1.setVisibility(View.VISIBLE);
			opDL0.setVisibility(View.VISIBLE);
			opD10.setTag("1");
			opD10.setText("1");
			opD20.setTag("2");
			opD20.setText("2");
			opD30.setTag("3");
			opD30.setText("3");
			opD31.setText("4");
			opD31.setTag("4");
			opD21.setTag("5");
			opD21.setText("5");
			opD11.setVisibility(View.GONE);
			opD11.setTag("");
		} else if ( order.pax == 6) {
			opDLPositionAll.setVisibility(View.VISIBLE);		
			opDLGender.setVisibility(View.VISIBLE);		
			opDL4.setVisibility(View.GONE);
			opDL3.setVisibility(View.VISIBLE);
			opDL2.setVisibility(View.VISIBLE);
			opDL1.setVisibility(View.VISIBLE);
			opDL0.setVisibility(View.VISIBLE);
			opD10.setTag("1");
			opD10.setText("1");
			opD20.setTag("2");
			opD20.setText("2");
			opD30.setTag("3");
			opD30.setText("3");
			opD31.setText("4");
			opD31.setTag("4");
			opD21.setTag("5");
			opD21.setText("5");
			opD11.setText("6");
			opD11.setTag("6");
			opD11.setVisibility(View.VISIBLE);
		} else if ( order.pax == 7) {
			opDLPositionAll.setVisibility(View.VISIBLE);		
			opDLGender.setVisibility(View.VISIBLE);		
			opDL4.setVisibility(View.VISIBLE);
			opDL3.setVisibility(View.VISIBLE);
			opDL2.setVisibility(View.VISIBLE);
			opDL1.setVisibility(View.VISIBLE);
			opDL0.setVisibility(View.VISIBLE);
			opD10.setTag("1");
			opD10.setText("1");
			opD20.setTag("2");
			opD20.setText("2");
			opD30.setTag("3");
			opD30.setText("3");
			opD40.setText("4");
			opD40.setTag("4");
			opD41.setTag("5");
			opD41.setText("5");
			opD31.setText("6");
			opD31.setTag("6");
			opD21.setTag("7");
			opD21.setText("7");
			opD11.setVisibility(View.GONE);
			opD11.setTag("");
		} else if ( order.pax >= 8) {
			opDLPositionAll.setVisibility(View.VISIBLE);		
			opDLGender.setVisibility(View.VISIBLE);		
			opDL4.setVisibility(View.VISIBLE);
			opDL3.setVisibility(View.VISIBLE);
			opDL2.setVisibility(View.VISIBLE);
			opDL1.setVisibility(View.VISIBLE);
			opDL0.setVisibility(View.VISIBLE);
			opD10.setTag("1");
			opD10.setText("1");
			opD20.setTag("2");
			opD20.setText("2");
			opD30.setTag("3");
			opD30.setText("3");
			opD40.setText("4");
			opD40.setTag("4");
			opD41.setTag("5");
			opD41.setText("5");
			opD31.setText("6");
			opD31.setTag("6");
			opD21.setTag("7");
			opD21.setText("7");
			opD11.setText("8");
			opD11.setTag("8");
			opD11.setVisibility(View.VISIBLE);
		} 
		updatePosition();
	}
	
	/**
	 * Takes the current line's positions out of the assigned set, toggles the pressed tag on the
	 * line, adds the result back and redraws.
	 */
	public void btPositionClick(View view) {
		removePositionsAssigned();
		String pos = view.getTag().toString();
		orderline.addOrRemovePosition(db, pos);
		addPositionsAssigned();
		updatePosition();
	}
	
	public void updatePosition() {
		iAmChangingPosition=true;
		opDPosition.setText(orderline.position);
		iAmChangingPosition=false;
		redrawPositionButtons();
	}
	
	private ArrayList<Button> positionButtons;
	
	/**
	 * Clears every tint, darkens buttons whose tag is in positionsAssigned, then tints the current
	 * line's positions by count against quantity. Example: qty 3 with "1,2" gives PositionLess,
	 * "1,2,3" gives PositionEqual and "1,2,3,4" gives PositionMore. A position with no matching
	 * button stops the loop.
	 */
	private void redrawPositionButtons() {
		for (int i = 1; i <= 8; i++) {
    		Button btPos = getPositionButton(Integer.valueOf(i).toString());
    		if ( btPos != null ) btPos.getBackground().clearColorFilter();
    	}
    	getPositionButton("M").getBackground().clearColorFilter();
    	getPositionButton("W").getBackground().clearColorFilter();
    	getPositionButton("C").getBackground().clearColorFilter();
    	
    	Iterator<Button> itr = positionButtons.iterator();
    	while (itr.hasNext()) {
    		Button btPos = itr.next();
    		if ( btPos.getTag() != null && positionsAssigned.contains(btPos.getTag().toString()) ) {
        		btPos.getBackground().setColorFilter(getResources().getColor(R.color.Black), PorterDuff.Mode.MULTIPLY);
    		}
    	}
    	
    	if ( orderline.position == null ) return;
    	String[] positions = orderline.position.split(",");
    	if (positions.length == 0 ) return;
    	for ( String position : positions ) {
    		Button btPos = getPositionButton(position);
    		if ( btPos == null ) return;
    		// Details for colors
    		if ( positions.length < orderline.qty ) {
    			btPos.getBackground().setColorFilter(getResources().getColor(R.color.PositionLess), PorterDuff.Mode.MULTIPLY);
    		} else if ( positions.length == orderline.qty ) {
    			btPos.getBackground().setColorFilter(getResources().getColor(R.color.PositionEqual), PorterDuff.Mode.MULTIPLY);
    		} else if ( positions.length > orderline.qty ) {
    			btPos.getBackground().setColorFilter(getResources().getColor(R.color.PositionMore), PorterDuff.Mode.MULTIPLY);
    		}
    	}
		
	}
	
	/**
	 * Builds the button list on first use and returns the first button whose tag equals pos, or
	 * null.
	 */
	private Button getPositionButton(String pos) {
		if ( positionButtons == null ) {
			positionButtons = new ArrayList<Button>();
			positionButtons.add(opDMan);
			positionButtons.add(opDWoman);
			positionButtons.add(opDChild);
			positionButtons.add(opD10);
			positionButtons.add(opD11);
			positionButtons.add(opD20);
			positionButtons.add(opD21);
			positionButtons.add(opD30);
			positionButtons.add(opD31);
			positionButtons.add(opD40);
			positionButtons.add(opD41);
		}
		Iterator<Button> itr = positionButtons.iterator();
    	while (itr.hasNext()) {
    		Button btPos = itr.next();
    		if ( btPos.getTag() != null && btPos.getTag().toString().equals(pos)) {
    			return btPos;
    		}
    	}
    	return null;
	}
	
	 /**
	  * Lines with _id 0 have not been stored, so their positions are not tracked.
	  */
	 private void addPositionsAssigned() {
		if ( orderline._id == 0 ) return; 
		String[] positions = orderline.position.split(",");
    	if (positions.length == 0 ) return;
    	for ( String position : positions ) {
    		if ( ! positionsAssigned.contains(position)) positionsAssigned.add(position);
    	}
	 }
	
	 private void removePositionsAssigned() {
		if ( orderline._id == 0 ) return; 
		String[] positions = orderline.position.split(",");
    	if (positions.length == 0 ) return;
    	for ( String position : positions ) {
    		if ( positionsAssigned.contains(position) ) positionsAssigned.remove(position);
    	}
	 }

	 /**
	  * Frees the positions of a line given as comma-separated text, without loading the line.
	  */
	 private void removePositionsAssigned(String positionString) {
		String[] positions = positionString.split(",");
    	if (positions.length == 0 ) return;
    	for ( String position : positions ) {
    		if ( positionsAssigned.contains(position) ) positionsAssigned.remove(position);
    	}
	 }

	 /**
	  * Before each edit the line's old positions are freed. A non-empty result is saved to the
	  * line and checked for repeats; an empty field only clears the position in memory.
	  */
	 TextWatcher positionWatcher = new TextWatcher() {

	        public void afterTextChanged(Editable s) {
				if ( iAmChangingPosition ) return;
	            if ( s.toString().length() == 0 ) {
	            	orderline.position="";
	            } else {             
	            	orderline.position=s.toString();
	            	orderline.UpdateRow(db, OrderLine.TABLE_NAME);
	            	checkDuplicatesinPositions();
	                redrawPositionButtons();
	            }
	        }

	        public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {
				if ( iAmChangingPosition ) return;
	            removePositionsAssigned();
	        }

	        public void onTextChanged(CharSequence s, int start, int before,
	                int count) {
	        }
	  };
	 
	  /**
	   * Turns the field red when any position appears twice, as in "1,2,1", and white otherwise.
	   */
	  private void checkDuplicatesinPositions() {
		  if ( orderline.position.length() == 0 ) return;
		  String[] positions = orderline.position.split(",");
		  if (  positions.length <= 1) return;
		  for (String p : positions) {
				int dups=0;
				for (String q : positions) {
					if (q.equals(p)) dups++; 
					if ( dups > 1 ) {
						opDPosition.setTextColor(getResources().getColor(R.color.Red));
						return;
					}
				}
		  }
		  opDPosition.setTextColor(getResources().getColor(R.color.White));
	}
	
	/**
	 * Reprices lines of the current group from the same material's row in the current price-list
	 * group, including discount, price-list ids and meal type. Lines whose material is missing
	 * from that group keep their values.
	 */
	private void UpdateOrderLinesPriceList() {
		//Get current items
		OrderLine ol;
		Cursor cursor = db.query(OrderLine.TABLE_NAME,new String[] {"_id"},"TORDER=" +
			Integer.valueOf(order._id).toString() + " AND TRAPEZIGROUP=" + currentParea.parea,null,null,null,"_id" );
		cursor.moveToFirst();

		while(!cursor.isAfterLast()) {
			ol = new OrderLine();
			ol.ReadOrderLine(db, cursor.getInt(0));
    		Cursor c = db.query(PriceListLine.TABLE_NAME,
    				new String[] {"PRICE, DISCPRC", "PRICELIST", "PRICELISTLINE"},
    				" PRICELISTGROUP=" + Integer.valueOf(currentPriceListGroup._id).toString() + " AND MTRL=" + Integer.valueOf(ol.mtrl).toString(),
    				null,null,null,null);
    		if ( c.getCount() > 0) {
    			c.moveToFirst();
				ol.price=c.getDouble(c.getColumnIndexOrThrow("PRICE"));
				ol.discprc=c.getDouble(c.getColumnIndexOrThrow("DISCPRC"));
				ol.pricelistgroup = currentPriceListGroup._id;
				ol.pricelist = c.getInt(c.getColumnIndexOrThrow("PRICELIST"));
				ol.pricelistline = c.getInt(c.getColumnIndexOrThrow("PRICELISTLINE"));
				ol.mealType = currentPriceListGroup.mealType;
				ol.UpdateRow(db, OrderLine.TABLE_NAME);
    		}
    		c.close();
    		c.deactivate();
    		cursor.moveToNext();
		}
		cursor.close();
		cursor.deactivate();
		
	}
	/**
	 * Selects the row whose adapter id, the cursor's _id, equals value; with no match the
	 * selection is unchanged.
	 */
	public static void SelectSpinnerItemByValue( Spinner spnr, long value) {
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) spnr.getAdapter();
		for (int position = 0; position < adapter.getCount(); position++) {
		    if ( adapter.getItemId(position) == value) {
		       spnr.setSelection(position);
		       return;
		    }
		}
	}
	
	/**
	 * With no focused view, a fresh View supplies a window token for the hide call.
	 */
	public void hideKeyboard() {   
	    // Check if no view has focus:
	    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

	    View view = this.getCurrentFocus();
	    if (view == null) {
	    	view = new View(this);
	   }

	   inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);       
	}

	/**
	 * A key card already linked to a known Parea selects it at once. Otherwise the folio is
	 * fetched in the background and getFolioPostExecute finishes the work.
	 */
	@Override
	public void HandleKeyCard(String keyID) {
		folio.ClearValues();
		Parea p = ((HotelRest)getApplicationContext()).getFolioParea(keyID);
		if ( p == null ) {
			new GetFolioAsync().execute(keyID);
		} else {
			Iterator<Parea> itrTG = parees.iterator();
       		while (itrTG.hasNext()) {
        		Parea tg = itrTG.next();
        		tg.isCurrentlySelected = ( tg == p );
        	}
       		currentParea = p;
		}
	}
	
	@Override	
	public void getFolioPostExecute() {
		// A fetched folio with a known Parea selects it; a folio with no Parea opens
		// TableGroupActivity to assign a room.
		if ( folio.hasValues ) {
			Parea p = ((HotelRest)getApplicationContext()).getFolioParea(folio);
			if ( p != null ) {
				Iterator<Parea> itrTG = parees.iterator();
	       		while (itrTG.hasNext()) {
	        		Parea tg = itrTG.next();
	        		tg.isCurrentlySelected = ( tg == p );
	        	}
	       		currentParea = p;
			} else {
				showTableGroupActivity(true);
			}			
		}
	}

	  /**
	   * The search results are shown, but listShown returns to its old mode. A later UpdateList
	   * therefore rebuilds the previous list rather than the search.
	   */
	  public void clickOnSearch(View view) {
		  	int oldListShown = listShown;
			listShown=ITEMS_SEARCH;
			setCursor(listShown);
			startManagingCursor(cursor);
			adapter = new SimpleCursorAdapter(this, R.layout.orderitemlist,cursor, SHOW_IN_ORDER_LIST,ToIDsLIST);
			adapter.setViewBinder(this);
			list.setAdapter(adapter);
			listShown = oldListShown;
			mDrawerLayout.closeDrawer(Gravity.LEFT);
	    	hideKeyboard();
	  }

	  
}
