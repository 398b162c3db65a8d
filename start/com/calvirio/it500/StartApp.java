/*
 * Boots the app's launcher screen inside Robolectric against a local CloudServer and reports what
 * that screen shows. The server starts before the activity and is stopped in finally, so its port
 * is freed even if launching, drawing or writing fails. The main looper is then drained with
 * pauses before the view tree is read and drawn.
 */
package com.calvirio.it500;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.CloudServer;

/**
 * The app's start, with Robolectric as the host: runs the cloud stand-in on the port the
 * thermostat.webserver setting names, launches the manifest's launcher activity, prints the texts the
 * screen shows and writes target/start.png. README has the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		CloudServer cloud = new CloudServer(URI.create(System.getProperty("thermostat.webserver")).getPort());
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// getLaunchIntentForPackage returns null when the manifest declares no launcher
			// activity, which ends the run here with a NullPointerException.
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			// Twenty rounds of idle plus 100 ms sleep, about two seconds, let work that other
			// threads post to the main looper run before the screen is read.
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			// createBitmap throws if the decor view was never laid out to a non-zero size.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// A relative path, so target must already exist under the working directory.
			File png = new File("target/start.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen: " + png.getAbsolutePath());
		} finally {
			cloud.stop();
		}
	}

	private static void printTexts(View view) {
		// Returning here skips the view's whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
