/*
 * Lists hotel rooms for pension meal logging, filters them by block, floor, room text or a scanned
 * key card, and posts meal counts to a server. onCreate builds block and floor button rows from
 * the application's lists and starts GetRoomsAsync, which fetches and parses the room XML and
 * installs a new adapter. A meal button tap starts SendToServer on a worker thread, and returnRes
 * then refreshes the list or offers a resend. Both network paths share the iAmSending flag, and
 * menu choices change the locked meal, which sets the four show flags handed to the adapter.
 */
package rp.HotelRest;

import android.net.Uri;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PensionRoomActivity extends NfcReaderActivity {

	private LinearLayout blockGrid;
	private LinearLayout floorGrid;
	/**
	 * Holds the floor buttons in the order they were added to floorGrid; it is cleared and rebuilt
	 * each time FillFloorGrid runs.
	 */
	private ArrayList<Button> floorButtons;

	private Button selectedBlockButton;
	private Button selectedFloorButton;

	private RoomLinesAdapter roomlinesAdapter;
	private ListView linesList;
	

	/**
	 * False means the room box takes numbers only; btKeboardClick toggles it, and it is passed to
	 * roomLines.setRoom with the search text.
	 */
	private boolean showFullKeyboard = false;
	private EditText praetRoom;

	/**
	 * Replaced by GetRoomsAsync after each successful parse; until then it is an empty RoomLines,
	 * so the filter listeners can call it before any data arrives.
	 */
	private RoomLines roomLines;

	/**
	 * True while SendToServer or GetRoomsAsync is running; it blocks new meal sends and list
	 * refreshes and decides whether a new menu shows the spinning refresh icon.
	 */
	private boolean iAmSending;
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Result of the last SendToServer attempt, read by returnRes on the UI thread to pick between
	 * refreshing the list and asking to resend.
	 */
	private boolean orderSend = false;

	private Waiter waiter;

	private int port;
	private String host;
	private String protocol;
	private HttpPost httppost;
	private URL sendUrl;
	private List<BasicNameValuePair> nvps;
	private DefaultHttpClient client;
	private HttpResponse response;
	private HttpEntity responseEntity;
	/**
	 * Counts failed send attempts; only the resend dialog's Yes button resets it to zero.
	 */
	private int tries = 0;
	/**
	 * The meal button being sent; SendToServer, returnRes and askForResendVisit all read this one
	 * field.
	 */
	private MealButton mealButton;

	private boolean showBreakfast;
	private boolean showLunch;
	private boolean showDinner;
	private boolean showAll;
	private URL feedUrl;
	private String file;
	private MenuItem refreshItem;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.setContentView(R.layout.pensionroomactivity);
		this.setTitle(getString(R.string.pm_pageTitle));
		blockGrid = (LinearLayout) findViewById(R.id.praLLBlock);
		floorGrid = (LinearLayout) findViewById(R.id.praLLFloor);
		linesList = (ListView) findViewById(R.id.praList);
		praetRoom = (EditText) findViewById(R.id.praetRoom);
		floorButtons = new ArrayList<Button>();
		((HotelRest) getApplication()).readBlocks();
		((HotelRest) getApplication()).readFloors();
		roomLines = new RoomLines();

		FillBlockGrid();
		FillFloorGrid();
		
		// With a locked meal, only the matching show flag is set and showAll is false; with no
		// lock, showAll is true and the three meal flags keep their default false.
		if (((HotelRest)getApplicationContext()).PensionMealLocked != null) {
			if (((HotelRest)getApplicationContext()).PensionMealLocked.equals(PensionMealActivity.BREAKFAST)) {
				showBreakfast = true;
			} else {
				showBreakfast = false;
			}
			if (((HotelRest)getApplicationContext()).PensionMealLocked.equals(PensionMealActivity.LUNCH)) {
				showLunch = true;
			} else {
				showLunch = false;
			}
			
			if (((HotelRest)getApplicationContext()).PensionMealLocked.equals(PensionMealActivity.DINNER)) {
				showDinner = true;
			} else {
				showDinner = false;
			}

			showAll = false;
		} else if (((HotelRest)getApplicationContext()).PensionMealLocked == null) {
			showAll = true;
		}
		
		// Runs before the options menu exists, so refreshItem is still null and refresh() shows no
		// spinner; onCreateOptionsMenu adds it later if the fetch is still running.
		refreshList();		

		praetRoom.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action runs the room search; the listener returns
				// true for every action, so the editor's own handling never runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					bFindRoomClick(v);
					praetRoom.requestFocus();
				}
				return true;
			}

		});

		Intent intent = this.getIntent();
		waiter = new Waiter();
		// Defaults to 0 when the caller passed no WAITER extra.
		waiter._id = intent.getIntExtra("WAITER", 0);

		linesList.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes roomLines.rooms, the same list the adapter was built on in
				// GetRoomsAsync.
				LineLongClicked(roomLines.rooms.get(position));
				return true;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Keeps the soft keyboard hidden when the screen opens, even though the room box can take
		// focus.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	private OnClickListener blockButtonListener = new OnClickListener() {

		public void onClick(View v) {
			// Only one block button stays tinted: the old one loses its filter, and tapping the
			// same button again keeps its tint.
			if (selectedBlockButton != null && selectedBlockButton != v) {
				selectedBlockButton.getBackground().clearColorFilter();
			}

			v.getBackground()
					.setColorFilter(getResources().getColor(R.color.PositionEqual), PorterDuff.Mode.MULTIPLY);

			selectedBlockButton = (Button) v;

			// Hides the floors of other blocks first, then filters the room lines to the chosen
			// block.
			RefreshFloorGrid(selectedBlockButton);
			roomLines.setBlock(((CccBlock) selectedBlockButton.getTag())._id);
			if (roomlinesAdapter != null)
				roomlinesAdapter.notifyDataSetChanged();
		}
	};

	private OnClickListener floorButtonListener = new OnClickListener() {

		public void onClick(View v) {

			if (selectedFloorButton != null && selectedFloorButton != v) {
				selectedFloorButton.getBackground().clearColorFilter();
			}
			v.getBackground()
					.setColorFilter(getResources().getColor(R.color.PositionEqual), PorterDuff.Mode.MULTIPLY);
			selectedFloorButton = (Button) v;

			// The floor filter is applied on its own; the block button keeps its tint.
			roomLines.setFloor(((CccFloor) selectedFloorButton.getTag())._id);
			if (roomlinesAdapter != null)
				roomlinesAdapter.notifyDataSetChanged();

		}
	};

	private void FillBlockGrid() {
		int count = ((HotelRest) getApplication()).Blocks.size();
		
		// With no blocks the row is hidden entirely instead of showing an empty strip.
		if (count == 0) {
			blockGrid.setVisibility(View.GONE);
		} else {
			blockGrid.setVisibility(View.VISIBLE);
			blockGrid.removeAllViews();
			// Each button gets the default weight, so a weight sum equal to the button count lets
			// them share the row width.
			blockGrid.setWeightSum(count);
	
			for (CccBlock blk: ((HotelRest) getApplication()).Blocks) {
				Button btBlock = new Button(this);
				btBlock.setTag(blk);
				btBlock.setText(blk.name);
				btBlock.setOnClickListener(blockButtonListener);
	
				blockGrid.addView(btBlock);
			}
		}
	}

	private void FillFloorGrid() {
		int count = ((HotelRest) getApplication()).Floors.size();
		if (count == 0) {
			floorGrid.setVisibility(View.GONE);
		} else {
			floorGrid.setVisibility(View.VISIBLE);
			floorGrid.removeAllViews();
			floorGrid.setWeightSum(count);
			floorButtons.clear();
	
			for (CccFloor floor : ((HotelRest) getApplication()).Floors) {
				Button btFloor = new Button(this);
				btFloor.setTag(floor);
				btFloor.setText(floor.name);
				btFloor.setOnClickListener(floorButtonListener);
	
				floorGrid.addView(btFloor);
				floorButtons.add(btFloor);
			}
		}
	}

	/**
	 * Shows only the floors whose blockID matches the tapped block and sets the weight sum to the
	 * number shown; for example, 3 matching floors out of 8 give weight sum 3, so those 3 fill the
	 * row.
	 */
	private void RefreshFloorGrid(Button blockButton) {
		int blockId = ((CccBlock) blockButton.getTag())._id;
		int count = 0;
		for (int i = 0; i < floorGrid.getChildCount(); ++i) {
			Button floorButton = (Button) floorGrid.getChildAt(i);
			if (((CccFloor) floorButton.getTag()).blockID == blockId) {
				floorButton.setVisibility(View.VISIBLE);
				count++;
			} else {
				floorButton.setVisibility(View.GONE);
			}
		}
		floorGrid.setWeightSum(count);
	}

	public void bFindRoomClick(View v) {

		// The room text and the keyboard mode go to RoomLines together, so the same digits can be
		// matched differently in full-keyboard mode.
		roomLines.setRoom(praetRoom.getText().toString(), showFullKeyboard);

		if (roomlinesAdapter != null)
			roomlinesAdapter.notifyDataSetChanged();
	}

	private void loadPrefs() {
		try {
			host = Prefs.getServer(this);
			// A port that is not a number throws here, and the catch then leaves host empty and
			// port 0, so the later URL points nowhere and the request fails.
			port = Integer.parseInt(Prefs.getPort(this));
			protocol = "http";
		} catch (Exception e) {
			host = "";
			port = 0;
			protocol = "http";
		}
	}

	/**
	 * Builds the room-list query from the saved user name and password, which are URL-encoded, and
	 * the posto preference, which is appended as is.
	 */
	private String file() {
		return "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p=" + Uri.encode(Prefs.getPassword(this)) + "&a=get&t=PENSIONMEALSALL&o=" + Prefs.getPosto(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pensionroombar, menu);
		refreshItem = menu.findItem(R.id.pra_Refresh);

		// Restores the spinner when the menu is created while a fetch or send is still running.
		if (iAmSending) {
			refresh();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case R.id.pmlockerBreakfast:
				((HotelRest)getApplicationContext()).PensionMealLocked = PensionMealActivity.BREAKFAST;
				HandleLocker();
				return true;
			case R.id.pmlockerLunch:
				((HotelRest)getApplicationContext()).PensionMealLocked = PensionMealActivity.LUNCH;
				HandleLocker();
				return true;
			case R.id.pmlockerDinner:
				((HotelRest)getApplicationContext()).PensionMealLocked = PensionMealActivity.DINNER;
				HandleLocker();
				return true;
			case R.id.pmlockerShowAll:
				((HotelRest)getApplicationContext()).PensionMealLocked = null;
				HandleLocker();
				return true;
			case R.id.pra_Refresh:
				refreshList();
				return true;
			case R.id.pra_ShowReport:
				// This case has no return of its own, so after starting the report screen it goes
				// on to the default branch.
				Intent intent = new Intent(this, PensionReportActivity.class);
				startActivity(intent);
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Swaps the refresh menu item for a rotating image that repeats forever until completeRefresh
	 * removes it.
	 */
	private void refresh() {
		LayoutInflater inflater = (LayoutInflater) getApplication()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/* Attach a rotating ImageView to the refresh item as an ActionView */
		ImageView iv = (ImageView) inflater.inflate(R.layout.rotaterefreshview, null);
		Animation rotation = AnimationUtils.loadAnimation(getApplication(), R.anim.roteterefresh);
		rotation.setRepeatCount(Animation.INFINITE);
		iv.startAnimation(rotation);

		if (refreshItem != null) {
			refreshItem.setActionView(iv);
		}
	}

	private void completeRefresh() {
		// Clears the animation before removing the action view, and does nothing if the menu or
		// the spinner was never created.
		if (refreshItem != null && refreshItem.getActionView() != null) {
			refreshItem.getActionView().clearAnimation();
			refreshItem.setActionView(null);
		}
	}

	private void refreshList() {

		// Skipped while another fetch or a send is running.
		if (!iAmSending) {
			refresh();
			new GetRoomsAsync().execute();
		}
	}

	/**
	 * Turns the locked meal into one set of show flags and a title; a lock value matching none of
	 * the three meals changes nothing here.
	 */
	private void HandleLocker() {
		if (((HotelRest)getApplicationContext()).PensionMealLocked == null) {
			showAll = true;
			showBreakfast = false;
			showLunch = false;
			showDinner = false;
			this.setTitle(getString(R.string.pm_pageTitleAllMeals));
		} else if (((HotelRest)getApplicationContext()).PensionMealLocked.equals(PensionMealActivity.BREAKFAST)) {
			showAll = false;
			showBreakfast = true;
			showLunch = false;
			showDinner = false;
			this.setTitle(getString(R.string.pm_pageTitleSelected) + " : " + getString(R.string.pm_Breakfast));
		} else if (((HotelRest)getApplicationContext()).PensionMealLocked.equals(PensionMealActivity.LUNCH)) {
			showAll = false;
			showBreakfast = false;
			showLunch = true;
			showDinner = false;
			this.setTitle(getString(R.string.pm_pageTitleSelected) + " : " + getString(R.string.pm_Lunch));
		} else if (((HotelRest)getApplicationContext()).PensionMealLocked.equals(PensionMealActivity.DINNER)) {
			showAll = false;
			showBreakfast = false;
			showLunch = false;
			showDinner = true;
			this.setTitle(getString(R.string.pm_pageTitleSelected) + " : " + getString(R.string.pm_Dinner));
		}		
		// The adapter is null until the first fetch ends; GetRoomsAsync then passes the current
		// flags to the new adapter.
		if (roomlinesAdapter != null) {
			roomlinesAdapter.setShowMeals(showAll, showBreakfast, showLunch, showDinner);
			roomlinesAdapter.notifyDataSetChanged();
		}
	}
	
	public void PensionMealButtonClicked(View view) {
		if (iAmSending)
			return;

		// A view without a MealButton tag is ignored.
		mealButton = (MealButton) view.getTag();
		if (mealButton == null)
			return;

		SendToServerAsync();
	}

	private void SendToServerAsync() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				SendToServer();
				// SendToServer runs off the UI thread, so the list and dialogs are only updated
				// through returnRes on the UI thread.
				PensionRoomActivity.this.runOnUiThread(returnRes);
			}
		};
		Thread thread = new Thread(null, runnable, "SendToServer");
		thread.start();
		// The dialog is shown after the thread starts; returnRes dismisses it when the send ends.
		m_ProgressDialog = ProgressDialog.show(this,
				getString(R.string.please_wait),
				getString(R.string.sending_to_server), true);
	}

	private Runnable returnRes = new Runnable() {

		public void run() {
			m_ProgressDialog.dismiss();

			if (orderSend) {
				roomlinesAdapter.notifyDataSetChanged();
			} else {
				askForResendVisit();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(praetRoom.getWindowToken(), 0);
	}

	public void btKeboardClick(View view) {
		showFullKeyboard = !showFullKeyboard;
		// Clears the box because text typed in one mode may not suit the other input type.
		praetRoom.setText("");
		if (showFullKeyboard) {
			praetRoom.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		} else {
			praetRoom.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		praetRoom.requestFocus();
	}

	/**
	 * Posts one meal count as a form and checks the server's echo; on failure it calls itself
	 * again while the incremented tries stays under 10, so a fresh count allows ten attempts in
	 * all.
	 */
	private void SendToServer() {
		iAmSending = true;
		loadPrefs();

		nvps = new ArrayList<BasicNameValuePair>();

		client = new DefaultHttpClient();

		// The query names the pensionMeal action and carries the saved credentials; the room
		// details go in the form body built below.
		String path = "/OrderInbox.html?a=pensionMeal&u=" + Uri.encode(Prefs.getUserName(this)) + "&p=" + Uri.encode(Prefs.getPassword(this)) + "&o=" + Prefs.getPosto(this);
		try {
			sendUrl = new URL(protocol, host, port, path);
			httppost = new HttpPost(sendUrl.toURI());
		} catch (MalformedURLException | URISyntaxException e) {
			orderSend = false;
			iAmSending = false;
			return;
		}

		nvps.clear();

		nvps.add(new BasicNameValuePair("FINDOC",
				((Integer) mealButton.room.rsrvfindoc).toString()));

		nvps.add(new BasicNameValuePair("TRDR",
				((Integer) mealButton.room.trdr).toString()));

		nvps.add(new BasicNameValuePair("ROOM",
				mealButton.room.roomNumber));

		// The meal name is sent both as a field name carrying the pax count and, below, as the
		// MEAL value next to PAX.
		nvps.add(new BasicNameValuePair(mealButton.meal, ((Integer) mealButton.pax).toString()));
		
		nvps.add(new BasicNameValuePair("WAITER",
				((Integer) waiter._id).toString()));

		nvps.add(new BasicNameValuePair("MEAL", mealButton.meal));
		
		nvps.add(new BasicNameValuePair("PAX", ((Integer) mealButton.pax)
				.toString()));

		nvps.add(new BasicNameValuePair("END_OF_DOC", "0"));

		try {
			// The form is encoded as ISO-8859-7, the same charset used to read the room list.
			UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
					nvps, "ISO-8859-7");
			httppost.setEntity(urlEncodedFormEntity);

			//send the post request
			response = client.execute(httppost);
			responseEntity = response.getEntity();
			String result = Globals.convertStreamToString(responseEntity.getContent());

			if (result.length() > 0) {
				// A success reply is split on "###": field 0 must not be "0", and fields 1 to 3
				// must equal the sent trdr, meal and pax. For trdr 523, meal M and pax 2, the
				// reply "1###523###M###2" counts as sent.
				String[] data = result.split("###");

				if (data.length == 1) {
					orderSend = false;
				} else {
					if (data[0].equals("0")) 
						orderSend = false;
					else {
						if (data[1].equals(((Integer) mealButton.room.trdr).toString())) {
							if (data[2].equals(mealButton.meal) && data[3].equals(((Integer) mealButton.pax).toString())) {
								orderSend = true;
								// Only a confirmed echo updates the local room lines, so a failed
								// send leaves the list as it was.
								roomLines.mealButtonClicked(mealButton);
							} else {
								orderSend = false;
							}
						} else {
							orderSend = false;
						}
					}
				}
			} else {
				orderSend = false;
			}

		} catch (UnsupportedEncodingException e) {
			orderSend = false;
		} catch (ClientProtocolException e) {
			orderSend = false;
		} catch (IOException e) {
			orderSend = false;
		}

		// The nested call clears iAmSending when it returns, and this call clears it again, so the
		// flag stays true until every retry has finished.
		if (!orderSend && ++tries < 10) {
			SendToServer();
		}
		iAmSending = false;
	}

	private void askForResendVisit() {
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();
		// The title names the room of the meal that failed to send.
		alertDialog.setTitle(getString(R.string.roa_ResendHeader) + " "	+ mealButton.room.roomNumber);
		alertDialog.setMessage(getString(R.string.roa_ResendWarning));
		alertDialog.setCancelable(true);

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Resetting the counter gives the resend a full set of retries.
						tries = 0;
						SendToServerAsync();

					}
				});
		alertDialog.show();
	}

	public void LineLongClicked(Room room) {
		// Rooms with _id 0 do not open the meal screen.
		if (room._id == 0)
			return;

		Intent intent = new Intent(this, PensionMealActivity.class);
		intent.putExtra("ROOM_ID", room._id);
		intent.putExtra("ROOM_TRDR", room.trdr);
		intent.putExtra("ROOM_NUMBER", room.roomNumber);
		intent.putExtra("ROOM_RSRVFINDOC", room.rsrvfindoc);
		intent.putExtra("WAITERID", waiter._id);
		// The meal screen gets the room's id, trdr, number and reservation document, plus the
		// waiter, through extras.
		startActivityForResult(intent, G.ACTION_PENSION_MEAL_FROM_ROOM);
	}
	

	@Override
	public void HandleKeyCard(String KeyCardCode) {
		// Clears the inherited folio before the lookup, so values from an earlier card cannot
		// match this one.
		folio.ClearValues();
		new GetFolioAsync().execute(KeyCardCode);
	}
	
	@Override
	public void getFolioPostExecute() {
		// Filters the list to the folio's room only when the card lookup found values; otherwise
		// the list is left as it was.
		if (folio.hasValues) {
			roomLines.setRoom(folio);

			if (roomlinesAdapter != null)
				roomlinesAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Fetches all pension meal rooms as XML, parses them with RoomLinesHandler and then builds a
	 * new adapter on the UI thread.
	 */
	private class GetRoomsAsync extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... voids) {
			loadPrefs();
			try {
				iAmSending = true;
				feedUrl = new URL(protocol, host, port, file());
				URLConnection connection = feedUrl.openConnection();
				// Sends a charset name as the Accept-Encoding header; the body itself is decoded
				// as ISO-8859-7 by the reader below.
				connection.setRequestProperty("Accept-Encoding", "ISO-8859-7");
				BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				RoomLinesHandler roomLinesHandler = new RoomLinesHandler();
				xr.setContentHandler(roomLinesHandler);
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "ISO-8859-7");

				InputSource inputSource = new InputSource(inputStreamReader);
				inputSource.setEncoding("ISO-8859-7");

				xr.parse(inputSource);

				// setAllRooms runs on the parsed lines before they replace roomLines, so the list
				// has its full set when the filters are applied again.
				roomLinesHandler.lines.setAllRooms();
				roomLines = roomLinesHandler.lines;

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// Every failure is only logged, and roomLines keeps the rooms it held before the
				// fetch.
				e.printStackTrace();
			} finally {
				iAmSending = false;
			}
			return null;
		}

		protected void onPostExecute(Void res) {
			super.onPostExecute(res);

			// A new adapter is built on each fetch because roomLines may now be a different
			// object.
			roomlinesAdapter = new RoomLinesAdapter(PensionRoomActivity.this, R.layout.pensionroomline, roomLines.rooms);
			roomlinesAdapter.setShowMeals(showAll, showBreakfast, showLunch, showDinner);
				
			// The floor filter wins over the block filter, because a floor already sits inside the
			// chosen block.
			if (selectedFloorButton != null)
				roomLines.setFloor(((CccFloor) selectedFloorButton.getTag())._id);
			else if (selectedBlockButton != null)
				roomLines.setBlock(((CccBlock) selectedBlockButton.getTag())._id);

			linesList.setAdapter(roomlinesAdapter);
			// Cleared again on the UI thread before the spinner stops, so the refresh menu works
			// at once.
			iAmSending = false;
			
			completeRefresh();

		}

	}

}
