/*
 * Checks the settings screen: it lists the postos stored in the POSTO table and shows the server
 * settings. Choosing a different posto stores it, resets the last waiter, opens the download
 * screen and closes the settings.
 */
package rp.HotelRest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	@Test
	public void listsThePostosAndAPostoChangeStartsTheDownload() {
		SQLiteDatabase db = new ConData(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// The rows go in before the activity is built, so the posto list filled at setup shows
		// them: names as entries, _id values as entry values.
		db.execSQL("INSERT INTO POSTO (_id, NAME) VALUES (?, ?), (?, ?)", new Object[] {1, "Restaurant", 2, "Bar"});
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();

		ListPreference posto = (ListPreference) prefs.findPreference("Posto");
		assertArrayEquals(new CharSequence[] {"Restaurant", "Bar"}, posto.getEntries());
		assertArrayEquals(new CharSequence[] {"1", "2"}, posto.getEntryValues());
		assertNotNull(prefs.findPreference("ServerAddress"));
		// No download has run, so the server version summary still shows "0".
		assertEquals("0", prefs.findPreference("ServerVersion").getSummary());
		assertFalse(prefs.findPreference("testmodeactive").isEnabled());

		// A non-zero last waiter makes the reset to 0 on a posto change visible at the assert
		// below.
		Prefs.setLastWaiter(5);
		posto.setValue("2");
		assertEquals("2", Prefs.getPosto(prefs));
		assertEquals(0, Prefs.getLastWaiter());
		// The posto change starts UpdateActivity and finishes this screen in the same step.
		Intent next = shadowOf(prefs).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(prefs.isFinishing());
	}
}
