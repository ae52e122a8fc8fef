/*
 * Drives the main screen against the real service: the state pulled at start, play and stop, the
 * playing-time label, volume controls, phone calls, rotation, leaving the screen, the banner and
 * station wrapping. Timings follow the 500 ms preparation delay set in the test base, so 600 ms
 * after a tap the stream is playing.
 */
package br.com.raltator.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import br.com.raltator.android.player.fm98.R;

import com.google.android.gms.ads.AdView;

import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppTestBase {

	/**
	 * Drawables are compared by the resource id they were created from.
	 */
	int image(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	AudioManager audio() {
		return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	void playAndPrepare() {
		click(R.id.PlayStopButton);
		idle(600);
	}

	@Test
	public void startShowsTheScreenAndPullsTheServiceState() {
		assertEquals(R.drawable.logo, image(R.id.stationImageView));
		assertEquals("Parado", text(R.id.statusTextView));
		assertEquals("00:00:00", text(R.id.timeTextView));
		final SeekBar bar = (SeekBar) activity.findViewById(R.id.volumebar);
		assertEquals(audio().getStreamVolume(AudioManager.STREAM_MUSIC), bar.getProgress());
		assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
		// Start also starts the service, not only binds it.
		assertEquals(RadioService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void playConnectsThenPlaysAndStopClearsTheScreen() {
		click(R.id.PlayStopButton);
		// 100 ms is within the preparation delay, so the status is still connecting and the button
		// still shows play.
		idle(100);
		assertEquals("Conectando…", text(R.id.statusTextView));
		assertEquals(R.drawable.play, image(R.id.PlayStopButton));
		idle(500);
		assertEquals("Tocando", text(R.id.statusTextView));
		assertEquals(R.drawable.stop, image(R.id.PlayStopButton));
		click(R.id.PlayStopButton);
		idle(10);
		assertEquals("Parado", text(R.id.statusTextView));
		assertEquals(R.drawable.play, image(R.id.PlayStopButton));
		// Joining the three labels checks that all are empty at once.
		assertEquals("", text(R.id.artistTextView) + text(R.id.trackTextView) + text(R.id.albumTextView));
		assertEquals(R.drawable.logo, image(R.id.stationImageView));
		assertFalse(service.isPlaying());
	}

	@Test
	public void playWhilePreparingKeepsTheFirstPreparation() {
		click(R.id.PlayStopButton);
		idle(300);
		// This second tap lands while preparing, so play's guard ignores it: there is one
		// CONNECTING broadcast, and the first preparation finishes as it began.
		click(R.id.PlayStopButton);
		idle(300);
		assertEquals("Tocando", text(R.id.statusTextView));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(intent -> "CONNECTING".equals(intent.getAction())).count());
	}

	@Test
	public void timeLabelCountsThePlayingTime() throws Exception {
		playAndPrepare();
		// Sixty-five seconds of looper time, which elapsedRealtime follows; waitFor then gives the
		// timer thread real time to refresh the label to 00:01:05.
		idle(65_000);
		waitFor(() -> text(R.id.timeTextView).equals("00:01:05"));
	}

	@Test
	public void volumeBarKeysAndSpeakerSetTheMusicVolume() {
		final SeekBar bar = (SeekBar) activity.findViewById(R.id.volumebar);
		// Moving the bar sets the music volume directly.
		bar.setProgress(3);
		assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Volume keys move it one step at a time.
		assertEquals(4, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		playAndPrepare();
		click(R.id.vol);
		// The system reports the muted volume back, which moves the bar and keeps the mute.
		volumeChangedElsewhere();
		assertEquals(0, bar.getProgress());
		assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.mute, image(R.id.vol));
		click(R.id.vol);
		// Unmuting restores 3, the volume before the mute.
		assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.volume, image(R.id.vol));
		// A change made outside the app reaches the bar through the settings observer.
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		volumeChangedElsewhere();
		assertEquals(5, bar.getProgress());
	}

	Uri volumeUri() {
		// Settings address of the music stream volume, the one the screen observes.
		return Settings.System.getUriFor(Settings.System.VOLUME_SETTINGS[AudioManager.STREAM_MUSIC]);
	}

	void volumeChangedElsewhere() {
		activity.getContentResolver().notifyChange(volumeUri(), null);
		idle(10);
	}

	@Test
	public void phoneCallStopsPlaybackAndIdleResumesIt() {
		final TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing then idle while stopped must not start playback: resuming follows only a stop
		// that a call caused.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(service.isPlaying());
		playAndPrepare();
		// Both ringing and an answered call stop the radio.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(service.isPlaying());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(service.isPlaying());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Idle resumes it, and 600 ms covers the new preparation.
		idle(600);
		assertEquals("Tocando", text(R.id.statusTextView));
		// Once resumed, the call is over: a later stop stays stopped when the screen comes back.
		click(R.id.PlayStopButton);
		controller.pause().resume();
		idle(600);
		assertFalse(service.isPlaying());
	}

	@Test
	public void rotationLaysTheScreenOutAgainWithTheServiceState() {
		playAndPrepare();
		// The old view is kept to prove the screen was inflated again.
		final Object oldStatusView = activity.findViewById(R.id.statusTextView);
		final Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		idle(10);
		assertNotSame(oldStatusView, activity.findViewById(R.id.statusTextView));
		assertEquals("Tocando", text(R.id.statusTextView));
		assertEquals(R.drawable.stop, image(R.id.PlayStopButton));
		// One observer after rotation means the old screen's was removed.
		assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(volumeUri()).size());
	}

	@Test
	public void leavingTheScreenStopsOnlyAnIdleService() throws Exception {
		playAndPrepare();
		controller.pause().stop().destroy();
		// Destroying the screen while playing neither stops playback nor the service.
		assertTrue(service.isPlaying());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		service.stop();
		// Threads alive beforehand are noted so the new screen's timer thread can be told apart.
		final Set<Thread> before = Thread.getAllStackTraces().keySet();
		final ActivityController<MainActivity> again = Launcher.start();
		final Thread playTimer = Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer") && !before.contains(thread)).findAny().get();
		again.pause().stop().destroy();
		// With the service idle, leaving the screen now stops it.
		assertEquals(RadioService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// The destroyed screens leave no volume observer and no play-time timer behind.
		assertEquals(0, shadowOf(activity.getContentResolver()).getContentObservers(volumeUri()).size());
		// join waits at most 2 s for the timer thread to end.
		playTimer.join(2000);
		assertFalse(playTimer.isAlive());
	}

	@Test
	public void bannerStandInIsAddedWithTheAdUnitId() {
		final LinearLayout adLayout = (LinearLayout) activity.findViewById(R.id.adLayout);
		// The ad layout holds one AdView whose text is the admob_publisher_id string.
		assertEquals(1, adLayout.getChildCount());
		assertEquals(activity.getString(R.string.admob_publisher_id), ((AdView) adLayout.getChildAt(0)).getText().toString());
	}

	@Test
	public void stationOptionsWrapBothWays() {
		// Previous from option 0 gives 1, the last option, and next wraps back to 0.
		activity.playPreviousStation();
		assertEquals(1, service.getCurrentStationID());
		activity.playNextStation();
		assertEquals(0, service.getCurrentStationID());
	}
}
