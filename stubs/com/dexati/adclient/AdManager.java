// Stand-in for the ad network's client library, which can't be had here: it has only the two
// calls Player makes, and no ad is ever ready, so nothing is shown.
package com.dexati.adclient;

import android.app.Application;

public class AdManager {

	public static boolean isAdReady(Application application) {
		return false;
	}

	public static void showAd() {
	}
}
