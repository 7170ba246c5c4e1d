/*
 * Robolectric tests that drive OrderActivity and every screen it starts for a result. Each started
 * screen is built from the intent the order screen recorded, used, and then has its result fed
 * back with receiveResult. Before each test the Fixture connects, downloads and opens the local
 * database. Outcomes are checked three ways: the fields of the last newOrder post the Fixture
 * server received, the local ORDERLINE and TORDER rows, and the table sum the server reports. The
 * helpers must follow launch order, because next consumes the pending started intent, so pick,
 * save and room each take the one most recently opened.
 */
package rp.HotelRest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	/**
	 * Set by open in each test: order is the activity the controller built, and list is its item
	 * list, which click, swipe and the long-press calls act on.
	 */
	private ActivityController<OrderActivity> controller;
	private OrderActivity order;
	private ListView list;
	/**
	 * Writable handle on the app's local database, so local can read what the order screen stored.
	 */
	private SQLiteDatabase db;

	@Before
	public void download() {
		// The connection and download must come before the database is opened, so that db sees the
		// downloaded data.
		Fixture.connect("1");
		Fixture.download();
		// a device always has one; it is posted as IMEI with every order
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b");
		// Opened after the download so local reads start from the fixture's state.
		db = new ConData(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/** The extras the launcher passes for a table (table 3 holds order 90001, sum 54.50). */
	private static Intent table(String action, int table, int orders, int ccchrorder, double amount) {
		// TRAPEZI_CODE and TRAPEZI_NAME both carry the table number as text, and the two FHMAS
		// extras are always zero. WAITER 1 and PRSN 1101 are fixed, which is why the first test
		// expects PRSN "1101" in the post.
		return new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("ACTION", action)
				.putExtra("TRAPEZI", table).putExtra("TRAPEZI_CODE", "" + table).putExtra("TRAPEZI_NAME", "" + table)
				.putExtra("TRAPEZI_ORDERS", orders).putExtra("CCCHRORDER", ccchrorder).putExtra("CURRENT_AMOUNT", amount)
				.putExtra("FHMASID", 0).putExtra("FHMASTABLENUMBER", 0).putExtra("WAITER", 1).putExtra("WAITER_NAME", "Νίκος").putExtra("PRSN", 1101);
	}

	private void open(Intent intent) {
		// setup runs create, start and resume, so the order screen has already started whatever it
		// launches first, such as the category screen, before open returns.
		controller = Robolectric.buildActivity(OrderActivity.class, intent).setup();
		order = controller.get();
		list = order.findViewById(R.id.list);
		// Runs work the activity posted during setup, such as list loading, before the test
		// touches the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Removes the launch from the shadow's queue, so each call yields the next screen started for
	 * a result; with nothing queued, reading .intent throws.
	 */
	private static Intent next(Activity from) {
		return shadowOf(from).getNextStartedActivityForResult().intent;
	}

	private static <T extends Activity> T start(Class<T> type, Intent sent) {
		// Stands in for the system launching the target screen with the intent the caller
		// recorded.
		return Robolectric.buildActivity(type, sent).setup().get();
	}

	private static void back(Activity to, Intent sent, Activity done) {
		// Hands done's result code and intent to the screen that launched it, matched to the
		// launch by the intent sent; without this the launching screen never sees the choice.
		shadowOf(to).receiveResult(sent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	private static void click(AdapterView<?> view, String name) {
		// Walks every adapter position and clicks the first whose name matches, so with duplicate
		// names only the first is hit.
		for (int i = 0; i < view.getCount(); i++) {
			Object item = view.getItemAtPosition(i);
			// A Stuff item is matched by its name field; any other item is read as a Cursor row
			// through its NAME column.
			String s = item instanceof Stuff ? ((Stuff) item).name : ((Cursor) item).getString(((Cursor) item).getColumnIndexOrThrow("NAME"));
			if (s.equals(name)) {
				view.performItemClick(null, i, view.getItemIdAtPosition(i));
				return;
			}
		}
		// Reached only when no position matched, so a missing name fails the test instead of
		// silently doing nothing.
		fail(name + " not listed");
	}

	/** Picks a category in the CategoryActivity the order screen has just opened. */
	private void pick(String superCategory, String category) {
		// Takes the category screen the order screen started last, either on opening or after the
		// categories button.
		Intent sent = next(order);
		CategoryActivity categories = start(CategoryActivity.class, sent);
		// A null superCategory leaves the upper grid as it is, so the category must already be in
		// the lower grid.
		if (superCategory != null)
			click(categories.findViewById(R.id.cp2CatSuperGridView), superCategory);
		click(categories.findViewById(R.id.cp2GridView), category);
		back(order, sent, categories);
	}

	/** Opens a new order on table 2 and long-presses the first salad, which adds it and opens it for editing. */
	private Intent editFirstSalad() {
		open(table("NEW_ORDER", 2, 0, 0, 0));
		pick(null, "Σαλάτες");
		// Position 0 is the first item the category shows; the long-press both adds it to the
		// order and starts the line screen whose intent is returned.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
		return next(order);
	}

	private void swipe(float dx, float dy, String name) {
		// Down at (300, 300) and up offset by dx, dy make one gesture; in the swipe test a right
		// swipe of 300 changes the line's group, a down swipe its course, and a left swipe lowers
		// its quantity.
		View.OnTouchListener detector = shadowOf(list).getOnTouchListener();
		detector.onTouch(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
		detector.onTouch(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
		// The click on the named row is what the assertions see the swipe act on.
		click(list, name);
	}

	private void send() {
		// The list is shown first, then OK sends; the wait ends once the order screen finishes.
		order.findViewById(R.id.btOPShowList).performClick();
		order.findViewById(R.id.btOPOK).performClick();
		Fixture.idleUntil(order::isFinishing);
	}

	private String local(String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		StringBuilder s = new StringBuilder();
		// Rows come out joined by "|" and columns by a single space; for example one row with SEND
		// 1 and SUMAMNT 42.5 gives "1 42.5". No rows give "", and a NULL column is appended as
		// "null".
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				s.append(i == 0 ? c.getPosition() == 0 ? "" : "|" : " ").append(c.getString(i));
		c.close();
		return s.toString();
	}

	private static Map<String, String> sent() {
		List<Map<String, String>> posts = Fixture.server().posts("newOrder");
		// The latest newOrder post, as form fields; this throws when nothing was posted.
		return posts.get(posts.size() - 1);
	}

	/** Field f of the sent line of item mtrl. */
	private static String line(String mtrl, String f) {
		Map<String, String> post = sent();
		// Lines are numbered from 1 to TotalLines in keys such as "MTRL.1."; the first line whose
		// MTRL matches wins, and null means no line had it.
		for (int k = 1; k <= Integer.parseInt(post.get("TotalLines")); k++)
			if (post.get("MTRL." + k + ".").equals(mtrl))
				return post.get(f + "." + k + ".");
		return null;
	}

	private static String tableSum(String table) {
		// Scans the server's open-tables rows and returns SUMAMNT as the server formats it, for
		// example "42.50", or null when the table is not listed.
		for (Map<String, String> r : Fixture.server().rows("t=OPENTRAPEZIA&o=1"))
			if (r.get("TRAPEZI").equals(table))
				return r.get("SUMAMNT");
		return null;
	}

	/** Opens the groups screen from the menu; the caller picks and saves. */
	private TableGroupActivity groups() {
		// peek rather than next leaves the launch queued, so save can later take it with
		// next(order) when it returns the result.
		shadowOf(order).clickMenuItem(R.id.opm_TableRoom);
		return start(TableGroupActivity.class, shadowOf(order).peekNextStartedActivityForResult().intent);
	}

	private View row(TableGroupActivity groups, int position) {
		// Waits until the row has been laid out; getChildAt counts only rows that have views.
		Fixture.idleUntil(() -> groups.getListView().getChildCount() > position);
		return groups.getListView().getChildAt(position);
	}

	private void save(TableGroupActivity groups) {
		groups.findViewById(R.id.papbtSave).performClick();
		// The groups result goes back against the launch intent still queued on the order screen.
		back(order, next(order), groups);
	}

	/** Finds the typed room (or the one of the key card the caller passed) and returns it. */
	private static void room(Activity groups, String number) {
		// With a null number nothing is typed, and the screen must find its single room by itself,
		// as after a key-card scan.
		Intent sent = next(groups);
		RoomActivity rooms = start(RoomActivity.class, sent);
		if (number != null) {
			((EditText) rooms.findViewById(R.id.eRPRoom)).setText(number);
			rooms.findViewById(R.id.btRPRoom).performClick();
		}
		// OK is pressed only once exactly one room is listed.
		Fixture.idleUntil(() -> rooms.getListView().getCount() == 1);
		rooms.findViewById(R.id.btRPOK).performClick();
		back(groups, sent, rooms);
	}

	@Test
	public void newOrderIsSentWithPaxSeatsAndSearchAndTheTableSumShowsIt() {
		// Table 1 has no earlier orders, so the category screen opens at once.
		open(table("NEW_ORDER", 1, 0, 0, 0));
		pick(null, "Σαλάτες");
		click(list, "Χωριάτικη σαλάτα");
		// A second click on the same item raises that line's quantity instead of adding a line.
		// That is why four items give TotalLines 4, with item 101 at QTY 2.0.
		click(list, "Χωριάτικη σαλάτα");
		click(list, "Σαλάτα του σεφ");
		order.findViewById(R.id.btOPCategories).performClick();
		pick("Ποτά", "Αναψυκτικά-Μπύρες");
		click(list, "Μπύρα");
		order.findViewById(R.id.opdPaxPlus).performClick();
		order.findViewById(R.id.opdPaxPlus).performClick();
		order.findViewById(R.id.opD10).performClick();
		((EditText) order.findViewById(R.id.opdSearchName)).setText("ουσακ");
		order.findViewById(R.id.opdButtonSearch).performClick();
		assertEquals(1, list.getCount());
		click(list, "Μουσακάς");
		send();

		// PAX 2 comes from the two pax-plus clicks; ISREORDER is 0 because the table had no
		// orders.
		assertEquals("4", sent().get("TotalLines"));
		assertEquals("2", sent().get("PAX"));
		assertEquals("0", sent().get("ISREORDER"));
		assertEquals("1101", sent().get("PRSN"));
		assertEquals("2.0", line("101", "QTY"));
		assertEquals("1", line("302", "POSITION"));
		assertEquals("42.50", tableSum("1"));
		// The local order stores SEND 1 and the sum as a plain number, 42.5, while the server
		// reports "42.50".
		assertEquals("1 42.5", local("SELECT SEND, SUMAMNT FROM TORDER"));
	}

	@Test
	public void reOrderLoadsWhatIsOrderedAndAddsToIt() {
		// Table 3 with one order, 90001, summing 54.50, makes this a re-order.
		open(table("NEW_ORDER", 3, 1, 90001, 54.5));
		// The pax of the existing order, 2, is loaded in the background, so the test waits for the
		// field.
		Fixture.idleUntil(() -> ((EditText) order.findViewById(R.id.opdrEPax)).getText().toString().equals("2"));
		// Unlike a new order, a re-order does not open the category screen by itself.
		assertNull(shadowOf(order).getNextStartedActivityForResult());
		order.findViewById(R.id.btOPOrdered).performClick();
		assertEquals(3, list.getCount());
		click(list, "Μουσακάς");
		assertEquals(2, list.getCount());
		send();

		// Only the new line is sent, and it is flagged as a re-order of 90001. It carries the
		// comment and room 101 from the order being added to. The table sum rises from 54.50 by
		// the 12.00 price of item 201, to 66.50.
		assertEquals("1", sent().get("ISREORDER"));
		assertEquals("90001", sent().get("CCCHRORDER"));
		assertEquals("1", sent().get("TotalLines"));
		assertEquals("Χωρίς αλάτι", line("201", "COMMENTS"));
		assertEquals("101", line("201", "ROOM"));
		assertEquals("66.50", tableSum("3"));
	}

	@Test
	public void lineEditingAppliesQuantityPresetRemarkAndCopiesTheLine() {
		Intent sent = editFirstSalad();
		// The line screen receives the item's name along with the line.
		assertEquals("Χωριάτικη σαλάτα", sent.getStringExtra("MTRLNAME"));
		OrderLineActivity edit = start(OrderLineActivity.class, sent);
		// Add raises quantity 1 to 2; the screen offers one preset, which is then applied.
		edit.findViewById(R.id.olpbtAdd).performClick();
		ListView presets = edit.getListView();
		assertEquals(1, presets.getCount());
		click(presets, "Έξτρα φέτα");
		edit.findViewById(R.id.olbtCopyLine).performClick();
		back(order, sent, edit);

		assertEquals("2 10 2  Έξτρα φέτα", local("SELECT QTY, PRICE, SXOLIA, COMMENTS FROM ORDERLINE WHERE _id=?", "1"));
		assertEquals("101 1 10", local("SELECT MTRL, QTY, PRICE FROM ORDERLINE WHERE _id=?", "2"));
		Intent again = next(order);
		assertEquals(OrderLineActivity.class.getName(), again.getComponent().getClassName());
		// After a copy the order screen opens the line screen again, this time on the copied line,
		// _id 2.
		assertEquals(2, again.getIntExtra("ORDERLINE", 0));
	}

	@Test
	public void swipesMoveALineToTheNextGroupCycleItsCourseAndRemoveIt() {
		open(table("NEW_ORDER", 2, 0, 0, 0));
		pick(null, "Σαλάτες");
		click(list, "Χωριάτικη σαλάτα");
		TableGroupActivity groups = groups();
		// Picking row 0 puts the existing line in group 1.
		groups.getListView().performItemClick(null, 0, 0);
		save(groups);
		groups = groups();
		// Position 1 is a second group, so the lines added next go to group 2.
		groups.getListView().performItemClick(null, 1, 1);
		save(groups);
		click(list, "Σαλάτα του σεφ");
		click(list, "Σαλάτα του σεφ");
		String chef = "SELECT TRAPEZIGROUP, SEIRAPROETOIMASIAS, QTY FROM ORDERLINE WHERE MTRL=102";
		// Columns are group, course and quantity: the two clicks gave one line in group 2, course
		// 1, quantity 2.
		assertEquals("2 1 2", local(chef));

		// With two groups a right swipe moves the line from 2 to 1 and the next one back to 2.
		swipe(300, 0, "Σαλάτα του σεφ");
		assertEquals("1 1 2", local(chef));
		swipe(300, 0, "Σαλάτα του σεφ");
		assertEquals("2 1 2", local(chef));
		swipe(0, 300, "Σαλάτα του σεφ");
		// Down swipes raise the course from 1 to 3, and a third wraps it back to 1.
		swipe(0, 300, "Σαλάτα του σεφ");
		assertEquals("2 3 2", local(chef));
		swipe(0, 300, "Σαλάτα του σεφ");
		assertEquals("2 1 2", local(chef));
		// Left swipes lower the quantity from 2 to 1, and at 1 another one deletes the line, so
		// the query returns "".
		swipe(-300, 0, "Σαλάτα του σεφ");
		assertEquals("2 1 1", local(chef));
		swipe(-300, 0, "Σαλάτα του σεφ");
		assertEquals("", local(chef));
	}

	@Test
	public void partiesGetARoomByNumberOrByKeyCard() {
		open(table("NEW_ORDER", 2, 0, 0, 0));
		pick(null, "Σαλάτες");
		click(list, "Χωριάτικη σαλάτα");
		TableGroupActivity groups = groups();
		// Room button on the first party's row, filled by typing room 101.
		row(groups, 0).findViewById(R.id.pciBtSetRoom).performClick();
		room(groups, "101");
		save(groups);
		// Columns are group, CCCROOM, ROOM and TRDR for the one line after room 101 was chosen.
		assertEquals("1 1 101 7001", local("SELECT TRAPEZIGROUP, CCCROOM, ROOM, TRDR FROM ORDERLINE"));

		byte[] key = {0x04, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6, 0x07, 0x18, 0x29};
		// Delivers a tag discovery to the running order screen as a scan would. The screen answers
		// by starting the groups screen, which the test waits for.
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, key));
		Fixture.idleUntil(() -> shadowOf(order).peekNextStartedActivityForResult() != null);
		groups = start(TableGroupActivity.class, shadowOf(order).peekNextStartedActivityForResult().intent);
		// The card has already picked the room, so no number is typed.
		room(groups, null);
		back(order, next(order), groups);
		click(list, "Σαλάτα του σεφ");
		send();

		// The first line keeps room 101; the new line lands in group 2 with the card's room 301
		// and TRDR 7004.
		assertEquals("101", line("101", "ROOM"));
		assertEquals("2", line("102", "TRAPEZIGROUP"));
		assertEquals("301", line("102", "ROOM"));
		assertEquals("7004", line("102", "TRDR"));
	}

	@Test
	public void aStaffPartyOrdersFromTheStaffPriceList() {
		open(table("NEW_ORDER", 2, 0, 0, 0));
		pick(null, "Κυρίως πιάτα");
		click(list, "Μουσακάς");
		TableGroupActivity groups = groups();
		// Stuff button on the first party's row, which starts the staff list.
		row(groups, 0).findViewById(R.id.pciBtStuff).performClick();
		Intent sent = next(groups);
		StuffActivity staff = start(StuffActivity.class, sent);
		assertEquals(2, staff.getListView().getCount());
		click(staff.getListView(), "Προσωπικό κουζίνας");
		back(groups, sent, staff);
		save(groups);
		// After the party is switched to staff, the same item becomes a new line instead of
		// raising the first.
		click(list, "Μουσακάς");
		send();

		Map<String, String> post = sent();
		// The first line keeps price 12.0 with meal type 0, and the second gets 6.0 with meal type
		// 4; both carry TRDR 8002. The table sum is 12 + 6 = 18.00.
		assertEquals("12.0 0 8002|6.0 4 8002", post.get("PRICE.1.") + " " + post.get("MEALTYPE.1.") + " " + post.get("TRDR.1.")
				+ "|" + post.get("PRICE.2.") + " " + post.get("MEALTYPE.2.") + " " + post.get("TRDR.2."));
		assertEquals("5", post.get("PRICELISTGROUP.2."));
		assertEquals("18.00", tableSum("2"));
	}

	@Test
	public void aLaCartePensionOrderPicksTheMealAndIsSentAsSuch() {
		// The room extras come from the pension screen; an à-la-carte order opens the meal screen
		// first.
		open(table("PENSIONMEAL_ALACARTE", 4, 0, 0, 0).putExtra("ROOM_ID", 1).putExtra("ROOM_TRDR", 7001)
				.putExtra("ROOM_NUMBER", "101"));
		Intent sent = next(order);
		PensionMealActivity meal = start(PensionMealActivity.class, sent);
		ListView dinner = meal.findViewById(R.id.PMListD);
		Fixture.idleUntil(() -> dinner.getAdapter() != null);
		// Position 1 in the dinner list; the meal screen then finishes itself, and the check-in
		// post shows DINNER 1.
		dinner.performItemClick(null, 1, 1);
		Fixture.idleUntil(meal::isFinishing);
		back(order, sent, meal);
		// The order must stay open after the meal is picked, so items can still be added.
		assertFalse(order.isFinishing());
		order.findViewById(R.id.btOPCategories).performClick();
		pick(null, "Σαλάτες");
		click(list, "Χωριάτικη σαλάτα");
		send();

		assertEquals("true", sent().get("ISPENSIONMEALALACARTE"));
		// The line's TRDR comes from the ROOM_TRDR extra, 7001.
		assertEquals("7001", line("101", "TRDR"));
		Map<String, String> checkIn = Fixture.server().posts("pensionMeal").get(0);
		assertEquals("1 1", checkIn.get("DINNER") + " " + checkIn.get("WAITER"));
	}

	@Test
	public void aLineTakenToNoneInItsScreenIsGoneAndOneWithoutACourseOpens() {
		Intent sent = editFirstSalad();
		OrderLineActivity edit = start(OrderLineActivity.class, sent);
		// Minus takes the quantity from 1 to 0, and saving then deletes the line.
		edit.findViewById(R.id.olpbtMinus).performClick();
		edit.findViewById(R.id.olpbtSave).performClick();
		back(order, sent, edit);
		assertEquals("", local("SELECT MTRL FROM ORDERLINE"));

		// a line whose item has no preparation course
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
		// Forcing course 0 into the intent opens the screen as for an item that has no course.
		sent = next(order).putExtra("SEIRAPROETOIMASIAS", 0);
		edit = start(OrderLineActivity.class, sent);
		edit.findViewById(R.id.olpbtAdd).performClick();
		edit.findViewById(R.id.olpbtSave).performClick();
		back(order, sent, edit);
		// Add took the newly added line from 1 to 2, and the save still went through.
		assertEquals("102 2", local("SELECT MTRL, QTY FROM ORDERLINE"));
	}

	@Test
	public void theCategoryAndLineScreensWorkAfterTheWaiterLeavesAndComesBack() {
		open(table("NEW_ORDER", 2, 0, 0, 0));
		Intent sent = next(order);
		ActivityController<CategoryActivity> categories = Robolectric.buildActivity(CategoryActivity.class, sent).setup();
		click(categories.get().findViewById(R.id.cp2CatSuperGridView), "Ποτά");
		// A full pause, stop and restart cycle, as when the waiter leaves the screen and comes
		// back.
		categories.pause().stop().restart().start().resume();
		// a device requeries these on the way back and throws on a closed one; Robolectric only keeps them
		for (Cursor c : shadowOf(categories.get()).getManagedCursors())
			assertFalse(c.isClosed());
		// The grid must still answer clicks after the restart.
		click(categories.get().findViewById(R.id.cp2GridView), "Αναψυκτικά-Μπύρες");
		back(order, sent, categories.get());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
		sent = next(order);
		ActivityController<OrderLineActivity> edit = Robolectric.buildActivity(OrderLineActivity.class, sent).setup();
		edit.pause().stop().restart().start().resume();
		edit.get().findViewById(R.id.olpbtAdd).performClick();
		((Spinner) edit.get().findViewById(R.id.oldspSeiraProetoimasias)).setSelection(1);
		edit.get().findViewById(R.id.olpbtSave).performClick();
		back(order, sent, edit.get());
		assertEquals("2 2", local("SELECT QTY, SEIRAPROETOIMASIAS FROM ORDERLINE"));
	}

	@Test
	public void theLineScreenAndTheQuantityPickerKeepTheirStateWhenTurned() {
		Intent sent = editFirstSalad();
		ActivityController<OrderLineActivity> edit = Robolectric.buildActivity(OrderLineActivity.class, sent).setup();
		// The preset is picked before the recreate, and the assertion shows it survived.
		click(edit.get().getListView(), "Έξτρα φέτα");
		edit.recreate();
		edit.get().findViewById(R.id.olpbtAdd).performClick();
		edit.get().findViewById(R.id.olpbtSave).performClick();
		back(order, sent, edit.get());
		assertEquals("2 10 2  Έξτρα φέτα", local("SELECT QTY, PRICE, SXOLIA, COMMENTS FROM ORDERLINE"));

		ActivityController<SelectQtyActivity> qty = Robolectric.buildActivity(SelectQtyActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectQtyActivity.class).putExtra("QTY", 3.0)
						.putExtra("MTRLNAME", "Μπύρα").putExtra("POSITION", 2)).setup();
		qty.recreate();
		GridView grid = qty.get().findViewById(R.id.SQPGrid);
		assertEquals(3, grid.getCount());
		grid.performItemClick(null, 1, 1);
		// Position 1 returns quantity 2.0, so position i returns i + 1.
		assertEquals(2.0, shadowOf(qty.get()).getResultIntent().getDoubleExtra("QtyOUT", 0), 0);
	}

	@Test
	public void positionTenStaysWhenPositionOneIsAdded() {
		open(table("NEW_ORDER", 1, 0, 0, 0));
		pick(null, "Σαλάτες");
		click(list, "Χωριάτικη σαλάτα");
		order.findViewById(R.id.opdPaxPlus).performClick();
		order.findViewById(R.id.opdPaxPlus).performClick();
		((EditText) order.findViewById(R.id.opdePosition)).setText("10");
		order.findViewById(R.id.opD10).performClick();
		// One line whose POSITION holds both values, "10,1".
		assertEquals("10,1", local("SELECT POSITION FROM ORDERLINE"));
	}

	@Test
	public void askingTheRoomFirstAndChoosingNoGroupKeepsTheOrderOpen() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("AskRoomFirst", true).commit();
		open(table("NEW_ORDER", 2, 0, 0, 0));
		// With AskRoomFirst the groups screen is started first in place of categories.
		Intent sent = next(order);
		TableGroupActivity groups = start(TableGroupActivity.class, sent);
		groups.getListView().performItemClick(null, 0, 0);
		// Choosing no group after picking a row must still leave the order screen open.
		groups.noGroupClicked(null);
		groups.findViewById(R.id.papbtSave).performClick();
		back(order, sent, groups);
		assertFalse(order.isFinishing());
	}

	@Test
	public void withForceFillPaxSendingWithoutPaxOpensTheDrawer() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("forcefillpax", true).commit();
		open(table("NEW_ORDER", 2, 0, 0, 0));
		pick(null, "Σαλάτες");
		click(list, "Χωριάτικη σαλάτα");
		order.findViewById(R.id.btOPShowList).performClick();
		order.findViewById(R.id.btOPOK).performClick();
		DrawerLayout drawer = order.findViewById(R.id.drawer_layout);
		// Lets the drawer's open animation run on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawer.computeScroll(); // Robolectric draws no frames, so the slide is run here
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		// The missing pax is shown by opening the drawer, not by a dialog, and nothing is posted.
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(Fixture.server().posts("newOrder").isEmpty());

		order.findViewById(R.id.opdPaxPlus).performClick();
		// One pax-plus click is enough for the send to go through, with PAX 1.
		send();
		assertEquals("1", sent().get("PAX"));
	}

	@Test
	public void theGroupsScreenKeepsItsGroupsWhenRecreated() {
		open(table("NEW_ORDER", 2, 0, 0, 0));
		pick(null, "Σαλάτες");
		click(list, "Χωριάτικη σαλάτα");
		shadowOf(order).clickMenuItem(R.id.opm_TableRoom);
		TableGroupActivity groups = Robolectric.buildActivity(TableGroupActivity.class,
				shadowOf(order).peekNextStartedActivityForResult().intent).setup().recreate().get();
		assertEquals(1, groups.getListView().getCount());
		groups.getListView().performItemClick(null, 0, 0);
		save(groups);
		assertEquals("1", local("SELECT TRAPEZIGROUP FROM ORDERLINE"));
	}

	@Test
	public void aKnownKeyCardScannedOnTheGroupsScreenPicksItsGroup() {
		open(table("NEW_ORDER", 2, 0, 0, 0));
		pick(null, "Σαλάτες");
		click(list, "Χωριάτικη σαλάτα");
		TableGroupActivity groups = groups();
		groups.getListView().performItemClick(null, 0, 0);
		save(groups);
		groups = groups();
		row(groups, 0).findViewById(R.id.pciBtSetRoom).performClick();
		Intent sent = next(groups);
		RoomActivity rooms = start(RoomActivity.class, sent);
		// Looks up the room by the card string directly, without a scan intent; exactly one room
		// matches.
		rooms.HandleKeyCard("04A1B2C3D4E5F6");
		Fixture.idleUntil(() -> rooms.getListView().getCount() == 1);
		rooms.findViewById(R.id.btRPOK).performClick();
		back(groups, sent, rooms);
		save(groups);

		groups = groups();
		groups.getListView().performItemClick(null, 1, 1);
		// Scanning the same card in the groups screen selects the group already holding that room,
		// group 1.
		groups.HandleKeyCard("04A1B2C3D4E5F6");
		assertEquals("1", ((EditText) groups.findViewById(R.id.papnewGroup)).getText().toString());
		save(groups);
		click(list, "Σαλάτα του σεφ");
		// The new item joins group 1 with that group's room 101.
		assertEquals("1 101", local("SELECT TRAPEZIGROUP, ROOM FROM ORDERLINE WHERE MTRL=102"));
	}
}
