package com.caldavik.pos.client;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the Android host (see ShadowModalHandler). On the paused main looper only a nested
 * Looper.loop() asks the queue for its next message; asking again after its handler threw ends
 * that loop.
 */
@Implements(value = MessageQueue.class, isInAndroidSdk = false)
public class ShadowModalMessageQueue extends ShadowPausedMessageQueue {
	private static final ThreadLocal<Message> loopMessage = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> endLoop = new ThreadLocal<>();

	@RealObject
	private MessageQueue queue;

	@Implementation
	protected Message next() {
		if (Boolean.TRUE.equals(endLoop.get())) {
			endLoop.remove();
			return null;
		}
		Message msg = reflector(QueueReflector.class, queue).next();
		if (Looper.getMainLooper().isCurrentThread())
			loopMessage.set(msg);
		return msg;
	}

	static boolean isLoopMessage(Message msg) {
		return msg != null && loopMessage.get() == msg;
	}

	static void endNestedLoop() {
		endLoop.set(true);
	}

	@ForType(MessageQueue.class)
	interface QueueReflector {
		@Direct
		Message next();
	}
}
