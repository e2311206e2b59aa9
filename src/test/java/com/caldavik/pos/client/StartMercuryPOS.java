package com.caldavik.pos.client;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.PosHost;

/**
 * The start (README): the stand-ins on loopback, then MercuryPOS through its start sequence until
 * it settles; prints the texts on the screen and saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h800dp-mdpi")
public class StartMercuryPOS {
	@Test
	public void start() throws Exception {
		PosHost.start();
		AndroidHost.newProcess();
		AndroidHost.wifi(AndroidHost.MAC);
		// a person reads the licence check's answer and presses OK
		DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		MercuryPOS pos = Robolectric.buildActivity(MercuryPOS.class).setup().get();
		boolean settled = StartScreen.await(() -> StartScreen.shows(pos, R.id.btnRetry) || StartScreen.shows(pos, R.id.btnLogin)
				&& "Login".contentEquals(((android.widget.Button) pos.findViewById(R.id.btnLogin)).getText()), 60000);
		View root = pos.getWindow().getDecorView();
		System.out.println("---- start screen" + (settled ? "" : " (not settled after 60 s)") + " ----");
		System.out.print(StartScreen.texts(root));
		for (String dialog : DialogAnswers.seen)
			System.out.println("---- dialog answered ----\n" + dialog);
		String png = System.getProperty("startPng", "target/start-screen.png");
		StartScreen.savePng(root, png);
		System.out.println("---- picture: " + png);
		PosHost.stop();
	}
}
