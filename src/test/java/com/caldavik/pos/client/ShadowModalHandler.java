package com.caldavik.pos.client;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Message;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowModalMessageQueue;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the Android host. The client's modal dialogs wait in a nested Looper.loop() that their
 * handler ends by throwing; Robolectric's paused main looper takes such a throw for a crash. A
 * throw from a message that a nested loop dispatched ends that loop instead, as on a device.
 */
@Implements(Handler.class)
public class ShadowModalHandler {
	@RealObject
	private Handler handler;

	@Implementation
	protected void dispatchMessage(Message msg) {
		boolean fromNestedLoop = ShadowModalMessageQueue.isLoopMessage(msg);
		try {
			reflector(HandlerReflector.class, handler).dispatchMessage(msg);
		} catch (RuntimeException e) {
			if (!fromNestedLoop)
				throw e;
			ShadowModalMessageQueue.endNestedLoop(e);
		}
	}

	@ForType(Handler.class)
	interface HandlerReflector {
		@Direct
		void dispatchMessage(Message msg);
	}
}
