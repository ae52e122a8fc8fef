/*
 * Drives the player screen for one radio station: it binds to RadioService, mirrors that service's
 * status, artist, track, album cover, lyric and elapsed time in views, and turns button, key,
 * touch and call-state events into service calls. onCreate binds the service and builds the views
 * through initialize(). Once the connection delivers the service, the update methods read from it.
 * Broadcasts received between onResume and onPause call them again. The seek bar, the volume keys
 * and a settings observer all reach the stream volume through the bar's onProgressChanged.
 */
package br.com.raltator.android.player;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import br.com.raltator.android.player.fm98.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {
	private static final String TAG = "Raltator MainActivity";
	/**
	 * Station this screen plays; onResume switches the service to it when isStationChanged is set.
	 */
	private static final int stationID = 0;
	/**
	 * Static, so it is shared across activity instances; set in onServiceConnected and cleared on
	 * disconnect. Most methods dereference it without a check, so they must only run after the
	 * connection has arrived.
	 */
	private static RadioService radioService;
	private static boolean isStationChanged = false;
	/**
	 * Re-read from the is_display_ad string on each initialize(); parseBoolean gives true only for
	 * "true" in any letter case.
	 */
	private static boolean displayAd;
	private Intent bindIntent;
	private TextView statusTextView;
	private TextView timeTextView;
	private ImageView stationImageView;
	private ImageButton playStopButton;
	private TextView artistTextView;
	private TextView trackTextView;
	private TextView albumTextView;
	private TextView warningTextView;
	private TextView lyricTextView;
	private ImageButton volButton;
	private ScrollView scrollView;
	private RadioUpdateReceiver radioUpdateReceiver;
	private TelephonyManager telephonyManager;
	/**
	 * Set by the call listener and consumed either when the call goes idle or in onResume, then
	 * reset to false.
	 */
	private boolean wasPlayingBeforePhoneCall = false;
	private AudioManager audioManager;
	/**
	 * Volume index that unMute() restores; seeded by initialize() and overwritten by each mute()
	 * that actually lowers the volume.
	 */
	private int curVolume;
	private SeekBar volControl;
	private AdView adView;
	private ContentObserver mVolumeObserver;
	private Timer timer;
	private Handler handler;
	/**
	 * Becomes true after any mute() call, even one that left the volume alone because nothing was
	 * playing.
	 */
	private boolean isMuted = false;
	/**
	 * Flips on each image click, so only every second click changes the lyric panel.
	 */
	private boolean firstTouch = true;
	/**
	 * Ringing and off-hook both record the playing state and stop playback. Off-hook is handled
	 * too because an outgoing call never passes through ringing; an answered call keeps what
	 * ringing recorded. Idle resumes playback only if something was playing.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(final int state, final String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				wasPlayingBeforePhoneCall = radioService.isPlaying();
				radioService.stop();
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (wasPlayingBeforePhoneCall) {
					radioService.play();
					wasPlayingBeforePhoneCall = false;
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				wasPlayingBeforePhoneCall |= radioService.isPlaying();
				radioService.stop();
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};
	private final ServiceConnection radioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// The view updates below rely on initialize() having already found the views during
			// onCreate; the timer started here keeps the time line running.
			radioService = ((RadioService.RadioBinder) service).getService();
			updateStatus();
			updateMetadata();
			updateLyric();
			updateAlbum();
			updatePlayTimer();
			radioService.showNotification();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			try {
				unbindService(radioConnection);
			} catch (final Exception e) {
				Log.d(TAG, e.getMessage());
			}
			radioService = null;
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		try {
			bindIntent = new Intent(this, RadioService.class);
			// BIND_AUTO_CREATE creates the service when needed; the connection callback arrives
			// later, so radioService may still be unset when initialize() runs below.
			bindService(bindIntent, radioConnection, BIND_AUTO_CREATE);
			Log.d(TAG, "Bind background radio service: " + radioConnection.toString());
		} catch (final Exception e) {
			Log.d(TAG, "Exception on bindIntent/bindService");
		}
		// Pause and resume playback around phone calls
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		// this code force to show the 3 dots on top right of action bar
		try {
			final ViewConfiguration config = ViewConfiguration.get(this);
			// Writes the private static field through reflection; if the field does not exist,
			// getDeclaredField throws and the catch leaves the menu as the platform decides.
			final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (final Exception ex) {
			// Ignore
		}
		// Used by onConfigurationChanged to defer rebuilding the views.
		handler = new Handler();
		initialize();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reloading the layout replaces every view, so the cached references are stale until the
		// posted initialize() runs. The running play timer reads the timeTextView field on each
		// tick, so it picks up the new view without a restart.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			try {
				setContentView(R.layout.activity_main);
				handler.post(new Runnable() {

					@Override
					public void run() {
						initialize();
						updateStatus();
						updateMetadata();
						updateAlbum();
						updateLyric();
					}
				});
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	void initialize() {
		try {
			displayAd = Boolean.parseBoolean(getResources().getString(R.string.is_display_ad));
			stationImageView = (ImageView) findViewById(R.id.stationImageView);
			playStopButton = (ImageButton) findViewById(R.id.PlayStopButton);
			volButton = (ImageButton) findViewById(R.id.vol);
			albumTextView = (TextView) findViewById(R.id.albumTextView);
			artistTextView = (TextView) findViewById(R.id.artistTextView);
			trackTextView = (TextView) findViewById(R.id.trackTextView);
			statusTextView = (TextView) findViewById(R.id.statusTextView);
			timeTextView = (TextView) findViewById(R.id.timeTextView);
			warningTextView = (TextView) findViewById(R.id.warningTextView);
			lyricTextView = (TextView) findViewById(R.id.lyricTextView);
			scrollView = (ScrollView) findViewById(R.id.scrollView);
			// Double tap on the lyric hides it (portrait only)
			lyricTextView.setOnTouchListener(new View.OnTouchListener() {
				boolean ntouch = true;
				long timer = 0;

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					boolean consumed = false;
					// In landscape every event passes through unconsumed.
					if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// A down within 500 ms of the last recorded down hides the lyric and
							// clears ntouch, so a third quick tap starts a new pair. Example:
							// downs at 0 ms and 300 ms hide; downs at 0 ms and 800 ms only record
							// the second time.
							if (ntouch && System.currentTimeMillis() - timer <= 500) {
								hideLyric();
								ntouch = false;
							} else {
								ntouch = true;
								timer = System.currentTimeMillis();
								return consumed;
							}
						}
						consumed = true;
					}
					return consumed;
				}
			});
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// The bar spans the music stream's whole index range, so each progress step is one
			// volume step.
			final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			volControl = (SeekBar) findViewById(R.id.volumebar);
			volControl.setMax(maxVolume);
			volControl.setProgress(curVolume);
			volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// Flag 0 changes the volume without showing the system volume panel.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
					// The volume observer echoes a mute back as progress 0, which must not end the
					// mute. The volume keys set the bar here too, not as the user, so fromUser can't
					// tell the two apart.
					if (isMuted && progress > 0) {
						unMute();
					}
				}
			});
			final Handler mHandler = new Handler();
			// Keeps the bar in step when the volume changes elsewhere. setProgress then re-applies
			// the same index through onProgressChanged. initialize() runs again on every rotation,
			// so the previous observer is unregistered first.
			if (mVolumeObserver != null) {
				getContentResolver().unregisterContentObserver(mVolumeObserver);
			}
			mVolumeObserver = new ContentObserver(mHandler) {

				@Override
				public void onChange(final boolean selfChange) {
					super.onChange(selfChange);
					if ((volControl != null) && (audioManager != null)) {
						final int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						volControl.setProgress(volume);
					}
				}
			};
			// VOLUME_SETTINGS is indexed by stream type, which yields the settings URI for the
			// music volume.
			getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.VOLUME_SETTINGS[AudioManager.STREAM_MUSIC]), false, mVolumeObserver);
			// Starting the service as well as binding it keeps it alive after this activity
			// unbinds.
			startService(new Intent(MainActivity.this, RadioService.class));
			displayAd();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = false;
		// Example: progress 7 becomes 8 on volume up, which sets the stream through
		// onProgressChanged. SeekBar clamps to 0..max, so presses at either end change nothing.
		// Returning true stops the default key handling from also changing the volume.
		volControl = (SeekBar) findViewById(R.id.volumebar);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			final int index = volControl.getProgress();
			volControl.setProgress(index + 1);
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			final int index = volControl.getProgress();
			volControl.setProgress(index - 1);
			handled = true;
		}
		return handled ? true : super.onKeyDown(keyCode, event);
	}

	/**
	 * Destroys the previous banner before building a new one because initialize() calls this again
	 * after each rotation. With ads off, the container is shrunk to zero size and hidden so it
	 * takes no room.
	 */
	void displayAd() {
		if (displayAd) {
			try {
				if (adView != null) {
					adView.destroy();
				}
				adView = new AdView(this);
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setAdUnitId(getString(R.string.admob_publisher_id));
				final LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
				layout.addView(adView);
				// Requests from the listed devices receive test ads.
				final AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("RQ1D612WH8H")
						.build();
				adView.loadAd(adRequest);
			} catch (final Exception e) {
				e.printStackTrace();
			}

		} else {
			final LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
			layout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			layout.setVisibility(View.INVISIBLE);
		}
	}

	void updatePlayTimer() {
		try {
			timeTextView.setText(radioService.getPlayingTime());
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// The timer ticks every 1000 ms on its own thread. Each tick posts to this handler because
		// views may only be touched on the main thread. onDestroy cancels the timer.
		final Handler handler = new Handler();
		timer = new Timer();
		final TimerTask doAsynchronousTask = new TimerTask() {

			@Override
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							timeTextView.setText(radioService.getPlayingTime());
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		};
		timer.schedule(doAsynchronousTask, 0, 1000);
	}

	public void onClickPlayStopButton(final View view) {
		// Counts as playing only after preparation finishes, so a press while connecting calls
		// play() again rather than stopping.
		if (radioService.isPlaying() && !radioService.isPreparingStarted()) {
			// If service is playing, stop it
			Log.d(TAG, "Stop button pressed...");
			radioService.stop();
			// Stopping clears the service's and the screen's track details and puts the station
			// logo back.
			resetMetadata();
			updateDefaultCoverImage();
		} else {
			// If service is paused or stopped, play it
			Log.d(TAG, "Play button pressed...");
			radioService.play();
		}
	}

	public void onClickVolumeButton(final View view) {
		if (isMuted) {
			unMute();
		} else {
			mute();
		}
	}

	void mute() {
		// Example: at volume 9 while playing, 9 is saved and the stream set to 0. The observer
		// then echoes 0 to the bar, and onProgressChanged keeps the mute because progress is not
		// above 0.
		if (radioService.isPlaying() && !radioService.isPreparingStarted()) {
			curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			volButton.setImageResource(R.drawable.mute);
		}
		isMuted = true;
	}

	void unMute() {
		// Restores the saved index directly; the observer then moves the bar to match.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
		isMuted = false;
		volButton.setImageResource(R.drawable.volume);
	}

	public void playNextStation() {
		// Stops first, then lets the service move to the adjacent station; playback is not
		// restarted here.
		radioService.stop();
		radioService.setNextStation();
	}

	public void playPreviousStation() {
		radioService.stop();
		radioService.setPreviousStation();
	}

	void updatePlayStopButtonImage() {
		if (radioService.isPlaying() && !radioService.isPreparingStarted()) {
			try {
				playStopButton.setImageResource(R.drawable.stop);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				playStopButton.setImageResource(R.drawable.play);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onClickImage(final View view) {
		// On the second click, shows the lyric if it has text, otherwise hides the panel, then
		// rearms for the next pair.
		if (!firstTouch) {
			if (lyricTextView.getText().length() != 0) {
				showLyric();
			} else {
				hideLyric();
			}
			firstTouch = true;
		} else {
			firstTouch = false;
		}

	}

	void updateDefaultCoverImage() {
		try {
			// Resolves the drawable named logo at run time from this package's resources.
			final int resID = getResources().getIdentifier("logo", "drawable", getPackageName());
			stationImageView.setImageResource(resID);
			albumTextView.setText("");
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	void updateAlbum() {
		final String album = radioService.getAlbum();
		final String artist = radioService.getArtist();
		final String track = radioService.getTrack();
		final Bitmap albumCover = radioService.getAlbumCover();
		try {
			albumTextView.setText(album);
			// The cover appears only when a bitmap exists and the artist or the track is
			// non-empty. Example: artist "" and track "" show the logo even with a cover.
			if ((albumCover != null) && !(artist.equals("") && track.equals(""))) { // Don't
																					// show
																					// image
																					// if
																					// nothing
																					// is
																					// playing
				stationImageView.setImageBitmap(albumCover);
				// Copies the album title that RaltatorInfoMusicData stored during its last lookup
				// into the service.
				radioService.setAlbum(RaltatorInfoMusicData.album);
				// Example: album 30 chars + artist 25 = 55 > 50, so the album line is cleared; 20
				// + 25 = 45 keeps it.
				if ((radioService.getAlbum().length() + radioService.getArtist().length()) > 50) {
					// If the album and artist text > 50
					// characters, remove album name
					albumTextView.setText(""); // Empty string
				}
			} else {
				updateDefaultCoverImage();
			}
			// The warning view is shown exactly when the lyric view holds text.
			if (lyricTextView.getText().length() != 0) {
				warningTextView.setVisibility(View.VISIBLE);
			} else {
				warningTextView.setVisibility(View.INVISIBLE);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	void updateMetadata() {
		final String artist = radioService.getArtist();
		final String track = radioService.getTrack();
		try {
			artistTextView.setText(artist);
			trackTextView.setText(track);
			// Clears the album line; updateAlbum fills it again when the info broadcast arrives.
			albumTextView.setText("");
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	void updateLyric() {
		try {
			// Fixed lyric line count on devices older than API 11
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				Log.i(TAG, "Setting lyric line number to 75, SDK_INT = " + Build.VERSION.SDK_INT);
				lyricTextView.setLines(75);
			}
			lyricTextView.setText(radioService.getLyric());
			// Scrolls back to the top so a new lyric starts at its first line.
			scrollView.fullScroll(ScrollView.FOCUS_UP);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	void hideLyric() {
		try {
			lyricTextView.setVisibility(View.INVISIBLE);
			scrollView.setVisibility(View.INVISIBLE);
			if (lyricTextView.getText().length() != 0) {
				warningTextView.setVisibility(View.VISIBLE);
			} else {
				warningTextView.setVisibility(View.INVISIBLE);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	void showLyric() {
		try {
			scrollView.setVisibility(View.VISIBLE);
			lyricTextView.setVisibility(View.VISIBLE);
			warningTextView.setVisibility(View.INVISIBLE);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	void resetMetadata() {
		try {
			radioService.resetMetadata();
			artistTextView.setText("");
			albumTextView.setText("");
			trackTextView.setText("");
			lyricTextView.setText("");
			// The lyric was just emptied, so this check always hides the warning.
			hideLyric();
			if (lyricTextView.getText().length() != 0) {
				warningTextView.setVisibility(View.VISIBLE);
			} else {
				warningTextView.setVisibility(View.INVISIBLE);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		if (radioService != null) {
			// Stops the service only when it is neither playing nor preparing, so active playback
			// continues after this screen closes.
			if (!radioService.isPlaying() && !radioService.isPreparingStarted()) {
				radioService.stopService(bindIntent);
			}
			try {
				unbindService(radioConnection);
			} catch (final Exception e) {
				Log.d(TAG, e.getMessage());
			}
		}
		if (adView != null) {
			adView.destroy();
		}
		if (mVolumeObserver != null) {
			getContentResolver().unregisterContentObserver(mVolumeObserver);
		}
		if (timer != null) {
			timer.cancel();
		}
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// Runs after the receiver, timer, observer and call listener are released, stripping
		// background callbacks from every view under the root.
		unbindDrawables(findViewById(R.id.RootView));
		Runtime.getRuntime().gc();
	}

	/**
	 * Recurses into children before removing them, so every level is cleared; a failure anywhere
	 * is printed and stops the walk.
	 */
	private void unbindDrawables(final View view) {
		// Release drawable callbacks and child views recursively
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// Unregister since the activity is not visible
		super.onPause();
		// A single unregisterReceiver removes all seventeen filter registrations made in onResume.
		if (radioUpdateReceiver != null) {
			unregisterReceiver(radioUpdateReceiver);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The inherited exit flag stops playback; otherwise playback continues after unbinding.
		// unbindService throws if the connection is not bound, which the catch absorbs.
		if (isExitMenuClicked) {
			radioService.stop();
		}
		try {
			unbindService(radioConnection);
		} catch (final Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Register receiver
		if (radioUpdateReceiver == null) {
			radioUpdateReceiver = new RadioUpdateReceiver();
		}
		registerReceiver(radioUpdateReceiver, new IntentFilter("CREATED"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("DESTROYED"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("STARTED"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("CONNECTING"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("START_PREPARING"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("PREPARED"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("PLAYING"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("PAUSED"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("STOPPED"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("STOPPED_OOPS"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("COMPLETED"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("ERROR"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("BUFFERING_START"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("BUFFERING_END"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("METADATA_UPDATED"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("INFOMUSIC_UPDATED"));
		registerReceiver(radioUpdateReceiver, new IntentFilter("INFOMUSIC_LYRIC_AVAILABLE"));
		// Resume radio service
		if (wasPlayingBeforePhoneCall) {
			radioService.play();
			wasPlayingBeforePhoneCall = false;
		}
		// Change station immediately
		if ((radioService != null) && isStationChanged) {
			if (radioService.getCurrentStationID() != stationID) {
				radioService.stop();
				radioService.setCurrentStationID(stationID);
				resetMetadata();
				updateDefaultCoverImage();
			}
			if (!radioService.isPlaying()) {
				radioService.play();
			}
			isStationChanged = false;
		}
	}

	void updateStatus() {
		final String status = radioService.getStatus();
		try {
			statusTextView.setText(status);
			// While the status contains "buffer" in any case, the button image is left as it is.
			if (!status.toLowerCase(Locale.getDefault()).contains("buffer")) {
				updatePlayStopButtonImage();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the service's broadcast actions to refreshes of the matching views.
	 */
	private class RadioUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Call different methods based on received broadcast
			switch (intent.getAction()) {
			case "CREATED":
				Log.d(TAG, "Player created");
				break;
			case "DESTROYED":
				updateDefaultCoverImage();
				updateMetadata();
				updateLyric();
				updateStatus();
				break;
			// ERROR logs, then falls through to the status refresh shared with the playback-state
			// actions.
			case "ERROR":
				Log.d(TAG, "RadioService received ERROR");
			case "STARTED":
			case "CONNECTING":
			case "START_PREPARING":
			case "PREPARED":
			case "BUFFERING_START":
			case "BUFFERING_END":
			case "PLAYING":
			case "PAUSED":
			case "STOPPED":
			case "COMPLETED":
				updateStatus();
				break;
			case "METADATA_UPDATED":
				updateMetadata();
				updateStatus();
				// New stream metadata puts the logo back until an info broadcast brings a cover.
				updateDefaultCoverImage();
				break;
			case "INFOMUSIC_UPDATED":
				updateAlbum();
				break;
			case "INFOMUSIC_LYRIC_AVAILABLE":
				updateLyric();
				break;
			case "STOPPED_OOPS":
				Log.d(TAG, "Received an Ooops from load balancer, will try next URL from station options...");
				// Advances to the next station entry and starts playing it.
				radioService.setNextStation();
				radioService.play();
				break;
			default:
				break;
			}
		}
	}
}
