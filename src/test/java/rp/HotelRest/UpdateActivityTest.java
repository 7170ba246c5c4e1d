/*
 * Checks the download screen against the stub server. Fixture.connect stores the server settings
 * and posto, and Fixture.download runs the full download into the ConData database. The tests then
 * count rows and read the settings that Prefs copies for the posto. Other tests cover credentials
 * that need encoding, an unreachable port, a bad row in one table, and the cleanup of the screen's
 * thread and wake lock on leaving.
 */
package rp.HotelRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	private static long count(SQLiteDatabase db, String table) {
		// Counts all rows of the table.
		return DatabaseUtils.queryNumEntries(db, table);
	}

	@Test
	public void downloadFillsTheTablesAndCopiesTheHotelPostosSettings() {
		Fixture.connect("1");
		Fixture.download();

		SQLiteDatabase db = new ConData(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// Row counts in the posto 1 fixture.
		assertEquals(2, count(db, "POSTO"));
		assertEquals(3, count(db, "WAITER"));
		assertEquals(8, count(db, "TRAPEZI"));
		assertEquals(19, count(db, "PRICELISTLINE"));
		assertEquals(2, count(db, "CCCBLOCK"));
		assertEquals(3, count(db, "CCCFLOOR"));
		// A price list line is matched to its category on both CATEGORY and PRICELISTGROUP, and
		// the query reads it back by its PRICELISTLINE number.
		Cursor c = db.rawQuery("SELECT P.PRICE, P.NAME, C.NAME FROM PRICELISTLINE P JOIN CATEGORY C"
				+ " ON P.CATEGORY=C.CATEGORY AND P.PRICELISTGROUP=C.PRICELISTGROUP WHERE P.PRICELISTLINE=?", new String[] {"1103"});
		assertTrue(c.moveToFirst());
		assertEquals(12.0, c.getDouble(0), 0);
		assertEquals("Μουσακάς", c.getString(1));
		assertEquals("Κυρίως πιάτα", c.getString(2));
		c.close();
		c = db.rawQuery("SELECT CODE FROM AIBOARDS", null);
		assertTrue(c.moveToFirst());
		assertEquals("AI", c.getString(0));
		c.close();
		db.close();

		// These values come from the posto's own settings on the server, copied into Prefs and the
		// application during the download.
		assertTrue(Prefs.isHotel(RuntimeEnvironment.getApplication()));
		assertEquals("Restaurant", Prefs.getPostoName(RuntimeEnvironment.getApplication()));
		assertEquals("Κυρίως", Prefs.getPassoName(2));
		assertTrue(Prefs.getPassoShow(3));
		assertEquals(2, Prefs.getHOTELDENYRC());
		assertTrue(Prefs.getDinnerAlaCarte());
		assertEquals(2, ((HotelRest) RuntimeEnvironment.getApplication()).PostaSub.size());
	}

	@Test
	public void aPostoOutsideTheHotelGetsItsOwnSettingsAndNoHotelTables() {
		Fixture.connect("2");
		Fixture.download();

		SQLiteDatabase db = new ConData(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// Posto 2 is not a hotel posto: it gets no name for passo 1, an empty AIBOARDS table and
		// an empty CCCBLOCK table.
		assertFalse(Prefs.isHotel(RuntimeEnvironment.getApplication()));
		assertEquals("Bar", Prefs.getPostoName(RuntimeEnvironment.getApplication()));
		assertEquals("", Prefs.getPassoName(1));
		assertEquals(0, count(db, "AIBOARDS"));
		assertEquals(0, count(db, "CCCBLOCK"));
		assertEquals(3, count(db, "PRICELISTGROUP"));
		assertEquals(1, count(db, "POSTOSUB"));
		db.close();
	}

	@Test
	public void credentialsWithReservedCharactersReachTheServer() {
		// The password holds &, space, + and #, which must be encoded in the request for the
		// download to succeed.
		backoffice.Server.PASSWORD = "hr&2024 +#";
		try {
			Fixture.connect("2");
			Fixture.download();
			SQLiteDatabase db = new ConData(RuntimeEnvironment.getApplication()).getReadableDatabase();
			assertEquals(3, count(db, "PRICELISTGROUP"));
			db.close();
		} finally {
			// The password is a static field shared by all tests, so it is put back even when an
			// assert fails.
			backoffice.Server.PASSWORD = "hr2024";
		}
	}

	@Test
	public void aServerThatCannotBeReachedIsShownAndTheDownloadIsNotReportedFinished() {
		Fixture.connect("2");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ServerPort", "1").commit();
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		update.findViewById(R.id.bGetAll).performClick();
		TextView log = update.findViewById(R.id.sendResponse);
		String cannotReach = update.getString(R.string.mp_CannotFindServer);
		String finished = update.getString(R.string.upFinished);
		// Waits for either message, so the test ends whichever comes first, then checks that the
		// finished message is not there.
		Fixture.idleUntil(() -> log.getText().toString().contains(cannotReach) || log.getText().toString().contains(finished));
		assertFalse(log.getText().toString().contains(finished));
	}

	@Test
	public void aTableWithABadRowKeepsTheRowsItHadAndLeavesTheDatabaseUsable() throws InterruptedException {
		Fixture.connect("2");
		Fixture.download();
		// Reads the stub server's private table data by reflection, so a row can be added after
		// the first download.
		Map<String, List<Map<String, String>>> data = ReflectionHelpers.getField(Fixture.server(), "data");
		Map<String, String> noNumber = new HashMap<>();
		noNumber.put("CODE", "9");
		noNumber.put("NAME", "9");
		// The added TRAPEZI row has a CODE and a NAME but nothing else.
		data.get("TRAPEZI").add(noNumber);
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		update.findViewById(R.id.bGetAll).performClick();
		((Thread) ReflectionHelpers.getField(update, "getAllTables")).join();

		SQLiteDatabase db = new ConData(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// The 8 rows from the first download remain after the failing one.
		assertEquals(8, count(db, "TRAPEZI"));
		// Writing to the table afterwards shows the database is still open and usable.
		db.delete("TRAPEZI", null, null);
		db.close();
	}

	@Test
	public void leavingTheUpdatePageStopsItsScreenUpdaterAndReleasesTheWakeLock() throws InterruptedException {
		ActivityController<UpdateActivity> page = Robolectric.buildActivity(UpdateActivity.class).setup();
		// The updater thread is read by reflection; the wake lock is held while the page is live.
		Thread updater = ReflectionHelpers.getField(page.get(), "screenUpdater");
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		page.pause().stop().destroy();
		// Allows up to two seconds for the thread to end after destroy.
		updater.join(2000);
		assertFalse(updater.isAlive());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
