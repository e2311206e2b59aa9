package com.caldavik.pos.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.caldavik.pos.lib.MercuryPOSApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Android host's state that the client reads at start: an active Wi-Fi network and its MAC. */
public final class AndroidHost {
	public static final String MAC = "0A:1B:2C:3D:4E:5F";

	private AndroidHost() {
	}

	/** The client's static state as a new process starts it (on a device each launch is a new process). */
	public static void newProcess() {
		MercuryPOSApp.appIsDirect = false;
		MercuryPOSApp.appDirectAddr = "";
		MercuryPOSApp.appServerConnected = false;
		MercuryPOSApp.appServerAddr = "N/A";
		MercuryPOSApp.appChangeNotified = false;
		MercuryPOSApp.appCallerIds.clear();
	}

	public static void wifi(String mac) {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}
}
