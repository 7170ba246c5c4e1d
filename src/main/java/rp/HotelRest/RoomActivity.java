/*
 * Looks up a hotel room or guest folio on a configured HTTP server and returns the chosen room to
 * the calling activity. The search starts from a typed room number, an intent extra, a scanned
 * barcode or an NFC key card (HandleKeyCard). Each search runs a background task that builds a
 * getPage.html query, parses the XML reply with RoomLinesHandler into listOfRooms, and hands the
 * outcome to afterRoomSearch on the UI thread. afterRoomSearch binds RoomAdapter and picks a
 * default room. btOKClicked checks that room against the charge rules and puts its details in the
 * activity result.
 */
package rp.HotelRest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Extends NfcReaderListActivity, which provides the list view, the useKeyID and keyID fields and
 * the HandleKeyCard and getFolioPostExecute hooks overridden at the end.
 */
public class RoomActivity extends NfcReaderListActivity {
	// Variables
	private RoomAdapter adapter;
	private int currentLine;
	private int maxLines;
	/**
	 * Replaced wholesale by whichever background task finished last; the adapter and the row-click
	 * listener both index into its rooms list.
	 */
	private RoomLines listOfRooms;
	private URL feedUrl;
	private String host;
	private int port;
	private String protocol;
	private Button btRPRoom;
	private EditText eRPRoom;
	private TextView tRPWarnings;
	private Context context;
	private Waiter waiter;
	public static final int ACTIVITY_RESULT_SCAN = 11;
	private int pareaChoiceIndex;
	private boolean askForRoom;
	private boolean forPayment;
	/**
	 * Amount of the pending charge, passed from the caller; 0 when no AMOUNTFORCHARGE extra is
	 * given. Each room's charge-limit check receives it.
	 */
	private double amountForCharge = 0;
	private boolean isPensionMeal;
	private String pensionMealType;
	/**
	 * Room the OK and pension-meal buttons act on; null until a search returns rows or the user
	 * taps one.
	 */
	private Room room;

