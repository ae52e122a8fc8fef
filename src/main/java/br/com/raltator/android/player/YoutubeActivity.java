/*
 * Opens the web view on the YouTube address formed from a channel id resource, titled with the
 * menu string.
 */
package br.com.raltator.android.player;

import android.os.Bundle;

import br.com.raltator.android.player.fm98.R;

public class YoutubeActivity extends WebviewActivity
{
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		  loadUrl("https://www.youtube.com/"+getResources().getString(R.string.youtubechannel_id),
				  getResources().getString(R.string.menu_youtube));
	}
}
