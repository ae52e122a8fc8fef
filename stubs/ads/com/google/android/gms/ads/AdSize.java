// Stand-in for the ad SDK's AdSize: only the banner size that MainActivity asks for.
package com.google.android.gms.ads;

/**
 * SMART_BANNER is a fixed height of 50 here, while the SDK's smart banner fits the screen.
 */
public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int height;

	private AdSize(int height) {
		this.height = height;
	}
}
