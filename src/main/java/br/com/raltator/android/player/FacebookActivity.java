/*
 * Shows the station's profile page in the WebView that the base screen sets up, titled with the
 * Facebook menu label; loadUrl must follow super.onCreate.
 */
package br.com.raltator.android.player;

import android.os.Bundle;

import br.com.raltator.android.player.fm98.R;

public class FacebookActivity extends WebviewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The profile address is the base URL plus the facebook_id string resource.
		loadUrl ("http://www.facebook.com/" + getResources().getString(R.string.facebook_id),
			getResources().getString(R.string.menu_facebook));
	}

}
