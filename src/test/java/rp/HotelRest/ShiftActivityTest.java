/*
 * Drives the shift screen end to end against the stub server: a download fills the device, the
 * home screen loads the current shift into the HotelRest application object, and the shift and
 * count screens edit it. Each change goes through home's menu to ShiftActivity and back through
 * home's onActivityResult. Home then reloads the shift, and the helpers wait for that by watching
 * for a new currentShift object. The count screen writes into the shared currentShiftLines entries
 * as fields change, and the next OK on the shift screen sends them to the server.
 */
package rp.HotelRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShiftActivityTest {

	/**
	 * The application object that holds the current shift and its lines, read by every assertion.
	 */
	private HotelRest app;
	/**
	 * Kept as a controller so the tests can pause and resume home around the shift screen.
	 */
	private ActivityController<MainActivity> home;
	/**
	 * The intent home started for the shift screen; backHome hands the result back against it.
	 */
	private Intent shiftIntent;

	// The home screen of the posto, once it has read the shift.
	private void openHome(String posto) {
		Fixture.connect(posto);
		Fixture.download();
		startHome();
	}

	private void startHome() {
		app = (HotelRest) RuntimeEnvironment.getApplication();
		Shift before = app.currentShift;
		home = Robolectric.buildActivity(MainActivity.class).setup();
		// Compares references, so any reload counts, even of the same shift; before must be read
		// ahead of setup, or a shift loaded during setup would be missed.
		Fixture.idleUntil(() -> app.currentShift != before);
	}

	// The shift screen, opened from the home menu.
	private ShiftActivity openShift() {
		shadowOf(home.get()).clickMenuItem(R.id.HPMShift);
		// Home starts the shift screen for a result, so the intent is taken from the result queue,
		// not from the plain started-activity queue.
		shiftIntent = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		// Pairs with home.resume() in backHome and in the Back test, so home goes through a pause
		// and resume around each visit.
		home.pause();
		return Robolectric.buildActivity(ShiftActivity.class, shiftIntent).setup().get();
	}

	// Waits for the shift screen to close and hands its result to home, which reads the shift again.
	private void backHome(ShiftActivity shift) {
		Fixture.idleUntil(shift::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(shift).getResultCode());
		Shift before = app.currentShift;
		// Delivers the shift screen's own result intent to home's onActivityResult, as the system
		// would on return.
		shadowOf(home.get()).receiveResult(shiftIntent, Activity.RESULT_OK, shadowOf(shift).getResultIntent());
		home.resume();
		Fixture.idleUntil(() -> app.currentShift != before);
	}

	private static void tick(ShiftActivity shift, int row) {
		// getChildAt counts only the rows laid out on screen, so the row index works only while
		// all rows are visible; slName is the row's checkbox.
		shift.list.getChildAt(row).findViewById(R.id.slName).performClick();
	}

	private static void longClick(ShiftActivity shift, int row) {
		ListView list = shift.list;
		// Calls the listener directly, passing the row index as both position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
	}

	// The count screen of a row, opened with a long press.
	private static ActivityController<ShiftLineCountActivity> count(ShiftActivity shift, int row) {
		longClick(shift, row);
		// The count screen is built from the intent the long press started, so it sees the same
		// extras the app passes.
		return Robolectric.buildActivity(ShiftLineCountActivity.class, shadowOf(shift).getNextStartedActivityForResult().intent).setup();
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	private List<Map<String, String>> serverShift(String posto) {
		// The stub server's SHIFT rows filtered by posto, one map of column to value per row.
		return Fixture.server().rows("t=SHIFT&o=" + posto);
	}

	@Test
	public void aNewShiftGetsItsNumberAndTickedWaitersJoinOrLeaveIt() {
		// In the posto 2 fixture, New Shift makes shift 502; rows 0 and 2 hold waiters 1 and 3.
		openHome("2");
		ShiftActivity shift = openShift();
		shift.findViewById(R.id.saBtNewShift).performClick();
		backHome(shift);
		assertEquals(502, app.currentShift._id);

		shift = openShift();
		tick(shift, 0);
		tick(shift, 2);
		shift.findViewById(R.id.saBtOK).performClick();
		backHome(shift);
		assertEquals(2, app.currentShiftLines.size());
		assertEquals(1, app.currentShiftLines.get(0).waiter._id);
		assertEquals(3, app.currentShiftLines.get(1).waiter._id);
		home.get().findViewById(R.id.btHWaiter).performClick();
		Intent login = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		// The login list offers only the two waiters now in the shift.
		assertEquals(2, Robolectric.buildActivity(WaiterActivity.class, login).setup().get().getListAdapter().getCount());

		shift = openShift();
		// Ticking a waiter already in the shift marks him for removal, so this OK leaves only
		// waiter 3.
		tick(shift, 0);
		shift.findViewById(R.id.saBtOK).performClick();
		backHome(shift);
		assertEquals(1, app.currentShiftLines.size());
		assertEquals(3, app.currentShiftLines.get(0).waiter._id);
	}

	@Test
	public void theCountOfAWaiterInTheShiftReachesTheServerWithTheNextOK() {
		openHome("1");
		ShiftActivity shift = openShift();
		// Row 0 of posto 1 is waiter 1, who is in the shift, so the long press opens the count
		// screen.
		longClick(shift, 0);
		Intent i = shadowOf(shift).getNextStartedActivityForResult().intent;
		ShiftLineCountActivity count = Robolectric.buildActivity(ShiftLineCountActivity.class, i).setup().get();
		assertEquals("Νίκος", ((TextView) count.findViewById(R.id.slcWaiter)).getText().toString());
		((EditText) count.findViewById(R.id.slcCash)).setText("10");
		((EditText) count.findViewById(R.id.slcNumCharges)).setText("2");
		((EditText) count.findViewById(R.id.slcCharges)).setText("5.5");
		((EditText) count.findViewById(R.id.slcNumCards)).setText("1");
		((EditText) count.findViewById(R.id.slcCards)).setText("20");
		// The total adds only the amounts: 10 + 5.5 + 20 = 35.50; the two counts of charges and
		// cards are not added.
		assertEquals("35.50", ((TextView) count.findViewById(R.id.slcTotal)).getText().toString());
		count.findViewById(R.id.slcBtOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(count).getResultCode());
		// The count reaches the server only with this OK on the shift screen, not with the count
		// screen's OK.
		shift.findViewById(R.id.saBtOK).performClick();
		backHome(shift);

		Map<String, String> line = serverShift("1").get(0);
		assertEquals("1", line.get("WAITER"));
		// Amounts arrive with two decimals, so "10" is stored as "10.00".
		assertEquals("10.00", line.get("CCASH"));
		assertEquals("2", line.get("CCHARGESNUM"));
		assertEquals("5.50", line.get("CCHARGESAMNT"));
		assertEquals("1", line.get("CCARDSNUM"));
		assertEquals("20.00", line.get("CCARDSAMNT"));
		assertEquals("35.50", line.get("CTOTAMNT"));
	}

	@Test
	public void aWaiterOutOfTheShiftGetsNoCount() {
		openHome("1");
		ShiftActivity shift = openShift();
		// Row 2 of posto 1 is not in the shift, so a toast is shown and no count screen starts.
		longClick(shift, 2);
		assertEquals(shift.getString(R.string.sa_WaiterNotInShift), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(shift).getNextStartedActivityForResult());
	}

	// OK would still remove a waiter ticked and left with Back, so his box must show it.
	@Test
	public void aWaiterTickedAndLeftWithBackIsShownTickedWhenTheScreenOpensAgain() {
		openHome("1");
		ShiftActivity shift = openShift();
		// Ticking sets toBeRemoved on the shared line at once, and Back does not undo it.
		tick(shift, 1);
		shift.onBackPressed();
		// The shift screen left without backHome, so home is resumed here by hand.
		home.resume();
		shift = openShift();
		assertTrue(app.currentShiftLines.get(1).toBeRemoved);
		assertTrue(((CheckBox) shift.list.getChildAt(1).findViewById(R.id.slName)).isChecked());
	}

	@Test
	public void closingTheShiftClosesItOnTheServerAndClearsItInTheApp() {
		openHome("1");
		ShiftActivity shift = openShift();
		// Close Shift removes posto 1's shift rows on the server and resets the app to shift _id 0
		// with no lines.
		shift.findViewById(R.id.saBtCloseShift).performClick();
		backHome(shift);
		assertTrue(serverShift("1").isEmpty());
		assertEquals(0, app.currentShift._id);
		assertTrue(app.currentShiftLines.isEmpty());
	}

	@Test
	public void aClearedAmountAndACountTypedLastReachTheLine() {
		// No OK is pressed; the assertions read the line the count screen edits in place.
		openHome("1");
		ShiftLineCountActivity count = count(openShift(), 0).get();
		type(count, R.id.slcCash, "10");
		type(count, R.id.slcCards, "20");
		type(count, R.id.slcCash, "");
		type(count, R.id.slcNumCards, "1");
		// With cash cleared the total is 0 + 20 = 20.00, and the card count typed last is still
		// stored.
		assertEquals("20.00", ((TextView) count.findViewById(R.id.slcTotal)).getText().toString());
		assertEquals(0, app.currentShiftLines.get(0).ccash, 0);
		assertEquals(1, app.currentShiftLines.get(0).ccardsnum);
	}

	@Test
	public void theCountScreenKeepsItsLineWhenRecreatedAndBackStillRestoresIt() {
		openHome("1");
		ActivityController<ShiftLineCountActivity> count = count(openShift(), 0);
		type(count.get(), R.id.slcCash, "10");
		// After recreate, the screen still shows the waiter's name and the typed cash, so it keeps
		// its line across the new instance.
		count.recreate();
		assertEquals("Νίκος", ((TextView) count.get().findViewById(R.id.slcWaiter)).getText().toString());
		assertEquals("10.00", ((TextView) count.get().findViewById(R.id.slcTotal)).getText().toString());
		// Back after a change puts the line's cash back to 0.
		count.get().onBackPressed();
		assertEquals(0, app.currentShiftLines.get(0).ccash, 0);
	}

	// Ελένη is in the shift on the server but no longer on the device (disabled or deleted since).
	@Test
	public void aShiftWaiterNoLongerOnTheDeviceGetsNoCountAndTheShiftStillSaves() {
		Fixture.connect("1");
		Fixture.download();
		SQLiteDatabase db = new ConData(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Waiter 2 is removed from the device before home starts, while the server's shift still
		// lists him in row 1.
		db.delete("WAITER", "_id=?", new String[] {"2"});
		// Closed before home starts, so home reads the changed WAITER table.
		db.close();
		startHome();
		ShiftActivity shift = openShift();
		longClick(shift, 1);
		assertEquals(shift.getString(R.string.sa_WaiterNotInShift), ShadowToast.getTextOfLatestToast());
		// The row can still be ticked and marked continued without a count, and OK still saves the
		// shift.
		tick(shift, 1);
		shift.list.getChildAt(1).findViewById(R.id.slContinued).performClick();
		shift.findViewById(R.id.saBtOK).performClick();
		backHome(shift);
		// Row 1 on the server carries the continued flag for that waiter.
		assertEquals("1", serverShift("1").get(1).get("CONTINUEDSHIFT"));

		home.get().findViewById(R.id.btHWaiter).performClick();
		Intent login = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		WaiterActivity waiters = Robolectric.buildActivity(WaiterActivity.class, login).setup().get();
		shadowOf(waiters.getListView()).performItemClick(1);
		// Tapping list item 1 for a waiter missing on the device leaves the login screen open.
		assertFalse(waiters.isFinishing());
	}

	@Test
	public void aServerAddressThatMakesNoAddressIsToldAndTheShiftScreenStaysOpen() {
		openHome("1");
		ShiftActivity shift = openShift();
		// The address is changed after the shift screen opened; the trailing space is the only
		// difference.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerAddress", "127.0.0.1 ").commit();
		shift.findViewById(R.id.saBtOK).performClick();
		// The error arrives later as a toast, so the test idles until it appears rather than
		// asserting at once.
		Fixture.idleUntil(() -> shift.getString(R.string.mp_CannotFindServer).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(shift.isFinishing());
	}
}
