package rp.HotelRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** ListOrderActivity's jobs on the order open on table 3 of posto 1, as the home screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class ListOrderTest {

	@Before
	public void setUp() {
		Fixture.connect("1");
		Fixture.download();
	}

	/** ListOrderActivity for table 3 with the extras the home screen passes, its lines loaded. */
	static ListOrderActivity open(String action) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ListOrderActivity.class).putExtra("ACTION", action)
				.putExtra("TRAPEZI", 3).putExtra("TRAPEZI_NAME", "3").putExtra("WAITER", 1)
				.putExtra("WAITER_NAME", "Νίκος").putExtra("PRSN", 1101).putExtra("CCCHRORDER", 90001)
				.putExtra("FHMASID", 0).putExtra("FHMASTABLENUMBER", 0);
		ListOrderActivity a = Robolectric.buildActivity(ListOrderActivity.class, i).setup().get();
		Fixture.idleUntil(() -> a.getListAdapter() != null);
		return a;
	}

	static void tap(ListOrderActivity a, int... positions) {
		for (int p : positions)
			a.getListView().performItemClick(null, p, 0);
	}

	static void ok(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Hands the started screen's result back to the screen that started it. */
	static void answer(Activity caller, Activity callee) {
		ShadowActivity s = shadowOf(callee);
		assertTrue(callee.isFinishing());
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent, s.getResultCode(),
				s.getResultIntent());
	}

	/** Waits for the send to end and checks the screen closed with RESULT_OK. */
	static void sent(Activity a) {
		Fixture.idleUntil(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	static Map<String, String> last(String action) {
		List<Map<String, String>> p = Fixture.server().posts(action);
		return p.get(p.size() - 1);
	}

	/** Table t's row in OPENTRAPEZIA, what the home screen lists. */
	static Map<String, String> table(int t) {
		for (Map<String, String> r : Fixture.server().rows("t=OPENTRAPEZIA&o=1"))
			if (r.get("TRAPEZI").equals(String.valueOf(t)))
				return r;
		return null;
	}

	@Test
	public void receiptWithNothingSelectedIssuesItForEveryLine() {
		ListOrderActivity a = open("RECEIPT");
		assertEquals(2, a.getListAdapter().getCount());
		ok(a, R.id.btLOPACTION);
		sent(a);
		assertEquals("2", last("receipt").get("TotalLines"));
		assertEquals("3", table(3).get("RECEIPTLINES"));
	}

	@Test
	public void cancelNeedsASelectedLineAndRemovesIt() {
		ListOrderActivity a = open("CANCEL");
		ok(a, R.id.btLOPACTION);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		assertTrue(Fixture.server().posts("cancel").isEmpty());
		tap(a, 1);
		ok(a, R.id.btLOPACTION);
		sent(a);
		assertEquals("80002", last("cancel").get("MTRLINES.1."));
		assertEquals("2", table(3).get("ORDEREDLINES"));
	}

	@Test
	public void moveTakesTheSelectedLineToTheTablePicked() {
		ListOrderActivity a = open("MOVE");
		tap(a, 1);
		ok(a, R.id.btLOPACTION);
		Intent pick = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(3, pick.getIntExtra("FROMTRAPEZI", 0));
		TableSelectActivity ts = Robolectric.buildActivity(TableSelectActivity.class, pick).setup().get();
		GridView grid = ts.findViewById(R.id.TablesList);
		Fixture.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
		ListAdapter all = grid.getAdapter();
		ok(ts, R.id.btOpenTables);
		Fixture.idleUntil(() -> grid.getAdapter() != all);
		assertEquals(0, grid.getAdapter().getCount());
		ListAdapter open = grid.getAdapter();
		ok(ts, R.id.btAllTables);
		Fixture.idleUntil(() -> grid.getAdapter() != open);
		grid.performItemClick(null, 0, 0);
		ok(ts, R.id.tsp_btOK);
		answer(a, ts);
		sent(a);
		assertEquals("1", last("move").get("trapezi_to"));
		assertEquals("1", table(1).get("ORDEREDLINES"));
		assertEquals("2", table(3).get("ORDEREDLINES"));
	}

	@Test
	public void discountByFinalAmountGoesToTheLines() {
		ListOrderActivity a = open("DISCOUNT");
		ok(a, R.id.btLOPACTION);
		DiscountActivity d = Robolectric.buildActivity(DiscountActivity.class,
				shadowOf(a).peekNextStartedActivityForResult().intent).setup().get();
		assertEquals("37.50", ((TextView) d.findViewById(R.id.dptOriginalSum)).getText().toString());
		((EditText) d.findViewById(R.id.dptFinalSum)).setText("30");
		assertEquals("20", ((EditText) d.findViewById(R.id.dptPercent)).getText().toString());
		assertEquals("7.50", ((EditText) d.findViewById(R.id.dptDiscVal)).getText().toString());
		ok(d, R.id.dpbtSave);
		answer(a, d);
		sent(a);
		assertEquals("20.0", last("discount").get("discPercent"));
		assertEquals("47.00", table(3).get("PAYABLE"));
	}

	@Test
	public void aDiscountNeedsAValueAndOutlivesARotation() {
		ListOrderActivity a = open("DISCOUNT");
		ok(a, R.id.btLOPACTION);
		ActivityController<DiscountActivity> c = Robolectric.buildActivity(DiscountActivity.class,
				shadowOf(a).peekNextStartedActivityForResult().intent).setup();
		ok(c.get(), R.id.dpbtSave);
		((EditText) c.get().findViewById(R.id.dptFinalSum)).setText("30");
		ok(c.get(), R.id.dpbtClearAll);
		ok(c.get(), R.id.dpbtSave);
		assertFalse(c.get().isFinishing());
		DiscountActivity d = c.recreate().get();
		assertEquals("37.50", ((TextView) d.findViewById(R.id.dptOriginalSum)).getText().toString());
		((EditText) d.findViewById(R.id.dptFinalSum)).setText("30");
		ok(d, R.id.dpbtSave);
		answer(a, d);
		sent(a);
		assertEquals("20.0", last("discount").get("discPercent"));
	}

	@Test
	public void printSendsEveryUnpaidLine() {
		ListOrderActivity a = open("PRINT");
		ok(a, R.id.btLOPACTION);
		sent(a);
		assertEquals("3", last("print").get("TotalLines"));
	}

	@Test
	public void pasoCallsTheCourseUnderItsName() {
		ListOrderActivity a = open("PASO1");
		assertEquals("Ορεκτικά", ((TextView) a.findViewById(R.id.btLOPACTION)).getText().toString());
		tap(a, 0);
		ok(a, R.id.btLOPACTION);
		sent(a);
		assertEquals("1", table(3).get("PASO1PRINTED"));
	}

	@Test
	public void viewShowsTheLinesAndOnlyCloses() {
		ListOrderActivity a = open("VIEW");
		assertEquals(3, a.getListAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.btLOPAll).getVisibility());
		ok(a, R.id.btLOPACTION);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void aLongClickSetsAPartialQuantity() {
		ListOrderActivity a = open("RECEIPT");
		ListView lv = a.getListView();
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
		Intent qty = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(3.0, qty.getDoubleExtra("QTY", 0), 0);
		SelectQtyActivity s = Robolectric.buildActivity(SelectQtyActivity.class, qty).setup().get();
		GridView grid = s.findViewById(R.id.SQPGrid);
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 0);
		answer(a, s);
		ok(a, R.id.btLOPACTION);
		sent(a);
		assertEquals("2.0", last("receipt").get("QTY.1."));
		assertEquals("4", table(3).get("ORDEREDLINES"));
		assertEquals("2", table(3).get("RECEIPTLINES"));
	}

	@Test
	public void aSendTheServerRefusesAsksToResendAndNoCancels() {
		ListOrderActivity first = open("CANCEL"), second = open("CANCEL");
		tap(first, 1);
		ok(first, R.id.btLOPACTION);
		sent(first);
		tap(second, 1);
		ok(second, R.id.btLOPACTION);
		Fixture.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && second.getString(R.string.oa_ResendWarning)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Fixture.idleUntil(second::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
		assertEquals(2, Fixture.server().posts("cancel").size());
	}

	@Test
	public void aTableTypedBeforeTheTablesLoadLeavesThePickerWorking() {
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		TableSelectActivity ts = Robolectric.buildActivity(TableSelectActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), TableSelectActivity.class).putExtra("FROMTRAPEZI", 3)).setup().get();
		EditText typed = ts.findViewById(R.id.tTable);
		typed.setText("1");
		held.forEach(Runnable::run);
		GridView grid = ts.findViewById(R.id.TablesList);
		Fixture.idleUntil(() -> grid.getAdapter() != null);
		typed.setText("2");
		ok(ts, R.id.tsp_btOK);
		assertEquals(2, shadowOf(ts).getResultIntent().getIntExtra("TRAPEZITO", 0));
	}
}
