/*
 * Plays against a StandInStation opened for each test and checks stream titles, the track info
 * lookup, the lyric gestures, the fallback from a full option and the XML parser. The tests expect
 * its stream to announce Artista Um, Artista Dois and Artista Três in turn.
 */
package br.com.raltator.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import br.com.raltator.android.player.fm98.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInStation;

public class StationTest extends AppTestBase {
	StandInStation station;

	@Before
	public void startStation() throws Exception {
		station = new StandInStation(1500);
	}

	@After
	public void stopStation() {
		service.stop();
		station.stop();
	}

	ImageView cover() {
		return (ImageView) activity.findViewById(R.id.stationImageView);
	}

	/**
	 * The album label fills only from the second, slower update, so waiting on it means cover and
	 * lyric are in as well.
	 */
	void playUntilFirstTrackInfo() throws Exception {
		click(R.id.PlayStopButton);
		waitFor(() -> text(R.id.albumTextView).equals("Álbum Um"));
	}

	@Test
	public void streamTitlesFillArtistAndTrackAtEachNewTrack() throws Exception {
		click(R.id.PlayStopButton);
		// waitFor is needed because titles arrive through the reader thread and then the main
		// looper.
		waitFor(() -> text(R.id.artistTextView).equals("Artista Um"));
		assertEquals("Primeira Canção", text(R.id.trackTextView));
		waitFor(() -> text(R.id.artistTextView).equals("Artista Dois"));
		assertEquals("Segunda Canção", text(R.id.trackTextView));
	}

	@Test
	public void trackInfoShowsCoverAlbumAndLyricHintAndKeepsTheLogoForAnUnknownTrack() throws Exception {
		playUntilFirstTrackInfo();
		// A width of 200 shows the album's own image was used.
		assertEquals(200, ((BitmapDrawable) cover().getDrawable()).getBitmap().getWidth());
		// The visible warning label is the hint that a lyric is available.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.warningTextView).getVisibility());
		waitFor(() -> text(R.id.artistTextView).equals("Artista Três"));
		// The unknown third track leaves a null cover; idle lets the screen apply it.
		waitFor(() -> service.getAlbumCover() == null);
		idle(10);
		assertEquals(R.drawable.logo, shadowOf(cover().getDrawable()).getCreatedFromResId());
		assertEquals("", text(R.id.albumTextView));
	}

	@Test
	public void secondTapOnTheCoverShowsTheLyricAndDoubleTapHidesIt() throws Exception {
		playUntilFirstTrackInfo();
		final View lyric = activity.findViewById(R.id.lyricTextView);
		// One tap does not show the lyric; a second one does.
		click(R.id.stationImageView);
		assertEquals(View.INVISIBLE, lyric.getVisibility());
		click(R.id.stationImageView);
		assertEquals(View.VISIBLE, lyric.getVisibility());
		assertEquals("Eu disse sim ao mar", text(R.id.lyricTextView));
		// Two quick ACTION_DOWN touches count as a double tap and hide it.
		for (int i = 0; i < 2; i++) {
			lyric.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		}
		assertEquals(View.INVISIBLE, lyric.getVisibility());
	}

	@Test
	public void fullStationOptionFallsBackToTheNextOne() throws Exception {
		// Marks option 0 as full; the app is expected to move on to option 1 and play there.
		station.full.add(activity.getResources().getStringArray(R.array.station_options)[0]);
		click(R.id.PlayStopButton);
		waitFor(() -> text(R.id.artistTextView).length() > 0);
		assertEquals(1, service.getCurrentStationID());
		assertTrue(service.isPlaying());
	}

	@Test
	public void parserTakesImagesPerEntityAndDropsQuotesAndBackslashes() {
		// The parser is used directly, without playing.
		final RaltatorXMLParser parser = new RaltatorXMLParser();
		assertTrue(parser.getData("Artista Um", "Primeira Canção"));
		assertTrue(parser.album_imageextralarge.endsWith("/cover.png"));
		assertTrue(parser.artist_imageextralarge.endsWith("/artist.png"));
		assertEquals("Primeira Canção", parser.track_title);
		assertEquals("Eu disse sim ao mar", parser.track_lyric);
		// An album with no image elements gives the artist's image as the cover.
		assertEquals(160, RaltatorInfoMusicData.getCoverImageFromTrack("Artista Dois", "Segunda Canção").getWidth());
		assertEquals("Álbum Dois", RaltatorInfoMusicData.album);
		assertNull(RaltatorInfoMusicData.getCoverImageFromTrack("Artista Três", "Faixa Desconhecida"));
	}
}
