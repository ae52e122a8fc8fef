// Stand-in for the ad SDK's AdView, which no registry here serves: a plain banner view that
// reaches no ad server and shows its ad unit id once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * Unlike the SDK's AdView, which is a ViewGroup, this is a TextView, and destroy releases nothing.
 */
public class AdView extends TextView {
	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		setMinHeight(adSize.height);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest adRequest) {
		setText(adUnitId);
	}

	public void destroy() {
	}
}
