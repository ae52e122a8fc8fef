/*
 * Opens an Instagram profile in the inherited web view screen.
 */
package br.com.raltator.android.player;

import android.os.Bundle;

import br.com.raltator.android.player.fm98.R;

public class InstagramActivity extends WebviewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl ("http://www.instagram.com/" + getResources().getString(R.string.instagram_id),
			getResources().getString(R.string.menu_instagram));
	}

}
