package org.robolectric.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the Android host (see com.caldavik.pos.client.ShadowModalHandler). On the paused main
 * looper only a nested Looper.loop() asks the queue for its next message. When the handler of a
 * message it dispatched has thrown, the throw leaves that Looper.loop() for the caller's catch, as
 * on a device. Robolectric's loop() takes a throw on the main looper for a crash and lets it out
 * of any other looper, so for that one throw the thread stands under a spare looper; the main
 * looper is given back as soon as Robolectric's loop() reports the throw to the queue. This class
 * sits in Robolectric's package for that report, which is package-private.
 */
@Implements(value = MessageQueue.class, isInAndroidSdk = false)
public class ShadowModalMessageQueue extends ShadowPausedMessageQueue {
	private static final ThreadLocal<Message> loopMessage = new ThreadLocal<>();
	private static final ThreadLocal<RuntimeException> thrown = new ThreadLocal<>();
	private static final ThreadLocal<Looper> mainLooper = new ThreadLocal<>();
	private static Looper spare;

	@RealObject
	private MessageQueue queue;

	@Implementation
	protected Message next() {
		RuntimeException e = thrown.get();
		if (e != null) {
			thrown.remove();
			mainLooper.set(Looper.myLooper());
			looperOfThread().set(spareLooper());
			throw e;
		}
		Message msg = reflector(QueueReflector.class, queue).next();
		if (Looper.getMainLooper().isCurrentThread())
			loopMessage.set(msg);
		return msg;
	}

	@Override
	void setUncaughtException(Throwable t) {
		Looper main = mainLooper.get();
		if (main == null) {
			super.setUncaughtException(t);
			return;
		}
		mainLooper.remove();
		looperOfThread().set(main);
	}

	public static boolean isLoopMessage(Message msg) {
		return msg != null && loopMessage.get() == msg;
	}

	/** The next call of next() by this thread's nested loop throws e. */
	public static void endNestedLoop(RuntimeException e) {
		thrown.set(e);
	}

	@SuppressWarnings("unchecked")
	private static ThreadLocal<Looper> looperOfThread() {
		try {
			java.lang.reflect.Field f = Looper.class.getDeclaredField("sThreadLocal");
			f.setAccessible(true);
			return (ThreadLocal<Looper>) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized Looper spareLooper() {
		if (spare == null) {
			Looper[] looper = new Looper[1];
			Thread t = new Thread(() -> {
				Looper.prepare();
				looper[0] = Looper.myLooper();
			});
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			spare = looper[0];
		}
		return spare;
	}

	@ForType(MessageQueue.class)
	interface QueueReflector {
		@Direct
		Message next();
	}
}
