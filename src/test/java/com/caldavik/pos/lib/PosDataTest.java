/*
 * Runs the client's start-up against a local server through PosSession.connect, which registers
 * the client and loads all data. The test then checks the registration row found by MAC and a
 * second registration that reuses the same id. It goes on to check the loaded menu, category and
 * table-group data, a rejected and an accepted login, and the rights the admin login grants.
 */
package com.caldavik.pos.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.caldavik.pos.client.AndroidHost;
import com.caldavik.pos.client.DialogAnswers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class PosDataTest {
	@Test
	public void registerLoadAndLogin() throws Exception {
		PosSession.connect();
		int clientId = MercuryPOSApp.appClientId;
		assertTrue(clientId > 0);
		assertEquals("Tablet 1", PosSession.value("select Caption from posClientInfo where MAC = ?", AndroidHost.MAC));
		// the next start finds the client again under its MAC
		assertTrue(MercuryPOSApp.isClientRegisted());
		// Registering again with false and no context must succeed and keep the client id that
		// connect assigned.
		assertTrue(MercuryPOSApp.registerClientInfo(false, null));
		assertEquals(clientId, MercuryPOSApp.appClientId);

		assertTrue(MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, 101) instanceof CMenuData);
		assertFalse(MercuryPOSApp.appCategories.isEmpty());
		assertFalse(MercuryPOSApp.appTableGroups.isEmpty());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A positive-button press is queued before the login calls, so a dialog they open is
		// answered without waiting.
		DialogAnswers.press(android.app.AlertDialog.BUTTON_POSITIVE);
		assertFalse(MercuryPOSApp.login(activity, "0000"));
		PosSession.login(activity, PosSession.ADMIN);
		// The admin password must log in as user 1, with a drawer assigned and the right to void
		// orders.
		assertEquals(1, MercuryPOSApp.appUserId);
		assertTrue(MercuryPOSApp.appDrawer != null && CRightMgmt.canVoidOrder());
	}
}
