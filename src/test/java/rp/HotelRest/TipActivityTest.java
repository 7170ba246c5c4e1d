/*
 * Checks the tip screen, started with the extras the launcher gives for table 3 and waiter 1. The
 * tip amount and a method (cash, card, the tapped room, or a room picked in RoomActivity) are
 * checked on send, then posted to the stub server's addTip. The test reads the last post's fields
 * and, for a card tip, opens the cancel list built in TipCancelActivityTest.
 */
package rp.HotelRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TipActivityTest {

	@Before
	public void setUp() {
		// Every test here needs the stub server and posto 1 settings before the screen starts.
		Fixture.connect("1");
	}

	// The launcher's extras for table 3, whose order 90001 is open, and waiter 1.
	private static TipActivity startTip() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TipActivity.class).putExtra("ACTION", "TIP")
				.putExtra("TRAPEZI", 3).putExtra("TRAPEZI_CODE", "3").putExtra("TRAPEZI_NAME", "3")
				.putExtra("TRAPEZI_ORDERS", 1).putExtra("TRAPEZI_BALANCE", 54.5).putExtra("CCCHRORDER", 90001)
				.putExtra("CURRENT_AMOUNT", 54.5).putExtra("FHMASID", 0).putExtra("FHMASTABLENUMBER", 0)
				.putExtra("WAITER", 1).putExtra("WAITER_NAME", "Νίκος").putExtra("PRSN", 1101);
		TipActivity tip = Robolectric.buildActivity(TipActivity.class, i).setup().get();
		ListView rooms = tip.findViewById(R.id.list);
		// The room list fills after setup, so the tests wait until its adapter is set before
		// tapping rows.
		Fixture.idleUntil(() -> rooms.getAdapter() != null);
		return tip;
	}

	private static Map<String, String> lastTip() {
		// The stub server keeps every addTip post in order; the last one is the tip just sent.
		List<Map<String, String>> posts = Fixture.server().posts("addTip");
		return posts.get(posts.size() - 1);
	}

	@Test
	public void aTipByCardIsSentAndThenListedForCancel() {
		TipActivity tip = startTip();
		((EditText) tip.findViewById(R.id.tipetipamount)).setText("3,50");
		tip.findViewById(R.id.tipbtcreditcard).performClick();
		((Spinner) tip.findViewById(R.id.tipspcreditcards)).setSelection(2);
		((Spinner) tip.findViewById(R.id.tipspcrdmachine)).setSelection(1);
		tip.findViewById(R.id.tpSendNewTip).performClick();
		Fixture.idleUntil(tip::isFinishing);
		// The spinner positions chosen above reach the server as "2" and "1".
		assertEquals("2", lastTip().get("creditcards"));
		assertEquals("1", lastTip().get("crdmachine"));

		TipCancelActivity cancel = TipCancelActivityTest.startCancel();
		// The list holds the tip already in the fixture and the new one, which is first.
		assertEquals(2, cancel.tips.size());
		assertEquals(3.5, cancel.tips.get(0).TIPVAL, 0);
		assertEquals("MASTERCARD", cancel.tips.get(0).CC);
	}

	@Test
	public void aRoomChargeGoesToTheTappedRoomOrToAnotherRoomPickedInRoomActivity() {
		TipActivity tip = startTip();
		ListView rooms = tip.findViewById(R.id.list);
		((EditText) tip.findViewById(R.id.tipetipamount)).setText("2");
		tip.findViewById(R.id.tipbtroomcharge).performClick();
		// Tapping row 0 picks the room whose trdr is 7001.
		rooms.performItemClick(rooms.getChildAt(0), 0, 0);
		tip.findViewById(R.id.tpSendNewTip).performClick();
		Fixture.idleUntil(tip::isFinishing);
		assertEquals("9", lastTip().get("method"));
		assertEquals("7001", lastTip().get("trdr"));

		TipActivity other = startTip();
		((EditText) other.findViewById(R.id.tipetipamount)).setText("4");
		other.findViewById(R.id.tipbtotherroom).performClick();
		Intent pick = shadowOf(other).getNextStartedActivityForResult().intent;
		// RoomActivity relies on state that the launcher sets through Globals.setUP, so the test
		// sets it the same way.
		Globals.setUP((HotelRest) RuntimeEnvironment.getApplication()); // as the launcher does
		RoomActivity room = Robolectric.buildActivity(RoomActivity.class, pick).setup().get();
		((EditText) room.findViewById(R.id.eRPRoom)).setText("102");
		// Passed null because these handlers are called directly here, not from a view.
		room.FindRoomClicked(null);
		Fixture.idleUntil(() -> room.getListAdapter() != null && room.getListAdapter().getCount() == 1);
		room.btOKClicked(null);
		// The picked room returns to the tip screen as an activity result, which triggers the
		// send.
		shadowOf(other).receiveResult(pick, shadowOf(room).getResultCode(), shadowOf(room).getResultIntent());
		Fixture.idleUntil(other::isFinishing);
		assertEquals("9", lastTip().get("method"));
		// Room 102 reaches the server as room "2" with trdr 7002.
		assertEquals("2", lastTip().get("room"));
		assertEquals("7002", lastTip().get("trdr"));
	}

	@Test
	public void aRoomPickCancelledSendsNothing() throws InterruptedException {
		TipActivity tip = startTip();
		((EditText) tip.findViewById(R.id.tipetipamount)).setText("4");
		tip.findViewById(R.id.tipbtotherroom).performClick();
		// A cancelled pick returns with no data intent.
		shadowOf(tip).receiveResult(shadowOf(tip).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// Waits and then runs the main looper, so anything the cancel would post has had time to
		// show before the assertions.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(tip.isFinishing());
		assertTrue(Fixture.server().posts("addTip").isEmpty());
	}

	@Test
	public void aTipNeedsAnAmountAndItsMethodsChoiceThenGoesInCash() {
		TipActivity tip = startTip();
		// With no amount the first toast comes up and nothing is sent.
		tip.findViewById(R.id.tpSendNewTip).performClick();
		assertEquals("Συμπληρώστε ποσό", ShadowToast.getTextOfLatestToast());
		((EditText) tip.findViewById(R.id.tipetipamount)).setText("1");
		tip.findViewById(R.id.tipbtroomcharge).performClick();
		tip.findViewById(R.id.tpSendNewTip).performClick();
		// Room charge chosen with no room tapped gives a second toast.
		assertEquals("Επιλέξτε δωμάτιο", ShadowToast.getTextOfLatestToast());
		tip.findViewById(R.id.tipbtcreditcard).performClick();
		tip.findViewById(R.id.tpSendNewTip).performClick();
		// Card chosen with no card selected gives a third toast.
		assertEquals("Συμπληρώστε πιστωτική κάρτα", ShadowToast.getTextOfLatestToast());
		tip.findViewById(R.id.tipbtcash).performClick();
		tip.findViewById(R.id.tpSendNewTip).performClick();
		Fixture.idleUntil(tip::isFinishing);
		// After the three refused sends, the cash tip is the only post, with method "1".
		assertEquals("1", lastTip().get("method"));
	}
}
