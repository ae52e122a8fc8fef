/*
 * Plays a station address with MediaPlayer and reports each state change in two ways: as a status
 * text for getStatus and as a broadcast named after the change. play starts an asynchronous
 * preparation plus a reader thread for stream titles. The MediaPlayer callbacks then move the
 * status on, and release ends it all. A session counter, bumped by every play and every release,
 * is captured by the reader thread and by each posted update, so work left from an earlier play
 * drops itself.
 */
package br.com.raltator.android.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import br.com.raltator.android.player.fm98.R;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Plays the current station option with MediaPlayer and broadcasts each state change under the
 * action names that MainActivity's receiver listens for. It reads the stream's ICY metadata on a
 * thread of its own and fetches the album, cover and lyric of each new track.
 */
public class RadioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {
	private static final String TAG = "Raltator RadioService";
	private static final int NOTIFICATION_ID = 1;
	private final IBinder binder = new RadioBinder();
	/**
	 * Built with the service, so it posts to the main looper; the reader thread hands every field
	 * change and broadcast to it.
	 */
	private final Handler handler = new Handler();
	private MediaPlayer mediaPlayer;
	/**
	 * Index into the station_options array; play reads the address at this index, and the next and
	 * previous setters wrap it.
	 */
	private int currentStationID = 0;
	/**
	 * True from the start of play, preparation included, until release; it is what makes a second
	 * play return early.
	 */
	private boolean playing = false;
	private boolean preparingStarted = false;
	/**
	 * Counts the plays and stops, so a metadata thread of an earlier play knows it is over.
	 */
	private int session = 0;
	/**
	 * The elapsedRealtime at which sound started; 0 means not playing, which getPlayingTime shows
	 * as 00:00:00.
	 */
	private long startTime = 0;
	private String status = "Parado";
	private String artist = "";
	private String track = "";
	private String album = "";
	private String lyric = "";
	private Bitmap albumCover;

	public class RadioBinder extends Binder {
		RadioService getService() {
			return RadioService.this;
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sendBroadcast(new Intent("CREATED"));
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		sendBroadcast(new Intent("STARTED"));
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop();
		sendBroadcast(new Intent("DESTROYED"));
		super.onDestroy();
	}

	/**
	 * The status is stored before the broadcast, so a receiver that calls getStatus on that action
	 * already sees the new text.
	 */
	private void setStatus(final String newStatus, final String action) {
		status = newStatus;
		sendBroadcast(new Intent(action));
	}

	/**
	 * Toca a opção atual da estação. Enquanto prepara, isPlaying() e isPreparingStarted() são
	 * verdadeiros; uma segunda chamada nesse tempo é ignorada.
	 */
	public void play() {
		// Also returns while sound is playing, so play never restarts a running stream; the caller
		// stops first.
		if (playing) {
			return;
		}
		final String address = getResources().getStringArray(R.array.station_options)[currentStationID];
		playing = true;
		preparingStarted = true;
		// This play's session, say 5 after a stop that left 4; the reader thread and its posts
		// carry it.
		final int playSession = ++session;
		setStatus("Conectando…", "CONNECTING");
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setDataSource(address);
			mediaPlayer.prepareAsync();
			sendBroadcast(new Intent("START_PREPARING"));
		} catch (final Exception e) {
			Log.d(TAG, "Cannot play " + address + ": " + e);
			// Any setup failure releases the partly built player and reports ERROR; the return
			// keeps the reader thread from starting.
			release("Erro ao conectar", "ERROR");
			return;
		}
		readMetadata(address, playSession);
	}

	public void stop() {
		release("Parado", "STOPPED");
	}

	/**
	 * Libera o player e encerra a reprodução, informando o novo estado.
	 */
	private void release(final String newStatus, final String action) {
		// Bumping the session ends the reader loop and voids queued posts: a play at session 5
		// released here makes 6, so posts carrying 5 change nothing.
		session++;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		playing = false;
		preparingStarted = false;
		startTime = 0;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		setStatus(newStatus, action);
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		sendBroadcast(new Intent("PREPARED"));
		mp.start();
		preparingStarted = false;
		startTime = SystemClock.elapsedRealtime();
		setStatus("Tocando", "PLAYING");
		showNotification();
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		// The what code goes into the status text; returning true marks the error handled, so
		// MediaPlayer does not go on to call onCompletion.
		release("Erro ao tocar (" + what + ")", "ERROR");
		return true;
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
		release("Parado", "COMPLETED");
	}

