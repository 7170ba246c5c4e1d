package rp.HotelRest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity home;
	private ListView tables;

	@Before
	public void openHome() {
		Fixture.connect("1");
		Fixture.download();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		home = controller.get();
		tables = home.findViewById(R.id.HMainList);
		Fixture.idleUntil(() -> tables.getAdapter() != null);
	}

	@Test
	public void readsShiftAndTablesAndOpensAnOrderForTheSelectedTableAndWaiter() {
		HotelRest app = (HotelRest) home.getApplication();
		assertSame(app, Globals.hotelRest);
		assertEquals(501, app.currentShift._id);
		assertEquals(501, app.currentShift.readShiftID);
		assertEquals(2, app.currentShiftLines.size());
		assertEquals(2, app.currentShiftLines.get(1).waiter._id);
		assertEquals(5, tables.getAdapter().getCount());

		home.findViewById(R.id.btOrder).performClick();
		assertEquals(home.getString(R.string.mp_PleaseSelectTable), ShadowToast.getTextOfLatestToast());
		shadowOf(tables).performItemClick(2);
		home.findViewById(R.id.btOrder).performClick();
		assertEquals(home.getString(R.string.mp_PleaseSelectWaiter), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());

		logIn();
		home.findViewById(R.id.btOrder).performClick();
		Intent order = shadowOf(home).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("NEW_ORDER", order.getStringExtra("ACTION"));
		assertEquals(3, order.getIntExtra("TRAPEZI", 0));
		assertEquals(1, order.getIntExtra("TRAPEZI_ORDERS", 0));
		assertEquals(90001, order.getIntExtra("CCCHRORDER", 0));
		assertEquals(1, order.getIntExtra("WAITER", 0));
		assertEquals(1101, order.getIntExtra("PRSN", 0));
	}

	@Test
	public void theMoreListTheLongClickTheMenuAndTheRoomButtonOpenTheirJobs() {
		shadowOf(tables).performItemClick(2);
		logIn();
		home.findViewById(R.id.btMore).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("MOVE", started(ListOrderActivity.class).getStringExtra("ACTION"));
		tables.getOnItemLongClickListener().onItemLongClick(tables, null, 2, 2);
		assertEquals("VIEW", started(ListOrderActivity.class).getStringExtra("ACTION"));
		shadowOf(home).clickMenuItem(R.id.HPMPensionMeals);
		assertEquals(1, started(PensionRoomActivity.class).getIntExtra("WAITER", 0));

		home.findViewById(R.id.btHRoom).performClick();
		Intent room = started(RoomActivity.class);
		shadowOf(home).receiveResult(room, Activity.RESULT_OK, new Intent().putExtra("ROOM_ID", 11).putExtra("ROOM_NUMBER", "101"));
		Intent order = started(OrderActivity.class);
		assertEquals("PENSIONMEAL_ALACARTE", order.getStringExtra("ACTION"));
		assertEquals("101", order.getStringExtra("ROOM_NUMBER"));
		assertEquals(3, order.getIntExtra("TRAPEZI", 0));
	}

	@Test
	public void afterTheSettingsTheShiftIsReadUntilItArrivesAndTheMenuFollowsTheHotelSetting() {
		HotelRest app = (HotelRest) home.getApplication();
		assertTrue(menu().findItem(R.id.HPMPensionMeals).isVisible());
		Fixture.connect("2");
		Fixture.download();
		shadowOf(home).clickMenuItem(R.id.HPMSettings);
		port("1");
		controller.pause().resume();
		Fixture.idleUntil(() -> home.getString(R.string.mp_CannotFindServer).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(501, app.currentShift._id);

		port(String.valueOf(Fixture.server().getPort()));
		controller.pause().resume();
		Fixture.idleUntil(() -> app.currentShift._id == 0);
		assertTrue(app.currentShiftLines.isEmpty());
		assertFalse(menu().findItem(R.id.HPMPensionMeals).isVisible());
	}

	/** The options menu as the window last prepared it. */
	private Menu menu() {
		shadowOf(Looper.getMainLooper()).idle();
		Object panel = ReflectionHelpers.callInstanceMethod(home.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	private static void port(String port) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ServerPort", port).commit();
	}

	private void logIn() {
		home.findViewById(R.id.btHWaiter).performClick();
		Intent login = started(WaiterActivity.class);
		shadowOf(home).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("waiter", 1).putExtra("waiterName", "W1"));
	}

	private Intent started(Class<?> activity) {
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void waiterLoginOffersTheShiftsWaitersAndChecksAPasswordWithTheServer() {
		WaiterActivity login = Robolectric.buildActivity(WaiterActivity.class).setup().get();
		assertEquals(2, login.getListView().getAdapter().getCount());
		shadowOf(login.getListView()).performItemClick(1);
		password(login, "9999");
		Fixture.idleUntil(() -> "WRONG PASSWORD!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		shadowOf(login.getListView()).performItemClick(1);
		password(login, "1234");
		Fixture.idleUntil(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(2, shadowOf(login).getResultIntent().getIntExtra("waiter", 0));
	}

	private void password(WaiterActivity login, String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
