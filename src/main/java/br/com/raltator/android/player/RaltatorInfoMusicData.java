/*
 * Looks up album title, lyric and a cover image for an artist and track, sharing results through
 * static fields. getCoverImageFromTrack asks RaltatorXMLParser for the track data, stores album
 * and lyric, picks an image URL, then downloads and decodes it. Any exception clears album and
 * returns null.
 */
package br.com.raltator.android.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

class RaltatorInfoMusicData {
	private static final String TAG = "Raltator InfoMusic Data";
	public static String lyric;
	public static String album;
	public static String artist;
	public static String track;

	private static String getCoverUrlFromTrack(final String artist, final String track) {
		final RaltatorXMLParser xmlParser = new RaltatorXMLParser();
		Log.i(TAG, "Getting image from track: " + artist + " - " + track);
		xmlParser.getData(artist, track);
		album = xmlParser.album_title;
		lyric = xmlParser.track_lyric;
		Log.i(TAG, "Track = " + xmlParser.track_title);
		Log.i(TAG, "Artist = " + xmlParser.artist_name);
		// Uses the artist's extra-large image when the album's large image URL is empty, otherwise
		// the album's extra-large one.
		return xmlParser.album_imagelarge.equals("") ? xmlParser.artist_imageextralarge : xmlParser.album_imageextralarge;
	}

	public static Bitmap getCoverImageFromTrack(final String artist, final String track) {
		try {
			final String imagepath = getCoverUrlFromTrack(artist, track);
			Log.i(TAG, "Got imagepath = " + imagepath);
			if (imagepath != null) {
				final URL url = new URL(imagepath);
				// The stream closes automatically; decodeStream returns null when the bytes are
				// not a decodable image.
				try (InputStream in = url.openConnection().getInputStream()) {
					return BitmapFactory.decodeStream(in);
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "No Cover Image Found");
		album = "";
		return null;
	}
}
