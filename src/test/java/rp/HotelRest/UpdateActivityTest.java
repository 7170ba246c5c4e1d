package rp.HotelRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	private static long count(SQLiteDatabase db, String table) {
		return DatabaseUtils.queryNumEntries(db, table);
	}

	@Test
	public void downloadFillsTheTablesAndCopiesTheHotelPostosSettings() {
		Fixture.connect("1");
		Fixture.download();

		SQLiteDatabase db = new ConData(RuntimeEnvironment.getApplication()).getReadableDatabase();
		assertEquals(2, count(db, "POSTO"));
		assertEquals(3, count(db, "WAITER"));
		assertEquals(8, count(db, "TRAPEZI"));
		assertEquals(19, count(db, "PRICELISTLINE"));
		assertEquals(2, count(db, "CCCBLOCK"));
		assertEquals(3, count(db, "CCCFLOOR"));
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
		backoffice.Server.PASSWORD = "hr&2024 +#";
		try {
			Fixture.connect("2");
			Fixture.download();
			SQLiteDatabase db = new ConData(RuntimeEnvironment.getApplication()).getReadableDatabase();
			assertEquals(3, count(db, "PRICELISTGROUP"));
			db.close();
		} finally {
			backoffice.Server.PASSWORD = "hr2024";
		}
	}
}
