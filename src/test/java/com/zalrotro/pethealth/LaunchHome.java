/*
 * Boots the app under Robolectric with native graphics so that a real bitmap can be drawn. The
 * stub servers start first. The package manager's launch intent then names the activity to build,
 * and that activity's decor view is drawn into a PNG file.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalrotro.pethealth.stubs.StubServers;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's run command: starts the stub servers, launches the manifest's launcher activity
 * under Robolectric and writes a picture of its screen to target/home.png (or -Dscreen=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchHome {

	@Test
	public void launch() throws Exception {
		System.out.println("stub servers on port " + StubServers.start());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.zalrotro.pethealth");
		// The class is resolved from the intent's component name, so whatever the manifest marks
		// as launcher is used; asSubclass throws at once if it is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
		View screen = activity.getWindow().getDecorView();
		// Width and height come from the laid-out decor view, so setup() and visible() have to run
		// first; a zero size would make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The screen system property overrides the output path.
		String file = System.getProperty("screen", "target/home.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(launcher.getSimpleName() + " started; its screen is in " + file);
	}
}
