/*
 * Reports whether the device has a data connection by asking the system ConnectivityManager for
 * its Wi-Fi and mobile entries; test() is true when either entry exists and is connected.
 */
package com.elletra.schedule.pristin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether Wi-Fi or mobile data is connected.
 */
public class CheckWiFiMobile {
	private Context mContext;
	
	public CheckWiFiMobile(Context context) {
		mContext = context;
	}
	
	public boolean test() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A null entry counts as not connected rather than failing.
		return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
	}
}
