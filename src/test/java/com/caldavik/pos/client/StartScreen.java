package com.caldavik.pos.client;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Reading the start screen as a person sees it. */
public final class StartScreen {
	private StartScreen() {
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > deadline)
				return false;
			Thread.sleep(50);
		}
	}

	/**
	 * Ends the start screen's background listeners, as the program's exit does, without ending
	 * the JVM that the next test runs in.
	 */
	public static void close(MercuryPOS pos) throws ReflectiveOperationException {
		for (String name : new String[] { "mServerListener", "mChangeNotifier", "mLicenseChecker" }) {
			Field field = MercuryPOS.class.getDeclaredField(name);
			field.setAccessible(true);
			Object part = field.get(pos);
			if (part == null)
				continue;
			for (Method m : part.getClass().getMethods())
				if (m.getName().equals("setListener"))
					m.invoke(part, (Object) null);
			part.getClass().getMethod("stop").invoke(part);
		}
	}

	public static boolean shows(MercuryPOS pos, int id) {
		return pos.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The texts of the visible text views and buttons, one a line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	public static void savePng(View root, String file) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
