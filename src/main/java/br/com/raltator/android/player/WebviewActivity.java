/*
 * Base for the menu's web screens: onCreate inflates the layout and keeps its WebView, and
 * subclasses then call loadUrl to set the title and address.
 */
package br.com.raltator.android.player;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.raltator.android.player.fm98.R;

/**
 * Tela base das páginas web do menu: mostra um endereço num WebView, com o título dado.
 */
public abstract class WebviewActivity extends BaseActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		webView = (WebView) findViewById(R.id.webview);
		// Links open inside this screen instead of the browser.
		webView.setWebViewClient(new WebViewClient());
	}

	/**
	 * Needs onCreate to have run first, since webView is null until then.
	 */
	protected void loadUrl(String url, String title) {
		setTitle(title);
		webView.loadUrl(url);
	}
}
