/*
 * Checks the tip cancel screen for waiter 1: it loads the waiter's tips from the stub server,
 * refuses to cancel without a chosen tip or a remark, and then cancels the chosen tip. startCancel
 * is shared with TipActivityTest.
 */
package rp.HotelRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TipCancelActivityTest {

	// The launcher's extras for waiter 1; waits for the list of the waiter's tips.
	static TipCancelActivity startCancel() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TipCancelActivity.class).putExtra("WAITER", 1)
				.putExtra("WAITER_NAME", "Νίκος");
		TipCancelActivity cancel = Robolectric.buildActivity(TipCancelActivity.class, i).setup().get();
		// Waits until the tips have loaded and, unless there are none, the list has its adapter.
		Fixture.idleUntil(() -> cancel.tips != null && (cancel.tips.isEmpty() || cancel.list.getAdapter() != null));
		return cancel;
	}

	@Test
	public void theChosenTipIsCancelledWithARemarkAndIsGoneFromTheList() {
		Fixture.connect("1");
		TipCancelActivity cancel = startCancel();
		// The posto 1 fixture starts with one tip for waiter 1.
		assertEquals(1, cancel.list.getAdapter().getCount());
		cancel.tpcCancelTip.performClick();
		// Cancel with no row chosen only shows this toast.
		assertEquals("Please select a tip to cancel", ShadowToast.getTextOfLatestToast());
		ListView list = cancel.list;
		list.performItemClick(list.getChildAt(0), 0, 0);
		cancel.tpcCancelTip.performClick();
		// A chosen tip still needs a remark before it is sent.
		assertEquals("Please write cancelation reason", ShadowToast.getTextOfLatestToast());
		((EditText) cancel.findViewById(R.id.tpcRemarks)).setText("Λάθος ποσό");
		cancel.tpcCancelTip.performClick();
		Fixture.idleUntil(cancel::isFinishing);

		// A new cancel screen loads the list again and finds no tip left.
		assertTrue(startCancel().tips.isEmpty());
	}
}
