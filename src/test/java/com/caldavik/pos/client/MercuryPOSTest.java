package com.caldavik.pos.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.caldavik.pos.lib.MercuryPOSApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MercuryPOSTest {
	@Test
	public void startScreenShowsVersionAndConnectButton() {
		AndroidHost.wifi(AndroidHost.MAC);
		MercuryPOS pos = Robolectric.buildActivity(MercuryPOS.class).setup().get();
		String ver = pos.getString(R.string.app_ver);
		assertTrue(((TextView) pos.findViewById(R.id.labCopyRight)).getText().toString().startsWith("Professional Edition " + ver));
		assertEquals("Connect to Server", ((Button) pos.findViewById(R.id.btnLogin)).getText().toString());
		assertEquals(AndroidHost.MAC, MercuryPOSApp.appWifiMAC);
		assertTrue(new File(pos.getFilesDir().getParent(), "databases/mercurypos.db").exists());
		assertEquals(14, MercuryPOSApp.appFontSize);
	}
}
