/*
 * Downloads the device's master data from the server named in Prefs and replaces the local SQLite
 * tables with it, showing progress on screen. A click starts one background thread that calls the
 * table loaders in a fixed order. Each loader asks getItems for the XML ROW elements of one table,
 * then deletes the local table and inserts one row per element inside a single transaction.
 * Loaders report through shared fields: text offered to InfoMessageQueue, plus
 * currentTableHandled, progressed and currentTable. A second thread posts to progressHandler every
 * 500 ms, and the handler copies those fields into the views; a wake lock keeps the screen on from
 * onCreate until onDestroy.
 */
package rp.HotelRest;

import android.net.Uri;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateActivity extends Activity{

	/**
	 * Database helper; onCreate opens the writable database from it once, and every loader then
	 * writes through that single handle.
	 */
	private ConData conData;
	private SQLiteDatabase db;
	/**
	 * One ContentValues reused for every insert of every table; each loop clears it first, so a
	 * column put for an earlier row or table never leaks into the next insert.
	 */
	private ContentValues values;
	/**
	 * Written by the loader thread and drained by progressHandler on the UI thread, hence a
	 * concurrent queue; each entry is raw text appended to the log view, and entries that start
	 * with "\n" begin a new line.
	 */
	private ConcurrentLinkedQueue<String> InfoMessageQueue;

	/**
	 * Loader thread; it is never set back to null, so after the first click createGetAllTables
	 * returns at once and a second run cannot start while this activity lives.
	 */
	private Thread getAllTables;
	private Thread screenUpdater;
	private ScrollView scComResults;
	private PowerManager.WakeLock wl;
	private PowerManager pm;
	private Context context;
	/**
	 * feedUrl, protocol, host, port, file and items are per-request scratch state; the loader
	 * thread overwrites them for each table, and getItems reads protocol, host and port to build
	 * the URL.
	 */
	private URL feedUrl;
	private String protocol;
	private String host;
	private int port;
	private String file;
	private NodeList items;
	/**
	 * Volatile so the updater thread sees the true written by onDestroy on the UI thread and
	 * leaves its loop.
	 */
	private volatile boolean isOkToStopScreenUpdater = false;
	/**
	 * Maximum of the overall bar: 13 loaders always run and 3 more run in hotel mode, for 13 + 3 =
	 * 16, so outside hotel mode the bar stops at 13 of 16.
	 */
	private int TOTAL_TABLES = 16;
	/**
	 * Count of finished tables, raised by the loader thread after each loader returns and read by
	 * the handler for the overall bar.
	 */
	private int currentTable = 0;
	/**
	 * Label of the table being loaded, shown above the per-table bar.
	 */
	private String currentTableHandled;
	/**
	 * Rows counted for the current table; each loader sets it to 0 before it fetches, so the
	 * per-table bar restarts for every table.
	 */
	public static int progressed;
	/**
	 * Created while the activity is constructed on the main thread, so messages run on the main
	 * looper, where touching views is allowed; each message drains all queued text, refreshes both
	 * bars and labels, and scrolls the log.
	 */
	Handler progressHandler = new Handler() {
	@Override
		public void handleMessage(android.os.Message message) {
			while (InfoMessageQueue.peek() != null)
				sendResponse.append(InfoMessageQueue.poll());
			tpt.setText(currentTableHandled);
			pt.setProgress(progressed);
			// The maximum is set only when it differs, so the bar is not reconfigured on every 500
			// ms tick.
			if (pa.getMax()!=TOTAL_TABLES)
			    pa.setMax(TOTAL_TABLES);
			pa.setProgress(currentTable);


			// Scrolling to the bottom keeps the newest log line visible as text is appended.
			scComResults.requestFocus();
			scComResults.fullScroll(View.FOCUS_DOWN);

		};
	};

	private TextView tpt;
	private ProgressBar pt;
	private TextView tpa;
	private ProgressBar pa;
	private TextView sendResponse;

	/**
	 * Wires the views, opens the database and creates the queue before the updater thread starts,
	 * because every handler tick polls InfoMessageQueue.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatepage);
		context = this;
		tpt = (TextView) this.findViewById(R.id.textprogressTable);
		pt = (ProgressBar) this.findViewById(R.id.progressTable);
		tpa = (TextView) this.findViewById(R.id.textprogressAll);
		pa = (ProgressBar) this.findViewById(R.id.progressAll);
		sendResponse = (TextView) this.findViewById(R.id.sendResponse);

		scComResults = (ScrollView) this.findViewById(R.id.scComResults);

		conData = new ConData(this);
		db = conData.getWritableDatabase();
		values = new ContentValues();
		// Every getItems request uses plain http; host and port come from Prefs when loading
		// starts.
		protocol = "http";
		InfoMessageQueue = new ConcurrentLinkedQueue<String>();

		// The prompt telling the user to press the update button is queued now and appears on the
		// first handler tick, about 500 ms later.
		InfoMessageQueue.offer("\n");
		InfoMessageQueue.offer(getResources().getString(
				R.string.upPressUpdateButton));
		// The wake lock is taken here and released only in onDestroy, so the screen stays on for
		// the whole visit, not just during a download.
		screenStayOn();
		createScreenUpdater();

	}

	/**
	 * The flag stops the updater loop within one 500 ms sleep; the wake lock is released only when
	 * it is still held, because screenStayOn can fail and leave wl null.
	 */
	@Override
	protected void onDestroy() {
		isOkToStopScreenUpdater = true;
		if (wl != null && wl.isHeld())
			wl.release();
		super.onDestroy();
	}

	/**
	 * Click entry point for the download; the View argument is not used, and only the first call
	 * has any effect.
	 */
	public void clickGetAll(View v) {
		createGetAllTables();
	}
	
	/**
	 * Reads a JPEG from a fixed storage path and re-encodes it at quality 100. It sends the Base64
	 * text, without line breaks, as form field SODATA together with END_OF_DOC=FINISH in an
	 * ISO-8859-7 form POST to /ImageTest.html. The response is read to a string and dropped, and
	 * network and URI errors are swallowed; a non-numeric port in Prefs throws
	 * NumberFormatException out of the method.
	 */
	private void testPictureSend() {
		String server=Prefs.getServer(this);
		int port=Integer.parseInt(Prefs.getPort(this));

		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(); 
		
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    HttpResponse response;
	    HttpEntity entity;
	    URI uri;
	    HttpPost httpPost;
	    URL url;

        try {
			url = new URL("http", server, port, "/ImageTest.html");
			uri = url.toURI();
			httpPost = new HttpPost(uri);

			String filePath = "/storage/sdcard0/DCIM/Camera/IMG.jpg";
			Bitmap bm = BitmapFactory.decodeFile(filePath);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object   
			byte[] byteArrayImage = baos.toByteArray();

			String encodedImage = Base64.encodeToString(byteArrayImage, Base64.NO_WRAP);
			nameValuePairs.add(new BasicNameValuePair("SODATA", encodedImage));
			
			nameValuePairs.add(new BasicNameValuePair("END_OF_DOC", "FINISH"));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "ISO-8859-7"));
			response = httpClient.execute(httpPost);
			entity = response.getEntity();
			InputStream ips=entity.getContent(); 
			Globals.convertStreamToString(ips);
		} catch ( ClientProtocolException e) {
		} catch ( IOException e) {
		} catch ( URISyntaxException e) {
		}

		 
		
	}

	/**
	 * Reads host and port on the calling thread, then starts the loader thread. A non-numeric port
	 * is ignored, so port keeps its earlier value, which is 0 before any successful parse.
	 */
	private void createGetAllTables() {
		if (getAllTables != null)
			return;
		host = Prefs.getServer(this);
		try {
			port = Integer.parseInt(Prefs.getPort(this));
		} catch (NumberFormatException e) {
		}

		// The order matters: getPosto stores this device's ISHOTEL flag in Prefs before the
		// isHotel check below, and POSTOSUB is committed before the application rereads it.
		// currentTable rises only after a loader returns, so on failure the overall bar stops at
		// the table that failed.
		getAllTables = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InfoMessageQueue.offer("\n"
							+ getResources().getString(R.string.upStarting));
					getCategory();
					currentTable++;
					getCatSuper();
					currentTable++;
					getPosto();
					currentTable++;
					getTrapezi();
					currentTable++;
					getPostoTrapezi();
					currentTable++;
					getSeiraProetoimasias();
					currentTable++;
					getPriceListGroup();
					currentTable++;
					getPriceListLines();
					currentTable++;
					getWaiter();
					currentTable++;
					getCreditCards();
					currentTable++;
					getSxolio();
					currentTable++;
					getStuff();
					currentTable++;
					getPostoSub();
					((HotelRest)getApplication()).readPostaSub();
					currentTable++;
					// This reads the ISHOTEL value getPosto just saved, provided the server
					// returned a row for the configured posto; otherwise the earlier saved value
					// decides.
					if (Prefs.isHotel(context)) {
						getAIBoards();
						currentTable++;
						getBlocks();
						currentTable++;
						getFloors();
						currentTable++;
					}

					InfoMessageQueue.offer("\n"
							+ getResources().getString(R.string.upFinished));

				} catch (Exception e) {
					// The exception message is used as the log tag. Loading stops at the failing
					// table; tables finished earlier keep their new rows, and later tables are not
					// touched.
					Log.d(e.getMessage(), e.toString());
					// A table left half read is rolled back, so it keeps its rows from before.
					if (db.inTransaction())
						db.endTransaction();
					// The message reaches the on-screen log, for example the cannot-find-server
					// text thrown by getItems.
					InfoMessageQueue.offer("\n" + e.getMessage());
				}
			}

		});
		getAllTables.start();
	}

	private NodeList getItems(String request) {
		try {
			feedUrl = new URL(protocol, host, port, request);
			URLConnection conn = feedUrl.openConnection();
			conn.setRequestProperty("Accept-Encoding", "ISO-8859-7");
			InputStream is = conn.getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			Document doc = docBuilder.parse(is);
			is.close();
			Element element = doc.getDocumentElement();
			return element.getElementsByTagName("ROW");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		throw new IllegalStateException(getString(R.string.mp_CannotFindServer));
	}

	/**
	 * Loads CATEGORY. The request reads
	 * /getPage.html?u=<user>&p=<password>&a=get&t=CATEGORY&o=<posto>, with user and password
	 * escaped by Uri.encode and the posto appended as stored; every loader below uses the same
	 * form with its own t value.
	 */
	private void getCategory() {
		InfoMessageQueue.offer("\n" + "Διάβασμα κατηγοριών");
		currentTableHandled="Κατηγορίες";
		Category cat;
		progressed=0;

		file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get" + "&t=CATEGORY" + "&o="
				+ Prefs.getPosto(this);
		items = getItems(file);

		// The delete runs inside the transaction, so if a later parse throws, the endTransaction
		// in the loader thread's catch rolls it back together with the inserts.
		db.beginTransaction();
		db.delete(Category.TABLE_NAME, null, null);
		// One Category is reused for all rows; clearValues resets it for each row, so a row
		// without ORDERLINE gets the value clearValues leaves rather than the previous row's.
		cat = new Category();
		for (int i = 0; i < items.getLength(); i++) {
			Element category = (Element) items.item(i);
			cat.clearValues();
			// CATEGORY, NAME and CCCHRPOSTOPRICELISTGROUP are required: a missing or non-numeric
			// id makes parseInt throw, which aborts the whole run and rolls this table back.
			cat._id = Integer.parseInt(category.getAttribute("CATEGORY"));
			cat.name = category.getAttribute("NAME");
			cat.priceListGroup = Integer.parseInt(category
					.getAttribute("CCCHRPOSTOPRICELISTGROUP"));
			if (category.hasAttribute("ORDERLINE"))
				cat.orderline = Integer.parseInt(category.getAttribute("ORDERLINE"));

			values.clear();
			values.put("CATEGORY", cat._id);
			values.put("NAME", cat.name);
			values.put("PRICELISTGROUP", cat.priceListGroup);
			values.put("ORDERLINE", cat.orderline);

			// SQLiteDatabase.insert returns -1 for a row the table rejects; such a row is skipped,
			// and only accepted rows are counted, so 10 ROW elements with one rejected show (9).
			long row = db.insert(Category.TABLE_NAME, null, values);
			if (row > 0) {
				progressed++;
			}

		}
		InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
		db.setTransactionSuccessful();
		db.endTransaction();

	}

	/**
	 * Same flow as getCategory for CATSUPER, except every ROW element is counted, even one whose
	 * insert was rejected.
	 */
	private void getCatSuper() {
		InfoMessageQueue.offer("\n" + "Διάβασμα υπέρ κατηγοριών");
		currentTableHandled="Υπερ Κατηγορίες";
		progressed=0;
		CatSuper catsuper;

		file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get" + "&t=CATSUPER" + "&o="
				+ Prefs.getPosto(this);
		items = getItems(file);

		db.beginTransaction();
		db.delete(CatSuper.TABLE_NAME, null, null);
		catsuper= new CatSuper();
		for (int i = 0; i < items.getLength(); i++) {
			Element element = (Element) items.item(i);
			catsuper.clearValues();
			catsuper._id = Integer.parseInt(element.getAttribute("CATSUPER"));
			catsuper.name = element.getAttribute("NAME");
			catsuper.priceListGroup = Integer.parseInt(element
					.getAttribute("CCCHRPOSTOPRICELISTGROUP"));
			if (element.hasAttribute("ORDERLINE"))
				catsuper.orderline = Integer.parseInt(element.getAttribute("ORDERLINE"));

			values.clear();
			values.put("CATSUPER", catsuper._id);
			values.put("NAME", catsuper.name);
			values.put("PRICELISTGROUP", catsuper.priceListGroup);
			values.put("ORDERLINE", catsuper.orderline);

			db.insert(CatSuper.TABLE_NAME, null, values);
			progressed++;
		}
		InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
		db.setTransactionSuccessful();
		db.endTransaction();

	}

	/**
	 * A dim-screen wake lock with no timeout stops the device sleeping while the activity is open;
	 * any failure is only logged, which leaves wl null.
	 */
	private void screenStayOn() {
		try {
			pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "HR:");
			wl.acquire();
		} catch (Exception e) {
			Log.d(e.getMessage(), e.toString());
		}
	}

	/**
	 * Returns at once if an updater already exists. Otherwise the thread sleeps 500 ms, posts one
	 * empty message, and repeats until isOkToStopScreenUpdater is true, so the screen refreshes
	 * about twice a second.
	 */
	private void createScreenUpdater() {
		if (screenUpdater != null)
			return;

		screenUpdater = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						if (!isOkToStopScreenUpdater) {
							Thread.sleep(500);
							progressHandler.sendMessage(progressHandler
									.obtainMessage());
						}
						else
							break;
					}
					// finalize() here is the Runnable's own Object.finalize, which declares
					// Throwable; that is why the catch below takes Throwable.
					finalize();
				} catch (InterruptedException e) {
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}

		});
		screenUpdater.start();
	}

	/**
	 * Loads POSTO. A new Posto is built per row, and a flag is true only when its attribute is
	 * exactly "1", so "0", "true" or an absent attribute give false. The row whose id equals this
	 * device's posto from Prefs also copies its settings into Prefs, including those kept only in
	 * Prefs and never in the table.
	 */
	private void getPosto() {
		InfoMessageQueue.offer("\n" + "Πόστα εξυπηρέτησης");
		currentTableHandled="Πόστα εξυπηρέτησης";
		progressed=0;

		file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get" + "&t=POSTO" + "&o="
				+ Prefs.getPosto(this);
		items = getItems(file);

		db.beginTransaction();
		db.delete(Posto.TABLE_NAME, null, null);
		for (int i = 0; i < items.getLength(); i++) {

			Element posto = (Element) items.item(i);
			Posto p = new Posto();
			p.clearValues();
			p._id=Integer.parseInt(posto.getAttribute("POSTO"));
			p.name = posto.getAttribute("NAME");
			p.PMEALSALACARTE = posto.getAttribute("PMEALSALACARTE").equals(
					"1") ? true : false;
			p.ISDELIVERY = posto.getAttribute("ISDELIVERY").equals(
					"1") ? true : false;
			p.FILLWAITER = posto.getAttribute("FILLWAITER").equals(
					"1") ? true : false;
			if (posto.hasAttribute("ISHOTEL"))
				p.ISHOTEL = posto.getAttribute("ISHOTEL").equals(
						"1") ? true : false;
			if (posto.hasAttribute("TABLEDELIVERY"))
				p.TABLEDELIVERY = Integer.parseInt(posto.getAttribute("TABLEDELIVERY"));
			if (posto.hasAttribute("TABLETAKEAWAY"))
				p.TABLETAKEAWAY = Integer.parseInt(posto.getAttribute("TABLETAKEAWAY"));
			if (posto.hasAttribute("PAXMTRL"))
				p.PAXMTRL = Integer.parseInt(posto.getAttribute("PAXMTRL"));
			if (posto.hasAttribute("PAXMTRLAUTOUPDATE"))
				p.PAXMTRLAUTOUPDATE = posto.getAttribute("PAXMTRLAUTOUPDATE").equals(
						"1") ? true : false;
			if (posto.hasAttribute("LOCKWAITER"))
				p.LOCKWAITER = posto.getAttribute("LOCKWAITER").equals(
						"1") ? true : false;
			if (posto.hasAttribute("BFALACARTE")) //breakfast a la carte
				p.BFALACARTE = posto.getAttribute("BFALACARTE").equals(
						"1") ? true : false;
			if (posto.hasAttribute("LUALACARTE")) //lunch a la carte
				p.LUALACARTE = posto.getAttribute("LUALACARTE").equals(
						"1") ? true : false;
			if (posto.hasAttribute("DIALACARTE")) //dinner a la carte
				p.DIALACARTE = posto.getAttribute("DIALACARTE").equals(
						"1") ? true : false;
			// The PASO show, name and once settings and the test-mode flag are locals reset for
			// every row; they go only to Prefs, so a matching row without them turns them off or
			// empties the names.
			boolean paso1Show=false;
			if (posto.hasAttribute("PASO1SHOW")) //paso1Show
				paso1Show = posto.getAttribute("PASO1SHOW").equals(
						"1") ? true : false;
			boolean paso2Show=false;
			if (posto.hasAttribute("PASO2SHOW")) //paso2Show
				paso2Show = posto.getAttribute("PASO2SHOW").equals(
						"1") ? true : false;
			boolean paso3Show=false;
			if (posto.hasAttribute("PASO3SHOW")) //paso3Show
				paso3Show = posto.getAttribute("PASO3SHOW").equals(
						"1") ? true : false;
			String paso1Name="";
			if (posto.hasAttribute("PASO1NAME")) //paso1Name
				paso1Name = posto.getAttribute("PASO1NAME");
			String paso2Name="";
			if (posto.hasAttribute("PASO2NAME")) //paso2Name
				paso2Name = posto.getAttribute("PASO2NAME");
			String paso3Name="";
			if (posto.hasAttribute("PASO3NAME")) //paso3Name
				paso3Name = posto.getAttribute("PASO3NAME");
			boolean paso1Once=false;
			if (posto.hasAttribute("PASO1ONCE")) //paso1Once
				paso1Once = posto.getAttribute("PASO1ONCE").equals(
						"1") ? true : false;
			boolean paso2Once=false;
			if (posto.hasAttribute("PASO2ONCE")) //paso2Once
				paso2Once = posto.getAttribute("PASO2ONCE").equals(
						"1") ? true : false;
			boolean paso3Once=false;
			if (posto.hasAttribute("PASO3ONCE")) //paso3Once
				paso3Once = posto.getAttribute("PASO3ONCE").equals(
						"1") ? true : false;
			boolean enableTestMode=false;
			if (posto.hasAttribute("ENABLETESTMODE"))
				enableTestMode = posto.getAttribute("ENABLETESTMODE").equals(
						"1") ? true : false;
			if (posto.hasAttribute("HOTELDENYRC"))
				p.HOTELDENYRC = Integer.parseInt(posto.getAttribute("HOTELDENYRC"));


			values.clear();
			values.put("_id", p._id);
			values.put("NAME", p.name);
			values.put("PMEALSALACARTE", p.PMEALSALACARTE);
			values.put("ISDELIVERY", p.ISDELIVERY);
			values.put("FILLWAITER", p.FILLWAITER);
			values.put("ISHOTEL", p.ISHOTEL);
			values.put("TABLEDELIVERY", p.TABLEDELIVERY);
			values.put("TABLETAKEAWAY", p.TABLETAKEAWAY);
			values.put("PAXMTRL", p.PAXMTRL);
			values.put("PAXMTRLAUTOUPDATE", p.PAXMTRLAUTOUPDATE);
			values.put("LOCKWAITER", p.LOCKWAITER);
			values.put("HOTELDENYRC", p.HOTELDENYRC);

			db.insert(Posto.TABLE_NAME, null, values);
			// The device's posto is parsed from Prefs again for each row. If no row matches, every
			// Prefs value here keeps its earlier setting, including the hotel flag that gates the
			// last three tables.
			if (p._id==Integer.parseInt(Prefs.getPosto(getApplicationContext()))) {
				Prefs.setHotel(this, p.ISHOTEL);
				Prefs.setDelivery(this, p.ISDELIVERY);
				Prefs.setFillWaiter(this, p.FILLWAITER);
				Prefs.setPostoName(this, p.name);
				Prefs.setLockWaiter(this, p.LOCKWAITER);
				Prefs.setPensionMealsAlaCarte(p.PMEALSALACARTE);
				Prefs.setBreakfastAlaCarte(p.BFALACARTE);
				Prefs.setLunchAlaCarte(p.LUALACARTE);
				Prefs.setDinnerAlaCarte(p.DIALACARTE);
				Prefs.setPassoShow(1, paso1Show);
				Prefs.setPassoShow(2, paso2Show);
				Prefs.setPassoShow(3, paso3Show);
				Prefs.setPassoName(1, paso1Name);
				Prefs.setPassoName(2, paso2Name);
				Prefs.setPassoName(3, paso3Name);
				Prefs.setPassoOnce(1, paso1Once);
				Prefs.setPassoOnce(2, paso2Once);
				Prefs.setPassoOnce(3, paso3Once);
				Prefs.setHOTELDENYRC(this, p.HOTELDENYRC);
				Prefs.setEnableTestMode(enableTestMode);
			}
			progressed++;
		}

		InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
		db.setTransactionSuccessful();
		db.endTransaction();

	}

	/**
	 * Loads TRAPEZI; TRAPEZI, CODE and NAME become _id, CODE and NAME, and every ROW element is
	 * counted.
	 */
	private void getTrapezi() {
		InfoMessageQueue.offer("\n" + "Τραπέζια");
		currentTableHandled="Τραπέζια";
		progressed=0;

		file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get" + "&t=TRAPEZI"
				+ "&o=" + Prefs.getPosto(this);
		items = getItems(file);

		db.beginTransaction();
		db.delete(Trapezi.TABLE_NAME, null, null);
		for (int i = 0; i < items.getLength(); i++) {
			Element element = (Element) items.item(i);
			Trapezi t = new Trapezi();
			t.clearValues();
			t._id=Integer.parseInt(element.getAttribute("TRAPEZI"));
			t.code = element.getAttribute("CODE");
			t.name = element.getAttribute("NAME");

			values.clear();
			values.put("_id", t._id);
			values.put("CODE", t.code);
			values.put("NAME", t.name);

			db.insert(Trapezi.TABLE_NAME, null, values);
			progressed++;
		}

		InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Loads POSTOTRAPEZI, which holds only POSTO and TRAPEZI id pairs; both are required integers.
	 */
	private void getPostoTrapezi() {
		InfoMessageQueue.offer("\n" + "Πόστα τραπεζιών");
		currentTableHandled="Πόστα τραπεζιών";
		progressed=0;

		file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get" + "&t=POSTOTRAPEZI"
				+ "&o=" + Prefs.getPosto(this);
		items = getItems(file);

		db.beginTransaction();
		db.delete(PostoTrapezi.TABLE_NAME, null, null);
		for (int i = 0; i < items.getLength(); i++) {
			Element element = (Element) items.item(i);
			PostoTrapezi t = new PostoTrapezi();
			t.clearValues();
			t.posto = Integer.parseInt(element.getAttribute("POSTO"));
			t.trapezi = Integer.parseInt(element.getAttribute("TRAPEZI"));

			values.clear();
			values.put("POSTO", t.posto);
			values.put("TRAPEZI", t.trapezi);

			db.insert(PostoTrapezi.TABLE_NAME, null, values);
			progressed++;
		}

		InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Loads SEIRAPROETOIMASIAS as _id and NAME pairs; every ROW element is counted.
	 */
	private void getSeiraProetoimasias() {
		InfoMessageQueue.offer("\n" + "Σειρά προετοιμασίας");
		currentTableHandled="Σειρά προετοιμασίας";
		progressed=0;

		file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get"
				+ "&t=SEIRAPROETOIMASIAS" + "&o=" + Prefs.getPosto(this);
		items = getItems(file);

		db.beginTransaction();
		db.delete(SeiraProetoimasias.TABLE_NAME, null, null);
		for (int i = 0; i < items.getLength(); i++) {
			Element element = (Element) items.item(i);
			SeiraProetoimasias s = new SeiraProetoimasias();
			s.clearValues();
			s._id=Integer.parseInt(element.getAttribute("SEIRAPROETOIMASIAS"));
			s.name = element.getAttribute("NAME");

			values.clear();
			values.put("_id", s._id);
			values.put("NAME", s.name);

			db.insert(SeiraProetoimasias.TABLE_NAME, null, values);
			progressed++;
		}

		InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Loads PRICELISTGROUP. Optional attributes overwrite what clearValues left; ISMAINPL counts
	 * as main when above 0, while ISHAPPYHOUR and ISTIMEBASED need exactly 1. Happy-hour times are
	 * parsed with Globals.dateFormat and stored with Globals.sqltimeFormat; a time that fails to
	 * parse is ignored and the entry keeps its cleared value.
	 */
	private void getPriceListGroup() {
		InfoMessageQueue.offer("\n" + "Ομάδες Τιμοκαταλόγων");
		currentTableHandled="Ομάδες Τιμοκαταλόγων";
		PriceListGroup entry;
		progressed=0;

		file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get" + "&t=PRICELISTGROUP"
				+ "&o=" + Prefs.getPosto(this);
		items = getItems(file);

		db.beginTransaction();
		db.delete(PriceListGroup.TABLE_NAME, null, null);
		for (int i = 0; i < items.getLength(); i++) {
			Element element = (Element) items.item(i);
			entry = new PriceListGroup();
			entry.clearValues();
			entry._id=Integer.parseInt(element.getAttribute("PRICELISTGROUP"));
			entry.name = element.getAttribute("NAME");
			if (element.hasAttribute("ISMAINPL"))
				entry.isMain=Integer.parseInt(element.getAttribute("ISMAINPL"))>0; //primary
			if (element.hasAttribute("MEALTYPE"))
				entry.mealType=Integer.parseInt(element.getAttribute("MEALTYPE"));
			if (element.hasAttribute("ORDERTYPE"))
				entry.orderType=Integer.parseInt(element.getAttribute("ORDERTYPE"));
			if (element.hasAttribute("PRICECUTPRC"))
				entry.priceCutPrc=Double.parseDouble(element.getAttribute("PRICECUTPRC"));
			if (element.hasAttribute("DISCPRC"))
				entry.discPrc=Double.parseDouble(element.getAttribute("DISCPRC")); //discount percent
			if (element.hasAttribute("ISHAPPYHOUR"))
				entry.isHappyHour=Integer.parseInt(element.getAttribute("ISHAPPYHOUR"))==1;
			if (element.hasAttribute("HAPPYHOURSTART")) { 
				try {
					entry.happyHourStart= Globals.dateFormat.parse(element.getAttribute("HAPPYHOURSTART"));
				} catch (ParseException e) {
				}
			}
			if (element.hasAttribute("HAPPYHOUREND")) { 
				try {
					entry.happyHourEnd= Globals.dateFormat.parse(element.getAttribute("HAPPYHOUREND"));
				} catch (ParseException e) {
				}
			}
			if (element.hasAttribute("ISTIMEBASED"))
				entry.isTimeBased=Integer.parseInt(element.getAttribute("ISTIMEBASED"))==1;
			if (element.hasAttribute("PRICECUTOPT"))
				entry.priceCutOpt=Integer.parseInt(element.getAttribute("PRICECUTOPT"));
			if (element.hasAttribute("DISCPRCOPT"))
				entry.discPrcOpt=Integer.parseInt(element.getAttribute("DISCPRCOPT"));
			if (element.hasAttribute("CCCHRPMTYPE"))
				entry.pmType=Integer.parseInt(element.getAttribute("CCCHRPMTYPE"));

			values.clear();
			values.put("_id", entry._id);
			values.put("NAME", entry.name);
			values.put("ISMAIN", (entry.isMain ? 1:0)); //primary
			values.put("MEALTYPE", entry.mealType);
			values.put("ORDERTYPE", entry.orderType);
			values.put("PRICECUTPRC", entry.priceCutPrc);
			values.put("DISCPRC", entry.discPrc);
			values.put("ISHAPPYHOUR", (entry.isHappyHour ? 1:0)); 
			values.put("HAPPYHOURSTART", Globals.sqltimeFormat.format(entry.happyHourStart)); 
			values.put("HAPPYHOUREND", Globals.sqltimeFormat.format(entry.happyHourEnd)); 
			values.put("ISTIMEBASED", (entry.isTimeBased ? 1:0));
			values.put("PMTYPE", entry.pmType); 

			db.insert(PriceListGroup.TABLE_NAME, null, values);
			progressed++;
			// The selection is overwritten by each main row, so when several rows are main the
			// last one in the XML wins; with none, the application's earlier selection stays.
			if (entry.isMain) {
				//Primary priceList, is what the user shall work with, as the default
				//priceList.
				((HotelRest)getApplication()).priceListSelected=entry;
			}
		}

		InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Loads PRICELISTLINES and applies group-level price cuts and discounts to each line before
	 * storing it. Decimal values may use a comma, which is replaced by a dot before
	 * Double.parseDouble, so "12,50" becomes 12.5.
	 */
	private void getPriceListLines() {
		InfoMessageQueue.offer("\n" + "Τιμές");
		currentTableHandled="Τιμές";
		PriceListLine entry;
		Double priceCutPrc=0.0, discPlgPrc=0.0;
		progressed=0;

		file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get" + "&t=PRICELISTLINES"
				+ "&o=" + Prefs.getPosto(this);
		items = getItems(file);

		db.beginTransaction();
		db.delete(PriceListLine.TABLE_NAME, null, null);
		 priceCutPrc=0.0;
		 discPlgPrc=0.0; 
		for (int i = 0; i < items.getLength(); i++) {
			// Both group percentages are reset for every row, so a value read from one line never
			// carries over to a line without the attribute.
			priceCutPrc=0.0;
			discPlgPrc=0.0; 
			Element element = (Element) items.item(i);
			entry = new PriceListLine();
			entry.clearValues();
			entry.pricelistGroup=Integer.parseInt(element.getAttribute("PRICELISTGROUP"));
			entry.pricelist=Integer.parseInt(element.getAttribute("PRICELIST"));
			entry.pricelistline=Integer.parseInt(element.getAttribute("PRICELISTLINE"));
			entry.mtrl=Integer.parseInt(element.getAttribute("MTRL"));
			entry.code = element.getAttribute("CODE");
			entry.name = element.getAttribute("NAME");
			if (element.hasAttribute("PRICE"))
				entry.price=Double.parseDouble(element.getAttribute("PRICE").replace(",", "."));
			if (element.hasAttribute("DISCPRC"))
				entry.discprc=Double.parseDouble(element.getAttribute("DISCPRC").replace(",", "."));
			entry.vat=Integer.parseInt(element.getAttribute("VAT"));
			if (element.hasAttribute("CCCHRPOSTOPROETOIMASIAS"))
				entry.postoproetoimasias=Integer.parseInt(element.getAttribute("CCCHRPOSTOPROETOIMASIAS"));
			if (element.hasAttribute("CCCHRSEIRAPROETOIMASIAS"))
				entry.seiraproetoimasias=Integer.parseInt(element.getAttribute("CCCHRSEIRAPROETOIMASIAS"));
			if (element.hasAttribute("CCCHRCATEGORY"))
				entry.category=Integer.parseInt(element.getAttribute("CCCHRCATEGORY"));
			if (element.hasAttribute("CCCHRCATSUPER"))
				entry.catSuper=Integer.parseInt(element.getAttribute("CCCHRCATSUPER"));
			if (element.hasAttribute("PRICECUTPRC"))
				priceCutPrc=Double.parseDouble(element.getAttribute("PRICECUTPRC").replace(",", "."));
			if (element.hasAttribute("PLGDISCPRC"))
				discPlgPrc=Double.parseDouble(element.getAttribute("PLGDISCPRC").replace(",", "."));
			
			int priceCutOpt=0;
			if (element.hasAttribute("CCCHRPRICECUTOPT")) 
				priceCutOpt=Integer.parseInt(element.getAttribute("CCCHRPRICECUTOPT"));
			//0=override, 1=cumulative
			int discPrcOpt=0;
			if (element.hasAttribute("CCCHRDISCPRCOPT")) 
				discPrcOpt=Integer.parseInt(element.getAttribute("CCCHRDISCPRCOPT"));
			if (element.hasAttribute("MEALTYPEOVERRIDE"))
				entry.mealtypeoverride=Integer.parseInt(element.getAttribute("MEALTYPEOVERRIDE"));
			// Values above -1 mark a meal-type override; if the attribute is absent, the value set
			// by clearValues decides.
			if (entry.mealtypeoverride>-1) {
				entry.hasmealtypeoverride=true;
			}
			if  (!entry.hasmealtypeoverride) {
				//we do not investigate price cuts, if this
				//pricelistline has a mealtypeoverride.
				
				
				//we proceed to any discount percent at line level.
				if (priceCutPrc>0) {
					// With price 10, line discount 10 and cut 20: the ignore-discount option gives
					// 10 * 0.8 = 8.00, while the include-discount option first takes 10 * 0.9 = 9
					// and then 9 * 0.8 = 7.20, rounded to Globals.DIGITS_PRICE digits.
					double pc=0.0;
					if (priceCutOpt==PriceListGroup.PRICECUTOPT_IGNOREDISCOUNT)  //envelope
						pc=(entry.price*(1-priceCutPrc/100));
					else if (priceCutOpt==PriceListGroup.PRICECUTOPT_INCLUDEDISCOUNT)  {//cumulative
						double pcd=(entry.price*(1-entry.discprc/100));
						pcd=pcd*(1-priceCutPrc/100);
						pc=pcd;
					}
					entry.price=Globals.roundDouble(pc, Globals.DIGITS_PRICE);
				}
				// With a line discount of 5 and a group discount of 10, the ignore-discount option
				// stores 10 and the include-discount option stores 5 + 10 = 15, a plain sum and
				// not compounded.
				if (discPlgPrc>0) {
					if (discPrcOpt==PriceListGroup.DISCPRCOPT_IGNOREDISCOUNT)  //override
						entry.discprc=discPlgPrc;
					else if (discPrcOpt==PriceListGroup.DISCPRCOPT_INCLUDEDISCOUNT)  //cumulative
						entry.discprc=entry.discprc+discPlgPrc;
				} 
			}
			if (element.hasAttribute("LNUM"))
				entry.lnum=Integer.parseInt(element.getAttribute("LNUM"));
			
			values.clear();
			values.put("PRICELISTGROUP", entry.pricelistGroup);
			values.put("PRICELIST", entry.pricelist);
			values.put("PRICELISTLINE", entry.pricelistline);
			values.put("MTRL", entry.mtrl);
			values.put("CODE", entry.code);
			values.put("NAME", entry.name);
			values.put("PRICE", entry.price);
			values.put("DISCPRC", entry.discprc);
			values.put("VAT", entry.vat);
			values.put("CATEGORY", entry.category);
			values.put("CATSUPER", entry.catSuper);
			values.put("POSTOPROETOIMASIAS", entry.postoproetoimasias);
			values.put("SEIRAPROETOIMASIAS", entry.seiraproetoimasias);
			values.put("LNUM", entry.lnum);
			values.put("MEALTYPEOVERRIDE", entry.mealtypeoverride);
			

			// As in getCategory, a rejected insert returns -1 and is not counted.
			long row = db.insert(PriceListLine.TABLE_NAME, null, values);
			if (row > 0) {
				progressed++;
			}
		}

		InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
		db.setTransactionSuccessful();
		db.endTransaction();
	}



	/**
	 * Loads WAITER. One Waiter is reused and reset with clearValues per row. ISADMIN is read with
	 * Boolean.parseBoolean, so only "true" in any letter case counts, unlike the "1" convention
	 * used elsewhere; a role equal to WAITER_ROLE_ADMIN also forces isAdmin to true.
	 */
	private void getWaiter() {
		InfoMessageQueue.offer("\n" + "Σερβιτόροι");
		currentTableHandled="Σερβιτόροι";
		progressed=0;

		file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get"
				+ "&t=WAITER" + "&o=" + Prefs.getPosto(this);
		items = getItems(file);

		db.beginTransaction();
		db.delete(Waiter.TABLE_NAME, null, null);
		Waiter w = new Waiter();
		for (int i = 0; i < items.getLength(); i++) {
			Element element = (Element) items.item(i);
			w.clearValues();
			w._id=Integer.parseInt(element.getAttribute("WAITER"));
			w.name = element.getAttribute("NAME");
			w.language=element.getAttribute("LANGUAGE");
			w.isAdmin=Boolean.parseBoolean(element.getAttribute("ISADMIN"));
			if (element.hasAttribute("SOPASSWORD"))
				w.password=element.getAttribute("SOPASSWORD");
			if (element.hasAttribute("CCCHRROLES"))
				w.role=Integer.parseInt(element.getAttribute("CCCHRROLES"));
			if (element.hasAttribute("POSTOSUB"))
				w.postoSubID=Integer.parseInt(element.getAttribute("POSTOSUB"));
			if (element.hasAttribute("POSTOSUBS"))
				w.postaSubString=element.getAttribute("POSTOSUBS");
			if (element.hasAttribute("PRSN"))
				w.prsn=Integer.parseInt(element.getAttribute("PRSN"));
			
			if (w.role==Waiter.WAITER_ROLE_ADMIN)
				w.isAdmin=true;

			values.clear();
			values.put("_id", w._id);
			values.put("NAME", w.name);
			values.put("LANGUAGE", w.language);
			values.put("ISADMIN", w.isAdmin);
			values.put("PASSWORD", w.password);
			values.put("ROLE", w.role);
			values.put("POSTOSUBID", w.postoSubID);
			values.put("POSTASUB", w.postaSubString);
			values.put("PRSN", w.prsn);

			long row = db.insert(Waiter.TABLE_NAME, null, values);
			if (row > 0) {
				progressed++;
			}
		}

		InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Loads CREDITCARDS as _id and NAME pairs; every ROW element is counted.
	 */
	private void getCreditCards() {
		InfoMessageQueue.offer("\n" + "Πιστωτικές Κάρτες");
		currentTableHandled="Πιστωτικές Κάρτες";
		progressed=0;

		file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get"
				+ "&t=CREDITCARDS" + "&o=" + Prefs.getPosto(this);
		items = getItems(file);

		db.beginTransaction();
		db.delete(CreditCards.TABLE_NAME, null, null);
		for (int i = 0; i < items.getLength(); i++) {
			Element element = (Element) items.item(i);

			CreditCards c = new CreditCards();
			c.clearValues();
			c._id=Integer.parseInt(element.getAttribute("CREDITCARDS"));
			c.name = element.getAttribute("NAME");

			values.clear();
			values.put("_id", c._id);
			values.put("NAME", c.name);

			db.insert(CreditCards.TABLE_NAME, null, values);
			progressed++;
		}

		InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Loads STUFF. The optional meal-type, discount and password fields use the same Stuff
	 * constant for the XML attribute and the column, so attribute and column share one name.
	 */
	private void getStuff() {
		InfoMessageQueue.offer("\n" + "Δικαιούχοι-Προσωπικό");
		currentTableHandled="Δικαιούχοι-Προσωπικό";
		progressed=0;

		file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get"
				+ "&t=STUFF" + "&o=" + Prefs.getPosto(this);
		items = getItems(file);

		db.beginTransaction();
		db.delete(Stuff.TABLE_NAME, null, null);
		for (int i = 0; i < items.getLength(); i++) {
			Element element = (Element) items.item(i);

			Stuff stuff = new Stuff();
			stuff.clearValues();
			stuff._id = Integer.parseInt(element.getAttribute("CCCHRSTUFF"));
			stuff.trdr = Integer.parseInt(element.getAttribute("TRDR"));
			stuff.name = element.getAttribute("NAME");
            if (element.hasAttribute(Stuff.cMEALTYPESCAN))
                stuff.mealTypesCan=element.getAttribute(Stuff.cMEALTYPESCAN);
            if (element.hasAttribute(Stuff.cDSCPRC))
                stuff.dscprc=Globals.getDouble(element.getAttribute(Stuff.cDSCPRC));
            if (element.hasAttribute(Stuff.cPASSWORD))
                stuff.password=element.getAttribute(Stuff.cPASSWORD);

			values.clear();
			values.put(Stuff.cID, stuff._id);
			values.put(Stuff.cTRDR, stuff.trdr);
			values.put(Stuff.cNAME, stuff.name);
			values.put(Stuff.cMEALTYPESCAN, stuff.mealTypesCan);
			values.put(Stuff.cDSCPRC, stuff.dscprc);
			values.put(Stuff.cPASSWORD, stuff.password);

			db.insert(Stuff.TABLE_NAME, null, values);
			progressed++;
		}

		InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Loads the SXOLIO table, named here by its literal name. Optional numbers go through
	 * Globals.getInteger and Globals.getDouble rather than parseInt, and CATID and ORDERNUM are
	 * stored as CATEGORY and ORDERNUMBER.
	 */
	private void getSxolio() {
		InfoMessageQueue.offer("\n" + "Σχόλια");
		currentTableHandled="Σχόλια";
		progressed=0;

		file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get"
				+ "&t=SXOLIO" + "&o=" + Prefs.getPosto(this);
		items = getItems(file);

		db.beginTransaction();
		db.delete("SXOLIO", null, null);
		for (int i = 0; i < items.getLength(); i++) {
			Element element = (Element) items.item(i);

			Sxolio sxolio = new Sxolio();
			sxolio.clearValues();
			sxolio._id = Integer.parseInt(element.getAttribute("CCCHRSXOLIA"));
			sxolio.name = element.getAttribute("NAME");
			if (element.hasAttribute("ORDERNUM"))
				sxolio.ordernumber = Globals.getInteger(element.getAttribute("ORDERNUM"));
			if (element.hasAttribute("CATID"))
				sxolio.category = Globals.getInteger(element.getAttribute("CATID"));
			if (element.hasAttribute("MTRL"))
				sxolio.mtrl = Globals.getInteger(element.getAttribute("MTRL"));
			if (element.hasAttribute("PRICE"))
				sxolio.price = Globals.getDouble(element.getAttribute("PRICE"));
			if (element.hasAttribute("CCCHRSXOLIOTYPE"))
				sxolio.sxoliotype = Globals.getInteger(element.getAttribute("CCCHRSXOLIOTYPE"));
			if (element.hasAttribute("NAME2"))
				sxolio.name2 = element.getAttribute("NAME2");

			values.clear();
			values.put("_id", sxolio._id);
			values.put("NAME", sxolio.name);
			values.put("ORDERNUMBER", sxolio.ordernumber);
			values.put("CATEGORY", sxolio.category);
			values.put("MTRL", sxolio.mtrl);
			values.put("PRICE", sxolio.price);
			values.put("SXOLIOTYPE", sxolio.sxoliotype);
			values.put("NAME2", sxolio.name2);

			db.insert("SXOLIO", null, values);
			progressed++;
		}

		InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Loads POSTOSUB; each row is built through the PostoSub constructor from the required
	 * POSTOSUB id and NAME, with no clearValues step.
	 */
	private void getPostoSub() {
		InfoMessageQueue.offer("\n" + "Υπο-Πόστα εξυπηρέτησης");
		currentTableHandled="Υπο-Πόστα εξυπηρέτησης";
		progressed=0;

		file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get"
				+ "&t=POSTOSUB" + "&o=" + Prefs.getPosto(this);
		items = getItems(file);

		db.beginTransaction();
		db.delete(PostoSub.TABLE_NAME, null, null);
		for (int i = 0; i < items.getLength(); i++) {
			Element element = (Element) items.item(i);

			PostoSub ps = new PostoSub(Integer.parseInt(element.getAttribute("POSTOSUB")),
					element.getAttribute("NAME"));

			values.clear();
			values.put("_id", ps._id);
			values.put("NAME", ps.name);

			db.insert(PostoSub.TABLE_NAME, null, values);
			progressed++;
		}

		InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Loads AIBOARDS only in hotel mode; otherwise it returns without a fetch and leaves
	 * progressed and the label from the previous table.
	 */
	private void getAIBoards() {
		if (Prefs.isHotel(this)) {
			InfoMessageQueue.offer("\n" + "Διάβασμα διαμονών All inclusive");
			currentTableHandled="Διαμονές All inclusive";
			progressed=0;

			file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
					+ Uri.encode(Prefs.getPassword(this)) + "&a=get"
					+ "&t=AIBOARDS" + "&o=" + Prefs.getPosto(this);
			items = getItems(file);

			db.beginTransaction();
			db.delete(AIBoard.TABLE_NAME, null, null);
			for (int i = 0; i < items.getLength(); i++) {
				Element element = (Element) items.item(i);

				AIBoard entry = new AIBoard();
				entry.clearValues();
				entry._id = Integer.parseInt(element.getAttribute("AIBOARDS"));
				entry.code = element.getAttribute("CODE");

				values.clear();
				values.put("_id", entry._id);
				values.put("CODE", entry.code);

				db.insert(AIBoard.TABLE_NAME, null, values);
				progressed++;
			}

			InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Loads CCCBLOCK as _id and NAME; the loader thread runs it before getFloors.
	 */
	private void getBlocks() {
		InfoMessageQueue.offer("\n" + "Διάβασμα Blocks");
		currentTableHandled="Hotel Blocks";
		progressed=0;

		file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get" + "&t=CCCBLOCK" + "&o="
				+ Prefs.getPosto(this);
		items = getItems(file);

		db.beginTransaction();
		db.delete(CccBlock.TABLE_NAME, null, null);
		for (int i = 0; i < items.getLength(); i++) {
			Element element = (Element) items.item(i);

			CccBlock entry = new CccBlock();
			entry.clearValues();
			entry._id = Integer.parseInt(element.getAttribute("CCCBLOCK"));
			entry.name = element.getAttribute("NAME");

			values.clear();
			values.put("_id", entry._id);
			values.put("NAME", entry.name);

			db.insert(CccBlock.TABLE_NAME, null, values);
			progressed++;
		}

		InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Loads CCCFLOOR. Each floor stores its block id in BLOCK, and CCCBLOCK is required, so a row
	 * without it makes parseInt throw and rolls this table back.
	 */
	private void getFloors() {
		InfoMessageQueue.offer("\n" + "Διάβασμα Floors");
		currentTableHandled="Hotel Floors";
		progressed=0;

		file = "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p="
				+ Uri.encode(Prefs.getPassword(this)) + "&a=get" + "&t=CCCFLOOR" + "&o="
				+ Prefs.getPosto(this);
		items = getItems(file);

		db.beginTransaction();
		db.delete(CccFloor.TABLE_NAME, null, null);
		for (int i = 0; i < items.getLength(); i++) {
			Element element = (Element) items.item(i);

			CccFloor entry = new CccFloor();
			entry.clearValues();
			entry._id = Integer.parseInt(element.getAttribute("CCCFLOOR"));
			entry.name = element.getAttribute("NAME");
			entry.blockID=Integer.parseInt(element.getAttribute("CCCBLOCK"));

			values.clear();
			values.put("_id", entry._id);
			values.put("NAME", entry.name);
			values.put("BLOCK", entry.blockID);

			db.insert(CccFloor.TABLE_NAME, null, values);
			progressed++;
		}

		InfoMessageQueue.offer("(" + Integer.valueOf(progressed).toString() + ")");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

}