	/**
	 * Calls clearScreen after every edit of the room-number field.
	 */
	private TextWatcher roomWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			clearScreen();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	final Handler mHandler = new Handler();

	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(context, getString(R.string.mp_CannotFindServer),
					Toast.LENGTH_SHORT).show();
		}
	};

	// Functions
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roompage);
		context = this;
		eRPRoom = (EditText) findViewById(R.id.eRPRoom);
		eRPRoom.addTextChangedListener(roomWatcher);
		// Lets the keyboard's search action start a lookup just like the Find button.
		eRPRoom.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView _v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					FindRoomClicked(_v);
					return true;
				}
				return false;
			}
		});
		tRPWarnings = (TextView) findViewById(R.id.tRPWarnings);
		btRPRoom = (Button) findViewById(R.id.btRPRoom);
		protocol = "http";
		// get room number from caller activity
		Intent intent = getIntent();

		// Any failure reading the server or parsing the port text leaves host empty and port 0, so
		// the later URL open fails and the error surfaces through afterRoomSearch.
		try {
			host = Prefs.getServer(this);
			port = Integer.parseInt(Prefs.getPort(this));
		} catch (Exception e) {
			host = "";
			port = 0;
		}
		// check from keyid
		if (intent.hasExtra("KEYID")) {
			useKeyID = true;
			keyID = intent.getStringExtra("KEYID");
			// perform search
			readRoomData("0");
		}else {
			if (intent.hasExtra("ROOM")) {
				String roomNo = intent.getStringExtra("ROOM");
				if (roomNo != null)
					if (roomNo.length() > 0) {
						eRPRoom.setText(roomNo);
						// perform search
						readRoomData(roomNo);
					}
			}

		}
		if (intent.hasExtra("FORPAYMENT"))
			forPayment = intent.getBooleanExtra("FORPAYMENT", false);
		else
			forPayment = false;
		if (intent.hasExtra("AMOUNTFORCHARGE")) {
			amountForCharge = intent.getDoubleExtra("AMOUNTFORCHARGE", 0);
		}
		waiter = new Waiter();
		pareaChoiceIndex = intent.getIntExtra("PAREA_INDEX", 0);
		askForRoom = intent.getBooleanExtra("SELECTROOM", false);
		waiter._id = intent.getIntExtra("WAITERID", 0);
		// Cancelled is the default result, so leaving with Back or with an empty field reports no
		// room; btOKClicked replaces it with RESULT_OK on success.
		Intent intent2 = new Intent();
		setResult(Activity.RESULT_CANCELED, intent2);
		isPensionMeal = false;
		pensionMealType = "";
		ListView items = getListView();
		// A tap makes that row the current room and redraws the list so RoomAdapter repaints the
		// selected background.
		items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> _parent, View _view,
					int _pos, long arg3) {
				room = listOfRooms.rooms.get(_pos);
				listOfRooms.setSelected(room);
				adapter.notifyDataSetChanged();

			}
		});
		eRPRoom.requestFocus();
	}

	/**
	 * Builds the path and query for a ROOM lookup, encoding user, password and room number.
	 * Example: room "12" with no key card and forPayment false gives
	 * "/getPage.html?u=…&p=…&a=get&t=ROOM&tr=12&o=<posto>&fp=0".
	 */
	private String file(String _roomNumber) {
		return "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get&t=ROOM&tr=" + Uri.encode(_roomNumber)
				+ "&o=" + Prefs.getPosto(this) + (useKeyID ? "&k=" + keyID: "") + "&fp=" + (forPayment ? "1" : "0");
	}

	/**
	 * Same query as file() but with t=ROOMBARCODE and the raw scan text as tr.
	 */
	private String fileBarcode(String _barcodeRes) {
		return "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get&t=ROOMBARCODE&tr="
				+ Uri.encode(_barcodeRes) + "&o=" + Prefs.getPosto(this)
				+ (useKeyID ? "&k=" + keyID: "")
				+ "&fp=" + (forPayment ? "1" : "0");
	}

	/**
	 * Tints the Find button with the working colour while a room search runs; clearing the filter
	 * restores its normal look.
	 */
	protected void setFindRoomPressed(boolean _pressed) {
		if (_pressed) {
			btRPRoom
					.getBackground()
					.setColorFilter(
							getResources().getColor(R.color.ButtonIsWorking),
							PorterDuff.Mode.MULTIPLY);
		} else {
			btRPRoom.getBackground().clearColorFilter();
		}
	}

	/**
	 * Fetches and parses a room lookup off the UI thread. On success it stores the parsed list in
	 * listOfRooms and its size in maxLines. On failure it returns false and keeps the exception
	 * message for onPostExecute.
	 */
	private class readRoomDataAsync extends AsyncTask<String, Void, Boolean> {
		protected String errorMessage;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setFindRoomPressed(true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// feedUrl is an activity field, so concurrent tasks overwrite each other's value.
				feedUrl = new URL(protocol, host, port,
						file(params[0])); 

				URLConnection connection;
				connection = feedUrl.openConnection();

				connection.setConnectTimeout(Prefs.getServerCallsTimeout());
				connection.setReadTimeout(Prefs.getServerCallsTimeout());

				connection.setRequestProperty("Accept-Encoding", "ISO-8859-7");
				InputStream inputStream = connection.getInputStream();

				SAXParserFactory spf = SAXParserFactory.newInstance();

				SAXParser sp = spf.newSAXParser();
				XMLReader xr;
				xr = sp.getXMLReader();
				RoomLinesHandler roomLinesHandler = new RoomLinesHandler();
				xr.setContentHandler(roomLinesHandler);
				// The stream is decoded as ISO-8859-7 (Greek) both by the reader and in the
				// InputSource.
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream, "ISO-8859-7");
				InputSource inputSource = new InputSource(inputStreamReader);
				inputSource.setEncoding("ISO-8859-7");

				xr.parse(inputSource);

				listOfRooms = roomLinesHandler.lines;
				maxLines = listOfRooms.rooms.size();

			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = e.getMessage();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread, so the adapter and views may be touched here; the button tint
			// is cleared whether or not the search succeeded.
			afterRoomSearch(result, errorMessage);
			setFindRoomPressed(false);
		}

	}

	/**
	 * Barcode counterpart of readRoomDataAsync, using fileBarcode; it has no onPreExecute, so the
	 * Find button is not tinted during a scan lookup.
	 */
	private class readBarcodeDataAsync extends AsyncTask<String, Void, Boolean> {
		protected String errorMessage;

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				feedUrl = new URL(protocol, host, port,
						fileBarcode(params[0]));

				URLConnection connection = null;

				connection = feedUrl.openConnection();
				connection.setRequestProperty("Accept-Encoding", "ISO-8859-7");
				connection.setConnectTimeout(Prefs.getServerCallsTimeout());
				connection.setReadTimeout(Prefs.getServerCallsTimeout());
				InputStream inputStream = connection.getInputStream();

				SAXParserFactory spf = SAXParserFactory.newInstance();

				SAXParser sp = spf.newSAXParser();
				XMLReader xr;
				xr = sp.getXMLReader();
				RoomLinesHandler roomLinesHandler = new RoomLinesHandler();
				xr.setContentHandler(roomLinesHandler);

				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream, "ISO-8859-7");
				InputSource inputSource = new InputSource(inputStreamReader);
				inputSource.setEncoding("ISO-8859-7");

				xr.parse(inputSource);

				listOfRooms = roomLinesHandler.lines; 
				maxLines = listOfRooms.rooms.size();

			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = e.getMessage();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			afterRoomSearch(result, errorMessage);
		}
	}

	/**
	 * Uses the thread-pool executor, so a second search can run alongside an earlier one and the
	 * one that finishes last sets listOfRooms.
	 */
	private void readRoomData(String _roomNumber) {
		(new readRoomDataAsync()).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, _roomNumber);
	}

	/**
	 * Hides the keyboard and searches for the text currently in the room field; an empty field is
	 * sent as an empty tr value.
	 */
	public void FindRoomClicked(View _v) {
		clearScreen();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		readRoomData(eRPRoom.getText().toString());
	}

	/**
	 * Starts the ZXing scanner in one-dimensional mode when installed, otherwise opens its store
	 * page. Any exception, such as no app handling the market link, becomes a toast.
	 */
	public void barcodeClicked(View _v) {
		clearScreen();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		try {
			Intent i = new Intent("com.google.zxing.client.android.SCAN");

			if (isAvailable(this, i)) {
				i.setPackage("com.google.zxing.client.android");
				i.putExtra("SCAN_MODE", "ONE_D_MODE");
				startActivityForResult(i, ACTIVITY_RESULT_SCAN);
			} else {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id="
								+ "com.google.zxing.client.android"));
				startActivity(goToMarket);
			}
		} catch (Exception e1) {
			Toast.makeText(RoomActivity.this,
					R.string.cannotopenbarcodescanerapp, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Only counts a resolving activity whose package name is contained in the intent's action. For
	 * example, action "com.google.zxing.client.android.SCAN" contains package
	 * "com.google.zxing.client.android", so that scanner matches. Other apps answering the same
	 * action are ignored. The intent must have an action, since getAction() is dereferenced.
	 */
	public static boolean isAvailable(Context ctx, Intent intent) {
		final PackageManager packageManager = ctx.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				0);
		boolean isAvailable = false;
		for (ResolveInfo info : list) {
			if (intent.getAction().contains(info.activityInfo.packageName)) {
				isAvailable = true;
				break;
			}
		}
		return isAvailable;
	}

	/**
	 * Without a loaded room (null or _id 0), a non-empty field starts a search and keeps the
	 * screen open; an empty field finishes with RESULT_CANCELED.
	 */
	public void btOKClicked(View _v) {
		Intent i = new Intent();
		if (room == null || room._id == 0) {
			if (!eRPRoom.getText().toString().equals("")) {
				readRoomData(eRPRoom.getText().toString());
				return;
			} else {
				setResult(Activity.RESULT_CANCELED, i);
			}
		} else {

			// Rejects the room if the charge amount fails its options check; the beep and toast
			// leave the screen open for another choice.
			if (!room.checkCanRoomChargeOptions(amountForCharge)) {
				Toast.makeText(this, R.string.cannotchargethisfolio,
						Toast.LENGTH_SHORT).show();
				Globals.Beep(this);
				return;
			}
			room.CheckCanCharge();

			// A room that forbids room charges is blocked entirely unless it is all-inclusive
			// (isAI).
			if (room.forbitRoomCharge && !room.isAI) {
				room.forbitUse = true;
			}
			if (room.forbitUse) {
				Toast.makeText(this, R.string.cannotusethisfolio,
						Toast.LENGTH_SHORT).show();
				Globals.Beep(this);
				return;
			}
			// Besides the room data, the caller's parea index, select-room flag and any
			// pension-meal choice are echoed back. KEYID is added only for a non-empty key from a
			// card read.
			i.putExtra("ROOM_ID", room._id);
			i.putExtra("ROOM_TRDR", room.trdr);
			i.putExtra("ROOM_NUMBER", room.roomNumber);
			i.putExtra("ROOM_AI", room.isAI);
			i.putExtra("FORBITROOMCHARGE", room.forbitRoomCharge);
			i.putExtra("ROOM_BOARDTYPE", room.board);
			i.putExtra("PAREA_INDEX", pareaChoiceIndex);
			i.putExtra("SELECTROOM", askForRoom);
			i.putExtra("ISPENSIONMEAL", isPensionMeal);
			i.putExtra("PMTYPE", pensionMealType);
			if ( useKeyID && keyID!=null)
				if (keyID.length()>0)
					i.putExtra("KEYID", keyID);
			setResult(Activity.RESULT_OK, i);
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(eRPRoom.getWindowToken(), 0);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(eRPRoom.getWindowToken(), 0);
	}

	private void clearScreen() {
	}

	private void showRoom() {
	}

	/**
	 * On failure the error text goes to both the warnings label and a toast. With one row, that
	 * room is selected and marked in the list. With several, the list scrolls to the last row and
	 * room defaults to it, which OK will use unless the user taps another row. With none, a
	 * not-found warning is shown.
	 */
	private void afterRoomSearch(boolean result, String errorMessage) {
		if (!result) {
			tRPWarnings.setText(errorMessage);
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
			return;
		}
		currentLine = 0;
		// A parse that yielded no list object or no rooms collection leaves the screen unchanged.
		if (listOfRooms == null) {
			return;
		}
		if (listOfRooms.rooms == null) {
			return;
		}
		adapter = new RoomAdapter(this, R.layout.roomitems,
				listOfRooms.rooms);
		setListAdapter(adapter);
		if (listOfRooms.rooms.size() == 1) {
			getListView().setSelection(0);
			room = listOfRooms.rooms.get(0);
			listOfRooms.setSelected(room);
			tRPWarnings.setText("");
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(eRPRoom.getWindowToken(), 0);
		} else if (listOfRooms.rooms.size() > 1) {
			getListView().setSelection(listOfRooms.rooms.size() - 1);
			room = listOfRooms.rooms.get(listOfRooms.rooms.size() - 1);
			tRPWarnings.setText(R.string.more_folios_found);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(eRPRoom.getWindowToken(), 0);
		} else if (listOfRooms.rooms.size() == 0) {
			tRPWarnings.setText(R.string.room_not_found);
			Toast.makeText(this, R.string.room_not_found, Toast.LENGTH_SHORT)
					.show();
		}
	}

	// call activity PensionMeal
	public void PensionMealClicked(View _v) {
		// Needs a loaded room with a non-zero id; otherwise the tap does nothing.
		if (room == null)
			return;
		if (room._id == 0)
			return;
		Intent i = new Intent(this, PensionMealActivity.class);
		i.putExtra("ROOM_ID", room._id);
		i.putExtra("ROOM_TRDR", room.trdr);
		i.putExtra("ROOM_NUMBER", room.roomNumber);
		i.putExtra("PAREA_INDEX", pareaChoiceIndex);
		i.putExtra("SELECTROOM", askForRoom);
		i.putExtra("WAITERID", waiter._id);
		i.putExtra("ROOM_RSRVFINDOC", room.rsrvfindoc);

		// The pension-meal result comes back through onActivityResult and is stored for
		// btOKClicked to return.
		startActivityForResult(i, G.ACTION_PENSION_MEAL_FROM_ROOM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) { 
		// Only a RESULT_OK reply updates the pension-meal flag and type; each is changed only if
		// its extra is present.
		if (requestCode == G.ACTION_PENSION_MEAL_FROM_ROOM) {
			// call PensionMealActivity
			if (resultCode == Activity.RESULT_OK) {
				if (i.hasExtra("ISPENSIONMEAL"))
					isPensionMeal = i.getBooleanExtra("ISPENSIONMEAL", false);
				if (i.hasExtra("PMTYPE"))
					pensionMealType = i.getStringExtra("PMTYPE");

			}
		} // end activityresult 2
		else
		// requestCode==ACTIVITY_RESULT_SCAN
		if (requestCode == ACTIVITY_RESULT_SCAN) {
			// a cancelled scan returns no data
			if (i == null)
				return;
			// Only scan texts beginning ".1." or ".2." are looked up; any other code is ignored
			// silently.
			String strRes = i.getStringExtra("SCAN_RESULT");
			if (strRes == null)
				return;
			if (!(strRes.startsWith(".1.") || strRes.startsWith(".2.")))
				return;
			(new readBarcodeDataAsync()).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, strRes);
		}
	}

	/**
	 * Renders each Room into a roomitems row, reusing convertView when the list supplies one. It
	 * holds the same ArrayList as listOfRooms.rooms, so selection flags set on those rooms show
	 * after notifyDataSetChanged.
	 */
	private class RoomAdapter extends ArrayAdapter<Room> {
		private ArrayList<Room> rooms;

		public RoomAdapter(Context context, int textViewResourceId,
				ArrayList<Room> items) {
			super(context, textViewResourceId, items);
			this.rooms = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.roomitems, null);
			}
			Room _room = rooms.get(position);
			if (_room != null) {
				TextView tRPGuestName = (TextView) v
						.findViewById(R.id.tRPGuestName);
				TextView LRPGuestName = (TextView) v
						.findViewById(R.id.LRPGuestName);

				TextView tRPArrival = (TextView) v.findViewById(R.id.tRPArrival);
				TextView tRPDeparture = (TextView) v
						.findViewById(R.id.tRPDeparture);
				TextView tRPAgent = (TextView) v.findViewById(R.id.tRPAgent);
				TextView tRPPax = (TextView) v.findViewById(R.id.tRPPax);
				TextView tRPBoard = (TextView) v.findViewById(R.id.tRPBoard);
				TextView tRPNames = (TextView) v.findViewById(R.id.tRPNames);
				TextView tRPRoom = (TextView) v.findViewById(R.id.tRPRoom);
				TextView tRPStatus = (TextView) v.findViewById(R.id.tRPStatus);

				LinearLayout lldenyRC = (LinearLayout) v.findViewById(R.id.lldenyRC);
				TextView tDenyRCName = (TextView) v.findViewById(R.id.tDenyRCName);
				TextView tDenyRCExplain = (TextView) v
						.findViewById(R.id.tDenyRCExplain);

				tRPGuestName.setText(_room.guestName);
				tRPArrival.setText(Globals.dateMonthFormat.format(_room.arrival));
				tRPDeparture.setText(Globals.dateMonthFormat
						.format(_room.departure));
				// Departure date is red for a departure today, yellow for tomorrow and white
				// otherwise; each branch sets the colour so a recycled row never keeps an old one.
				if (_room.isTodayDeparture()) {
					tRPDeparture
							.setTextColor(getResources().getColor(R.color.Red));
				} else if (_room.isTomorrowDeparture()) {
					tRPDeparture.setTextColor(getResources().getColor(
							R.color.Yellow));
				} else {
					tRPDeparture.setTextColor(getResources().getColor(R.color.White));
				}
				tRPAgent.setText(_room.agent);
				tRPPax.setText(_room.pax);
				tRPBoard.setText(_room.board);
				// All-inclusive rooms show their board type in yellow.
				if (_room.isAI) {
					tRPBoard.setTextColor(getResources().getColor(R.color.Yellow));
				} else {
					tRPBoard.setTextColor(getResources().getColor(R.color.White));
				}
				tRPNames.setText(_room.guestNames);
				if (_room.roomNumber != null)
					tRPRoom.setText(_room.roomNumber);
				else
					tRPRoom.setText("");
				// A status of 0 or less shows no text.
				if (_room.status > 0) {
					tRPStatus.setText(G.getStatusStr(_room.status));
				} else {
					tRPStatus.setText("");
				}
				// The room-charge warning panel follows the hotel-wide setting. Accept-all hides
				// it and deny-all always shows it. In the per-room mode it shows only during a
				// payment, when the room is flagged or the amount fails the charge-options check.
				// Any other setting hides it.
				if (Prefs.getHOTELDENYRC() == Posto.ROOMCHARGES_ACCEPTALL) {
					lldenyRC.setVisibility(View.GONE);
				} else if (Prefs.getHOTELDENYRC() == Posto.ROOMCHARGES_DENYALL) {
					lldenyRC.setVisibility(View.VISIBLE);
					tDenyRCName.setText("Room charges not allowed");
					tDenyRCExplain.setText("Δεν επιτρέπονται χρεώσεις δωματίων");
				} else if (Prefs.getHOTELDENYRC() == Posto.ROOMCHARGES_S1HANDLE) {
					if (!forPayment) {
						lldenyRC.setVisibility(View.GONE);
					} else {
						if (_room.HRGCDENYRCHOTELREST) {
							lldenyRC.setVisibility(View.VISIBLE);
							tDenyRCName.setText("Room is not not allowed charges ");
							tDenyRCExplain
									.setText("Δεν επιτρέπεται χρέωση στο δωμάτιο");
						} else if (!_room.checkCanRoomChargeOptions(amountForCharge)) {
							lldenyRC.setVisibility(View.VISIBLE);
							tDenyRCName
									.setText("Charges exceed maximum allowed for room ");
							tDenyRCExplain.setText("Η χρέωση υπερβαίνει το επιτρεπτό όριο");
						} else
							lldenyRC.setVisibility(View.GONE);
					}
				} else
					lldenyRC.setVisibility(View.GONE);
				// The selected row gets the highlight background and a clear name label; other
				// rows get the reverse.
				if (_room.selected) {
					v.setBackgroundColor(getResources().getColor(
							R.color.SelectedBackground));
					LRPGuestName.setBackgroundColor(Color.TRANSPARENT);
				} else {
					v.setBackgroundColor(Color.TRANSPARENT);
					LRPGuestName.setBackgroundColor(getResources().getColor(
							R.color.holo_blue_dark));
				}
			} // end if _room != null
			return v;
		} // end public View getView(int position, View convertView, ViewGroup
			// parent)

	} // end class RoomAdapter

	/**
	 * Called when a key card is read: switches to key-card lookup and searches with room "0",
	 * letting the k parameter identify the folio.
	 */
	@Override
	public void HandleKeyCard(String s) {
		useKeyID = true;
		keyID = s;
		// perform search
		readRoomData("0");
	}

	@Override
	public void getFolioPostExecute() {
	}

}
