package rp.HotelRest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support: the stand-in back-office server (stubs/) and the app pointed at it. */
public final class Fixture {
	private static backoffice.Server server;

	private Fixture() {
	}

	/** The stand-in server, started once per JVM on a free port. */
	public static synchronized backoffice.Server server() {
		if (server == null)
			server = backoffice.Server.start(0);
		return server;
	}

	/** Resets the server to its data set and points the app's preferences at it, for the posto. */
	public static void connect(String posto) {
		server().reset();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ServerAddress", "127.0.0.1")
				.putString("ServerPort", String.valueOf(server().getPort()))
				.putString("username", backoffice.Server.USER)
				.putString("password", backoffice.Server.PASSWORD)
				.putString("Posto", posto)
				.commit();
	}

	/** Runs the real master-data download (UpdateActivity and its button) and waits for its end. */
	public static void download() {
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		update.findViewById(R.id.bGetAll).performClick();
		String finished = update.getString(R.string.upFinished);
		TextView log = update.findViewById(R.id.sendResponse);
		try {
			idleUntil(() -> log.getText().toString().contains(finished));
		} catch (AssertionError e) {
			throw new AssertionError("download did not finish: " + log.getText(), e);
		}
	}

	/** Idles the main looper until cond holds; fails after about 20 s. */
	public static void idleUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("condition not met within 20 s");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
