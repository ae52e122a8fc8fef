/*
 * Opens the web view on the site URL and title read from string resources, once the base activity
 * is created.
 */
package br.com.raltator.android.player;

import android.os.Bundle;

import br.com.raltator.android.player.fm98.R;

public class WebsiteActivity extends WebviewActivity
{

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		  loadUrl(getResources().getString(R.string.website_url),
				  getResources().getString(R.string.menu_website));
	}
}
