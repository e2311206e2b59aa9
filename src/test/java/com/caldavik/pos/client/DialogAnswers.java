package com.caldavik.pos.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Answers the client's modal dialogs as a person would: each answer, queued before the call that
 * opens the dialog, is taken on the main looper by the next alert dialog that shows.
 */
public final class DialogAnswers {
	private static final long WAIT_MS = 30000;
	private static final Set<Dialog> answered = Collections.newSetFromMap(new IdentityHashMap<>());
	/** Texts of the dialogs answered, in order. */
	public static final List<String> seen = new CopyOnWriteArrayList<>();

	private DialogAnswers() {
	}

	public static void reset() {
		answered.clear();
		seen.clear();
	}

	/** The next dialog gets this action (run on the main thread). */
	public static void next(Consumer<AlertDialog> action) {
		long deadline = System.currentTimeMillis() + WAIT_MS;
		Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable() {
			public void run() {
				AlertDialog dialog = pending();
				if (dialog != null) {
					answered.add(dialog);
					seen.add(text(dialog));
					action.accept(dialog);
				} else if (System.currentTimeMillis() < deadline) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return;
					}
					main.post(this);
				}
			}
		});
	}

	/** The next dialog is answered with this button (AlertDialog.BUTTON_POSITIVE, ...). */
	public static void press(int whichButton) {
		next(d -> d.getButton(whichButton).performClick());
	}

	/** The next dialog gets this text in the view with this id, then OK. */
	public static void type(int viewId, String text) {
		next(d -> {
			((TextView) d.findViewById(viewId)).setText(text);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});
	}

	private static AlertDialog pending() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() && !answered.contains(d))
				return (AlertDialog) d;
		}
		return null;
	}

	/** The title, message and button texts of a dialog. */
	public static String text(AlertDialog d) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { android.R.id.title, android.R.id.message }) {
			TextView v = d.findViewById(id);
			if (v != null && v.getText().length() > 0)
				sb.append(v.getText()).append('\n');
		}
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
			Button b = d.getButton(which);
			if (b != null && b.getVisibility() == android.view.View.VISIBLE && b.getText().length() > 0)
				sb.append('[').append(b.getText()).append("] ");
		}
		return sb.toString().trim();
	}
}
