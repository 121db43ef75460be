package jp.zaldato.droidliveweather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start on its host (not a test; the default test run leaves it out): MainActivity on
 * Robolectric with the server stand-in as the proxy, storage mounted and the permissions granted,
 * following each screen the app opens by itself, printing its title and saving it as a PNG.
 */
public class HostStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int n = 1; screen != null && n <= 10; n++) {
			idleFor(1500);
			File png = new File(dir, String.format("%02d-%s.png", n, screen.getClass().getSimpleName()));
			save(screen.getWindow().getDecorView(), png);
			System.out.println(screen.getClass().getSimpleName() + ": " + screen.getTitle() + " -> " + png);
			Intent next = nextStarted();
			screen = next != null && next.getComponent() != null ? open(next) : null;
		}
	}

	static void save(View view, File png) throws Exception {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