	@Override
	public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			setStatus("Buffering…", "BUFFERING_START");
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			setStatus("Tocando", "BUFFERING_END");
		}
		return false;
	}

	/**
	 * Lê os títulos ICY (StreamTitle='Artista - Música';) do stream numa thread própria, que
	 * termina quando a reprodução para. Uma página HTML no lugar do áudio é o "Oops" do
	 * balanceador de carga: para e envia STOPPED_OOPS.
	 */
	private void readMetadata(final String address, final int playSession) {
		// One thread per play; it ends when the session moves on, when the stream gives no
		// metadata interval, or on any exception.
		new Thread() {

			@Override
			public void run() {
				String title = "";
				try {
					final HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
					conn.setRequestProperty("Icy-MetaData", "1");
					final String type = conn.getContentType();
					if ((type != null) && type.startsWith("text/html")) {
						conn.disconnect();
						// release touches main-thread state, so it is posted; the session check
						// skips it if the user stopped or replayed meanwhile.
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (playSession == session) {
									release("Servidor lotado", "STOPPED_OOPS");
								}
							}
						});
						return;
					}
					// Number of audio bytes between metadata blocks; 0 when the header is absent,
					// which skips the loop.
					final int metaint = conn.getHeaderFieldInt("icy-metaint", 0);
					final DataInputStream in = new DataInputStream(conn.getInputStream());
					final byte[] audio = new byte[metaint];
					while ((metaint > 0) && (playSession == session)) {
						in.readFully(audio);
						// The length byte counts 16-byte units: 3 gives a 48-byte block, 0 an
						// empty one with no title.
						final byte[] meta = new byte[in.readUnsignedByte() * 16];
						in.readFully(meta);
						final String block = new String(meta, "UTF-8");
						// 13 is the length of StreamTitle=' and a missing tag gives -1 + 13 = 12,
						// which the start >= 13 test below rejects.
						final int start = block.indexOf("StreamTitle='") + 13;
						final int end = block.indexOf("';", start);
						if ((start >= 13) && (end >= 0) && !block.substring(start, end).equals(title)) {
							title = block.substring(start, end);
							// Splits at the first " - ": "Artista Um - Primeira Canção" gives
							// artist "Artista Um" and track "Primeira Canção"; with no dash the
							// artist is empty and the whole title is the track.
							final int dash = title.indexOf(" - ");
							// updateTrack runs on this thread, so reading pauses while the album
							// lookup works.
							updateTrack(playSession, dash < 0 ? "" : title.substring(0, dash), dash < 0 ? title : title.substring(dash + 3));
						}
					}
					conn.disconnect();
				} catch (final Exception e) {
					Log.d(TAG, "Metadata of " + address + " ended: " + e);
				}
			}
		}.start();
	}

	/**
	 * Mostra o novo título e busca álbum, capa e letra fora da thread principal.
	 */
	private void updateTrack(final int playSession, final String newArtist, final String newTrack) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (playSession == session) {
					artist = newArtist;
					track = newTrack;
					sendBroadcast(new Intent("METADATA_UPDATED"));
					showNotification();
				}
			}
		});
		// Blocks this reader thread; album and lyric are read from RaltatorInfoMusicData's static
		// fields right after the call that fills them.
		final Bitmap cover = RaltatorInfoMusicData.getCoverImageFromTrack(newArtist, newTrack);
		final String newAlbum = RaltatorInfoMusicData.album;
		final String newLyric = RaltatorInfoMusicData.lyric;
		// Cover, album and lyric are applied together only if the session still matches; a null
		// cover is stored too, clearing the earlier track's.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (playSession == session) {
					albumCover = cover;
					setAlbum(newAlbum);
					lyric = newLyric;
					// The lyric goes first, so the album update finds it and shows the hint.
					if (lyric.length() > 0) {
						sendBroadcast(new Intent("INFOMUSIC_LYRIC_AVAILABLE"));
					}
					sendBroadcast(new Intent("INFOMUSIC_UPDATED"));
				}
			}
		});
	}

	public void showNotification() {
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		final Notification.Builder builder;
		// Channels are required from API 26; creating one that already exists with these values
		// changes nothing, so it can repeat on every call.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, TAG);
		} else {
			builder = new Notification.Builder(this);
		}
		final Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		builder.setSmallIcon(R.drawable.logo)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(artist.equals("") ? status : artist + " - " + track)
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(playing);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	public boolean isPlaying() {
		return playing;
	}

	public boolean isPreparingStarted() {
		return preparingStarted;
	}

	public String getStatus() {
		return status;
	}

	public String getPlayingTime() {
		// Whole seconds since the start, split into hours, minutes and seconds: 3725 gives
		// 01:02:05.
		final long seconds = startTime == 0 ? 0 : (SystemClock.elapsedRealtime() - startTime) / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	public int getCurrentStationID() {
		return currentStationID;
	}

	public void setCurrentStationID(final int stationID) {
		currentStationID = stationID;
	}

	public void setNextStation() {
		currentStationID = (currentStationID + 1) % getResources().getStringArray(R.array.station_options).length;
	}

	public void setPreviousStation() {
		final int count = getResources().getStringArray(R.array.station_options).length;
		// Adding count before subtracting keeps the result non-negative: with two options, 0
		// becomes (0 + 2 - 1) % 2 = 1.
		currentStationID = (currentStationID + count - 1) % count;
	}

	public String getArtist() {
		return artist;
	}

	public String getTrack() {
		return track;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(final String album) {
		this.album = album == null ? "" : album;
	}

	public String getLyric() {
		return lyric;
	}

	public Bitmap getAlbumCover() {
		return albumCover;
	}

	public void resetMetadata() {
		artist = "";
		track = "";
		album = "";
		lyric = "";
		albumCover = null;
	}
}
