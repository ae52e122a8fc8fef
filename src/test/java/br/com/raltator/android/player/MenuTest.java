/*
 * Covers the notification, menu navigation between screens, the web screens' addresses and titles,
 * and the exit flow. open picks a menu item, takes the intent the screen then started, and builds
 * that activity as Android would. It returns null when nothing was started, so tests can walk from
 * screen to screen.
 */
package br.com.raltator.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import br.com.raltator.android.player.fm98.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends AppTestBase {
	/**
	 * Parallel arrays: an item and the screen it opens share an index.
	 */
	static final int[] WEB_ITEMS = {R.id.website, R.id.facebook, R.id.twitter, R.id.instagram, R.id.youtube, R.id.about};
	static final Class<?>[] WEB_SCREENS = {WebsiteActivity.class, FacebookActivity.class, TwitterActivity.class, InstagramActivity.class, YoutubeActivity.class, AboutActivity.class};

	/** Picks the menu item on the screen and opens the screen it starts, as Android would. */
	@SuppressWarnings("unchecked")
	static Activity open(final Activity from, final int item) throws Exception {
		shadowOf(from).clickMenuItem(item);
		final Intent intent = shadowOf(from).getNextStartedActivity();
		// setup runs the opened screen through create, start and resume, with its starting intent.
		return intent == null ? null : Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	@Test
	public void playingShowsANotificationThatOpensTheMainScreen() throws Exception {
		click(R.id.PlayStopButton);
		idle(600);
		final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// No artist is known yet, so the text is the status.
		assertEquals("Tocando", notification.extras.getString(Notification.EXTRA_TEXT));
		// Sending the content intent starts the main screen.
		notification.contentIntent.send();
		assertEquals(MainActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachMenuItemOpensItsScreenOnce() throws Exception {
		for (int i = 0; i < WEB_ITEMS.length; i++) {
			final Activity screen = open(activity, WEB_ITEMS[i]);
			assertEquals(WEB_SCREENS[i], screen.getClass());
			// A screen's own item starts nothing, so each screen opens once.
			assertNull(open(screen, WEB_ITEMS[i]));
			// The radio item on any web screen returns to the main screen.
			shadowOf(screen).clickMenuItem(R.id.radio);
			assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(activity).clickMenuItem(R.id.radio);
		// On the main screen the radio item starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void webScreensLoadTheirAddressesUnderTheirMenuLabels() throws Exception {
		// Expected addresses, in WEB_ITEMS order.
		final String[] addresses = {activity.getString(R.string.website_url),
				"http://www.facebook.com/" + activity.getString(R.string.facebook_id),
				"http://www.twitter.com/" + activity.getString(R.string.twitter_id),
				"http://www.instagram.com/" + activity.getString(R.string.instagram_id),
				"https://www.youtube.com/" + activity.getString(R.string.youtubechannel_id),
				"http://www.radioplayer.example/mobile/about_app.html"};
		final int[] labels = {R.string.menu_website, R.string.menu_facebook, R.string.menu_twitter, R.string.menu_instagram, R.string.menu_youtube, R.string.menu_about};
		for (int i = 0; i < WEB_ITEMS.length; i++) {
			final Activity screen = open(activity, WEB_ITEMS[i]);
			// The WebView's last loaded address and the screen title must match the menu item.
			assertEquals(addresses[i], shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
			assertEquals(activity.getString(labels[i]), screen.getTitle().toString());
		}
	}

	@Test
	public void exitAsksAndSimClosesTheScreensAndStopsTheRadio() throws Exception {
		click(R.id.PlayStopButton);
		idle(600);
		// The main screen is paused and stopped as when another screen covers it.
		controller.pause().stop();
		final Activity screen = open(activity, R.id.website);
		shadowOf(screen).clickMenuItem(R.id.exit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Fechar o aplicativo?", shadowOf(dialog).getMessage().toString());
		// Declining keeps the screen open.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(10);
		assertFalse(screen.isFinishing());
		shadowOf(screen).clickMenuItem(R.id.exit);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(screen.isFinishing());
		// Coming back after a confirmed exit, the main screen finishes itself too.
		controller.restart().resume();
		assertTrue(activity.isFinishing());
		// Stopping it then leaves the radio stopped.
		controller.pause().stop();
		assertFalse(service.isPlaying());
	}
}
