package rp.HotelRest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Starts the app: the stub server, the settings pointing at it, the data download, then the
// launcher under Robolectric. Writes a picture of its screen to target/home.png and names what it
// lists. Run by the README's start command, not by the test suite.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Fixture.connect("1");
		Fixture.download();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView tables = home.findViewById(R.id.HMainList);
		Fixture.idleUntil(() -> tables.getAdapter() != null);
		View root = home.getWindow().getDecorView().getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < tables.getCount(); i++) names.append(' ').append(((Trapezi) tables.getItemAtPosition(i)).name);
		System.out.println("HotelRest home screen, posto " + Prefs.getPosto(home) + ", lists " + tables.getCount() + " tables:" + names);
	}
}
