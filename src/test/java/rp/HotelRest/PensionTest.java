/*
 * Robolectric tests of PensionRoomActivity's room list and the screens it leads to. Before each
 * test the Fixture connects to posto 1 and downloads its data, then the test waits until all five
 * rooms are listed. The tests filter the list, lock it to one meal and check guests in, and open
 * PensionMealActivity by long-press to view and cancel meals. They also open the report and
 * recreate screens. The meals recorded are read back from the Fixture server's PENSIONMEALSALL
 * rows and pensionMeal posts.
 */
package rp.HotelRest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PensionTest {
	/**
	 * Built in openRoomList; the room list and its list view are the starting point of every test.
	 */
	private ActivityController<PensionRoomActivity> controller;
	private PensionRoomActivity rooms;
	private ListView list;

	@Before
	public void openRoomList() {
		Fixture.connect("1");
		Fixture.download();
		controller = Robolectric.buildActivity(PensionRoomActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PensionRoomActivity.class).putExtra("WAITER", 1)).setup();
		rooms = controller.get();
		list = rooms.findViewById(R.id.praList);
		// Rooms load in the background, so the test waits until all five are listed.
		Fixture.idleUntil(() -> list.getAdapter() != null && list.getCount() == 5);
	}

	private String shown() {
		// Room numbers of the listed rooms joined by spaces, for example "101 102 201 301 301",
		// where two rooms share 301.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			s.append(((Room) list.getItemAtPosition(i)).roomNumber).append(' ');
		return s.toString().trim();
	}

	private void find(String text) {
		((EditText) rooms.findViewById(R.id.praetRoom)).setText(text);
		rooms.findViewById(R.id.prabtFindRoom).performClick();
	}

	private View row(int position) {
		// Waits until the row has a laid-out view, since getChildAt counts only such rows.
		Fixture.idleUntil(() -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private Map<String, String> served(String trdr) {
		// The server's meal row for the TRDR, or null if it has none.
		for (Map<String, String> r : Fixture.server().rows("t=PENSIONMEALSALL&o=1"))
			if (r.get("TRDR").equals(trdr))
				return r;
		return null;
	}

	@Test
	public void roomListFiltersByBlockFloorNumberNameAndKeyCard() {
		assertEquals("101 102 201 301 301", shown());
		LinearLayout blocks = rooms.findViewById(R.id.praLLBlock), floors = rooms.findViewById(R.id.praLLFloor);
		// Block 1 holds only the two 301 rooms and hides the first floor button.
		blocks.getChildAt(1).performClick();
		assertEquals("301 301", shown());
		assertEquals(View.GONE, floors.getChildAt(0).getVisibility());
		blocks.getChildAt(0).performClick();
		floors.getChildAt(1).performClick();
		assertEquals("201", shown());
		// "10" matches 101 and 102.
		find("10");
		assertEquals("101 102", shown());
		// The keyboard button switches the search to text, so a name can be typed.
		rooms.findViewById(R.id.btKeyboard).performClick();
		find("smith");
		assertEquals("102", shown());

		byte[] key = {0x04, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6, 0x07, 0x18};
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, key));
		// A scanned card narrows the list to its room.
		Fixture.idleUntil(() -> shown().equals("201"));
	}

	@Test
	public void lockedToOneMealAMealButtonChecksInThatManyGuests() {
		View grid = row(0).findViewById(R.id.priMealsGrid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// Locking to dinner hides each row's meal grid and shows one button per guest count.
		shadowOf(rooms).clickMenuItem(R.id.pmlockerDinner);
		assertEquals("Meal : Dinner", rooms.getTitle().toString());
		find("101");
		View line = row(0);
		assertEquals(View.GONE, line.findViewById(R.id.priMealsGrid).getVisibility());
		assertEquals("Dinner", text(line, R.id.priTMeal));
		LinearLayout buttons = line.findViewById(R.id.priLLButtons);
		assertEquals(2, buttons.getChildCount());

		// Button 1 checks in 2 guests; the row then shows 2 eaten and no buttons, and the server
		// records DEATEN 2.
		buttons.getChildAt(1).performClick();
		Fixture.idleUntil(() -> text(row(0), R.id.priTLEaten).equals("2"));
		assertEquals(0, ((LinearLayout) row(0).findViewById(R.id.priLLButtons)).getChildCount());
		assertEquals("2", served("7001").get("DEATEN"));
		Map<String, String> post = Fixture.server().posts("pensionMeal").get(0);
		assertEquals("1", post.get("WAITER"));
		assertEquals("2", post.get("DINNER"));

		// Show-all brings back the meal grid.
		shadowOf(rooms).clickMenuItem(R.id.pmlockerShowAll);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.priMealsGrid).getVisibility());
	}

	@Test
	public void longClickOpensTheMealPageWherePaxZeroCancelsOnlyTodaysMeal() {
		shadowOf(rooms).clickMenuItem(R.id.pmlockerBreakfast);
		// Long-press on the first room starts the meal screen with that room's reservation, 5001.
		list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
		Intent sent = shadowOf(rooms).getNextStartedActivityForResult().intent;
		assertEquals(5001, sent.getIntExtra("ROOM_RSRVFINDOC", 0));
		PensionMealActivity page = Robolectric.buildActivity(PensionMealActivity.class, sent).setup().get();
		ListView br = page.findViewById(R.id.PMListBr), dates = page.findViewById(R.id.PMListDates);
		Fixture.idleUntil(() -> br.getAdapter() != null);
		// Locked to breakfast, the dinner list is hidden.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.PMListD).getVisibility());
		assertEquals(1, br.getCount());
		assertTrue(text(page.findViewById(R.id.PMLELayout), R.id.PMLEmeal).startsWith("Πρωινό 2"));
		page.btHistoryClicked(null);
		assertEquals(2, dates.getCount());
		page.onBackPressed();

		// The date picker lists six dates.
		page.btDateClicked(null);
		assertEquals(6, dates.getCount());
		dates.performItemClick(null, 3, 3);
		assertEquals(3, br.getCount());
		// Clicking the meal at the date at position 3 is refused with a toast.
		br.performItemClick(null, 0, 0);
		assertEquals(page.getString(R.string.rpm_CannotDelete), ShadowToast.getTextOfLatestToast());

		page.btDateClicked(null);
		// At the date at position 2 the meal can be cancelled; confirming finishes the screen with
		// a BREAKFAST result, and the server's BEATEN falls to 0.
		dates.performItemClick(null, 2, 2);
		br.performItemClick(null, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixture.idleUntil(page::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals("BREAKFAST", shadowOf(page).getResultIntent().getStringExtra("PMTYPE"));
		assertEquals("0", served("7001").get("BEATEN"));
	}

	@Test
	public void refreshReloadsOnlyAndTheReportShowsTotalsEatenAndLeft() {
		shadowOf(rooms).clickMenuItem(R.id.pra_Refresh);
		// Refresh only reloads the list and starts no screen.
		assertNull(shadowOf(rooms).getNextStartedActivity());
		Fixture.idleUntil(() -> list.getCount() == 5);

		shadowOf(rooms).clickMenuItem(R.id.pra_ShowReport);
		Intent sent = shadowOf(rooms).getNextStartedActivity();
		PensionReportActivity report = Robolectric.buildActivity(PensionReportActivity.class, sent).setup().get();
		TableLayout table = report.findViewById(R.id.prpaTable);
		Fixture.idleUntil(() -> table.getChildCount() > 6);
		// For breakfast there are 7 in total, 4 in R2 and 3 in R5 (4 + 3 = 7), and 4 of 7 is the
		// 57 % shown in R3.
		assertEquals("7", text(table, R.id.prpaR4Breakfast));
		assertEquals("3", text(table, R.id.prpaR5Breakfast));
		assertEquals("4", text(table, R.id.prpaR2Breakfast));
		assertEquals("57 %", text(table, R.id.prpaR3Breakfast));
		assertEquals("6", text(table, R.id.prpaR4Dinner));
		// Six fixed rows plus one row per server report row.
		assertEquals(6 + Fixture.server().rows("t=PENSIONMEALREPORT&o=1").size(), table.getChildCount());
	}

	@Test
	public void afterRecreationTheRoomListKeepsItsWaiterAndTheMealPageItsRoom() {
		// After recreation the list is reloaded, so the test waits again for five rooms.
		rooms = controller.recreate().get();
		list = rooms.findViewById(R.id.praList);
		Fixture.idleUntil(() -> list.getAdapter() != null && list.getCount() == 5);
		list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
		Intent sent = shadowOf(rooms).getNextStartedActivityForResult().intent;
		// The recreated list still passes waiter 1 on to the meal screen.
		assertEquals(1, sent.getIntExtra("WAITERID", 0));
		PensionMealActivity page = Robolectric.buildActivity(PensionMealActivity.class, sent).setup().recreate().get();
		ListView br = page.findViewById(R.id.PMListBr);
		Fixture.idleUntil(() -> br.getAdapter() != null);
		// The recreated meal screen still shows its room, 101.
		assertTrue(page.getTitle().toString().endsWith("101"));
	}

	@Test
	public void aSendToAnAddressThatMakesNoUrlAsksToResend() {
		shadowOf(rooms).clickMenuItem(R.id.pmlockerDinner);
		// The trailing space in the address is what makes it unusable as a URL.
		PreferenceManager.getDefaultSharedPreferences(rooms).edit().putString("ServerAddress", "127.0.0.1 ").commit();
		((LinearLayout) row(0).findViewById(R.id.priLLButtons)).getChildAt(0).performClick();
		// Waits until the progress dialog gives way to the next dialog.
		Fixture.idleUntil(() -> !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals(rooms.getString(R.string.roa_ResendWarning), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
		// The failed send posts nothing.
		assertTrue(Fixture.server().posts("pensionMeal").isEmpty());
	}

	@Test
	public void theAdapterFollowsRefreshedRoomsAndARecycledRowKeepsNoFieldOfThePreviousRoom() {
		RoomLinesAdapter adapter = (RoomLinesAdapter) list.getAdapter();
		Room bare = new Room();
		bare.roomNumber = "401";
		// Replaces the list with the first real room and a bare room numbered 401 that has no
		// block or floor.
		adapter.refreshItems(new ArrayList<>(Arrays.asList((Room) list.getItemAtPosition(0), bare)));
		assertEquals(2, adapter.getCount());
		// Row 0's view is passed in for reuse, so position 1 must clear the block and floor left
		// from room 101.
		View v = adapter.getView(1, adapter.getView(0, null, list), list);
		assertEquals("", text(v, R.id.priTBlock));
		assertEquals("", text(v, R.id.priTFloor));
	}
}
