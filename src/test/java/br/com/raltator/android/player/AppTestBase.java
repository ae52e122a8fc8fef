/*
 * Shared start for the screen tests. Before each test, every media source is set to prepare after
 * 500 ms of looper time and never end, and Launcher boots the app with the real service. idle
 * moves the main looper's clock, while waitFor lets real time pass for the app's own threads.
 */
package br.com.raltator.android.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as the launcher does, with every stream address playable for MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	RadioService service;

	@Before
	public void startApp() {
		// The MediaInfo arguments are duration and preparation delay, which is why tests idle 600
		// ms after tapping play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 500));
		controller = Launcher.start();
		activity = controller.get();
		service = Launcher.service;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	/** Lets the main looper run while the app's own threads work, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 50 ms, about ten seconds, before the assertion fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
