/*
 * Opens a fixed about page address in the inherited web view screen.
 */
package br.com.raltator.android.player;

import android.os.Bundle;

import br.com.raltator.android.player.fm98.R;

public class AboutActivity extends WebviewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The second argument is the menu_about string resource.
		loadUrl ("http://www.radioplayer.example/mobile/about_app.html",
			getResources().getString(R.string.menu_about));
	}

}
