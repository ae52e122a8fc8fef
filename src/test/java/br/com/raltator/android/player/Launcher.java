/*
 * Boots the app under Robolectric as Android would and, run as a test, prints the main screen's
 * labels and saves a screenshot. start builds the real RadioService and registers its binder, so
 * MainActivity's bindService receives that very instance. It then shows MainActivity and drains
 * the main looper, so binding and the state pull finish before it returns.
 */
package br.com.raltator.android.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import br.com.raltator.android.player.fm98.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host here, as Android would, prints the main screen's labels
 * and writes a screenshot to target/main-screen.png: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	/**
	 * Static so the test base can read the instance that start just built.
	 */
	static RadioService service;

	/**
	 * Android's part: creates the real RadioService and hands its binder to bindService, then
	 * starts MainActivity and lets it pull the service's state.
	 */
	static ActivityController<MainActivity> start() {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent intent = new Intent(app, RadioService.class);
		service = Robolectric.buildService(RadioService.class, intent).create().get();
		// The binder comes from the service's own onBind, so the activity talks to the same object
		// the tests inspect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), service.onBind(intent));
		// Android calls onServiceDisconnected only when the service's process is lost, not on unbind.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// setup runs the activity through create, start and resume.
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void run() throws Exception {
		final MainActivity activity = start().get();
		final int[] labels = {R.id.statusTextView, R.id.timeTextView, R.id.artistTextView, R.id.trackTextView, R.id.albumTextView};
		for (final int id : labels) {
			System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) activity.findViewById(id)).getText());
		}
		final View screen = activity.getWindow().getDecorView();
		// The decor view has a size because the window is visible, and native graphics mode makes
		// draw produce real pixels.
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/main-screen.png");
	}
}
