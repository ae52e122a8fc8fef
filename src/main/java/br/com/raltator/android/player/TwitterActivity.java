/*
 * Opens the station's profile page in the inherited WebView under the Twitter menu label, once the
 * base screen's onCreate has run.
 */
package br.com.raltator.android.player;

import android.os.Bundle;

import br.com.raltator.android.player.fm98.R;

public class TwitterActivity extends WebviewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The profile address is the base URL plus the twitter_id string resource.
		loadUrl ("http://www.twitter.com/" + getResources().getString(R.string.twitter_id),
			getResources().getString(R.string.menu_twitter));
	}

}
