// Stand-in for the Google Mobile Ads SDK's AdListener, which no registry here serves: the
// callbacks that ChessActivity overrides, never called since no ad is shown.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
