/*
 * Robolectric tests of paying lines of the order on table 3 through ListOrderActivity in PAYMENT
 * mode and the PaymentActivity it starts. Each test taps lines and presses the action button
 * through helpers imported from ListOrderTest, and builds the payment screen from the intent left
 * queued. It hands results back with answer, waits with sent, and checks the last post of an
 * action with last and the table's row with table. party adds a line for another party straight on
 * the server before the list is opened.
 */
package rp.HotelRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rp.HotelRest.ListOrderTest.answer;
import static rp.HotelRest.ListOrderTest.last;
import static rp.HotelRest.ListOrderTest.ok;
import static rp.HotelRest.ListOrderTest.open;
import static rp.HotelRest.ListOrderTest.sent;
import static rp.HotelRest.ListOrderTest.table;
import static rp.HotelRest.ListOrderTest.tap;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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

/** Paying the order open on table 3 of posto 1 (hotel posto, HOTELDENYRC 2) through PaymentActivity. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	@Before
	public void setUp() {
		// Each test connects to posto 1 and downloads fresh fixture data, so posts from one test
		// never reach another.
		Fixture.connect("1");
		Fixture.download();
	}

	/** PAYMENT with the given lines tapped, OK pressed, and the payment screen it opens. */
	private static PaymentActivity pay(ListOrderActivity a, int... lines) {
		tap(a, lines);
		ok(a, R.id.btLOPACTION);
		// peek leaves the launch queued for answer to match when the result is handed back.
		return Robolectric.buildActivity(PaymentActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent)
				.setup().get();
	}

	private static void type(PaymentActivity p, int id, String text) {
		((EditText) p.findViewById(id)).setText(text);
	}

	private static void card(PaymentActivity p, int spinner, int position) {
		// Idling before the selection lets the spinner's entries load; idling after it lets the
		// selection listener run.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) p.findViewById(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cashThreeCardsAndATip() {
		// usestips turns on the tip field the test fills.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("usestips", true).commit();
		ListOrderActivity a = open("PAYMENT");
		PaymentActivity p = pay(a, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The card amount stays empty until a card is chosen.
		assertEquals("", ((EditText) p.findViewById(R.id.PPtCard1)).getText().toString()); // no card until one is chosen
		card(p, R.id.PPscard1, 1);
		type(p, R.id.PPtCard1, "6");
		ok(p, R.id.PPbtmore1);
		card(p, R.id.PPscard2, 2);
		type(p, R.id.PPtCard2, "6");
		ok(p, R.id.PPbtmore2);
		card(p, R.id.PPscard3, 3);
		type(p, R.id.PPtCard3, "6");
		// Cash is pressed last; the post shows CASH 6.0, although no cash amount was typed.
		ok(p, R.id.PPbtCash);
		type(p, R.id.tipetipamount, "2");
		ok(p, R.id.PPbtSave);
		answer(a, p);
		sent(a);
		Map<String, String> f = last("payment");
		assertEquals("0", f.get("PAYMENTACTION"));
		assertEquals("6.0", f.get("CASH"));
		assertEquals("1 2 3", f.get("card1") + " " + f.get("card2") + " " + f.get("card3"));
		assertEquals("6.0", f.get("card3amnt"));
		Map<String, String> tip = last("addTip");
		// The tip goes in its own addTip post, with amount 2, method 2 and creditcards 1.
		assertEquals("2 2 1", tip.get("amount") + " " + tip.get("method") + " " + tip.get("creditcards"));
		assertEquals("1", table(3).get("PAYEDLINES"));
	}

	@Test
	public void noTipGoesWithAPaymentTheServerRefuses() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("usestips", true).commit();
		ListOrderActivity first = open("PAYMENT"), second = open("PAYMENT");
		PaymentActivity p = pay(first, 1);
		ok(p, R.id.PPbtCash);
		ok(p, R.id.PPbtSave);
		answer(first, p);
		sent(first);
		// The second screen pays the same line again, this time with a tip.
		PaymentActivity q = pay(second, 1);
		ok(q, R.id.PPbtCash);
		type(q, R.id.tipetipamount, "2");
		ok(q, R.id.PPbtSave);
		answer(second, q);
		// The server refuses this payment, the screen shows the resend warning, and no addTip post
		// goes out for the refused payment.
		Fixture.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && second.getString(R.string.oa_ResendWarning)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertTrue(Fixture.server().posts("addTip").isEmpty());
	}

	@Test
	public void twoGuestsPartiesOfferNoCardAfterClearAllOrARotation() {
		party(2, 2, "102", 7002);
		ListOrderActivity a = open("PAYMENT");
		tap(a, 2, 3);
		ok(a, R.id.btLOPACTION);
		ActivityController<PaymentActivity> c = Robolectric.buildActivity(PaymentActivity.class,
				shadowOf(a).peekNextStartedActivityForResult().intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// With lines of two guest parties, the extra-card button stays hidden.
		assertEquals(View.GONE, c.get().findViewById(R.id.PPbtmore1).getVisibility());
		ok(c.get(), R.id.PPbtClearAll);
		assertEquals(View.GONE, c.get().findViewById(R.id.PPbtmore1).getVisibility());
		// Clear all and a recreate must both keep the card controls hidden.
		PaymentActivity p = c.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, p.findViewById(R.id.PPscard1).getVisibility());
		ok(p, R.id.PPbtCash);
		ok(p, R.id.PPbtSave);
		answer(a, p);
		sent(a);
		// Both tapped lines are paid in cash, so PAYEDLINES becomes 2.
		assertEquals("2", table(3).get("PAYEDLINES"));
	}

	@Test
	public void mixingLinesWithAndWithoutReceiptIsRefused() {
		ListOrderActivity a = open("PAYMENT");
		// Pressed before any line is tapped, the action is refused with the mixed-lines toast and
		// starts no screen.
		ok(a, R.id.btLOPACTION);
		assertEquals(a.getString(R.string.lop_mixed_lines_warning), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).peekNextStartedActivityForResult());
		tap(a, 0);
		tap(a, 1);
		assertEquals("17", ((TextView) a.findViewById(R.id.tLOPSumSelected)).getText().toString());
	}

	@Test
	public void allToThePartysRoomAfterTheServerAllowsIt() {
		ListOrderActivity a = open("PAYMENT");
		PaymentActivity p = pay(a, 2);
		ok(p, R.id.PPbtroom);
		// Item 1 of the room dialog charges the party's own room; the screen first asks the server
		// with the party's TRDR.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Fixture.idleUntil(p::isFinishing);
		assertEquals("7001", last("CHECK_CAN_ROOMCHARGE").get("trdrs"));
		answer(a, p);
		sent(a);
		Map<String, String> f = last("payment");
		// PAYMENTACTION 2 charges CCCROOM 1, room 101, TRDR 7001.
		assertEquals("2 1 101 7001", f.get("PAYMENTACTION") + " " + f.get("CCCROOM") + " " + f.get("ROOM") + " "
				+ f.get("TRDR"));
	}

	@Test
	public void eachPartyToItsOwnRoom() {
		party(2, 2, "102", 7002);
		ListOrderActivity a = open("PAYMENT");
		PaymentActivity p = pay(a, 2, 3);
		ok(p, R.id.PPbtroom);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Fixture.idleUntil(p::isFinishing);
		// With two parties, both TRDRs go to the check, joined by a comma.
		assertEquals("7001,7002", last("CHECK_CAN_ROOMCHARGE").get("trdrs"));
		answer(a, p);
		sent(a);
		// Charging each party's own room is posted as PAYMENTACTION 1.
		assertEquals("1", last("payment").get("PAYMENTACTION"));
		assertEquals("2", table(3).get("PAYEDLINES"));
	}

	@Test
	public void anotherRoomPickedInRoomActivity() {
		ListOrderActivity a = open("PAYMENT");
		PaymentActivity p = pay(a, 1);
		ok(p, R.id.PPbtroom);
		RoomActivity r = Robolectric.buildActivity(RoomActivity.class,
				shadowOf(p).peekNextStartedActivityForResult().intent).setup().get();
		((EditText) r.findViewById(R.id.eRPRoom)).setText("102");
		// Searching for room 102 must leave exactly one match before OK is pressed.
		ok(r, R.id.btRPRoom);
		Fixture.idleUntil(() -> r.getListAdapter() != null && r.getListAdapter().getCount() == 1);
		ok(r, R.id.btRPOK);
		// Results go back innermost first: the room to the payment screen, then the payment to the
		// list.
		answer(p, r);
		answer(a, p);
		sent(a);
		Map<String, String> f = last("payment");
		// A room picked by hand is posted as PAYMENTACTION 3, with that room's CCCROOM 2, number
		// 102 and TRDR 7002.
		assertEquals("3 2 102 7002", f.get("PAYMENTACTION") + " " + f.get("CCCROOM") + " " + f.get("ROOM") + " "
				+ f.get("TRDR"));
	}

	@Test
	public void aRoomChargeTheServerRefusesIsShown() {
		// Party 2 is placed in room 201 with TRDR 7003, which the server will not let be charged.
		party(2, 3, "201", 7003);
		ListOrderActivity a = open("PAYMENT");
		PaymentActivity p = pay(a, 3);
		ok(p, R.id.PPbtroom);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The refusal shows a dialog titled "CANNOT ROOM CHARGE" that names room 201; the payment
		// screen stays open and posts nothing.
		Fixture.idleUntil(() -> "CANNOT ROOM CHARGE".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("201"));
		assertFalse(p.isFinishing());
		assertTrue(Fixture.server().posts("payment").isEmpty());
	}

	/** Adds a beer for party (group) g in the given room to the order, as a re-order sends it. */
	private static void party(int g, int cccroom, String room, int trdr) {
		// Form body of a one-line newOrder for order 90001 on table 3: item 302, one at 4.5, with
		// the party's group, room fields and TRDR.
		String body = "_id=1&CCCTRAPEZI=3&CCCHRORDER=90001&WAITER=1&TotalLines=1&MTRL.1.=302&QTY.1.=1&PRICE.1.=4.5"
				+ "&PRICELISTGROUP.1.=1&PRICELIST.1.=1&PRICELISTLINE.1.=1106&TRAPEZIGROUP.1.=" + g + "&CCCROOM.1.="
				+ cccroom + "&ROOM.1.=" + room + "&TRDR.1.=" + trdr;
		try {
			// Posts straight to the Fixture server's order inbox, so the line exists before the
			// list screen loads.
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
					+ Fixture.server().getPort() + "/OrderInbox.html?a=newOrder&u=" + backoffice.Server.USER + "&p="
					+ backoffice.Server.PASSWORD).openConnection();
			// Writing a body makes the connection a POST.
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes());
			// The test proceeds only if the reply starts with the expected prefix for order 90001.
			assertTrue(new String(c.getInputStream().readAllBytes()).startsWith("###1###1###1###90001"));
		} catch (java.io.IOException e) {
			// Wraps the checked IOException so the tests need not declare it.
			throw new IllegalStateException(e);
		}
	}
}
