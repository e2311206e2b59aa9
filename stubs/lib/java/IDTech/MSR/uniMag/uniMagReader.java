/*
 * Stand-in for IDTech.MSR.uniMag.uniMagReader of the IDTech UniMag SDK (not served by any
 * registry): an audio-jack card reader that is always plugged in. registerListen reports it
 * connected (onReceiveMsgConnected); startSwipeCard takes the track text of system properties
 * "stub.msr.track1" / "stub.msr.track2" (contents without sentinels) and, when either is set,
 * delivers it as onReceiveMsgCardData with the sentinels the reader adds ("%t1?;t2?"). While both
 * are unset nothing is swiped until stopSwipeCard. Callbacks arrive on the main looper.
 */
package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class uniMagReader {
	private final uniMagReaderMsg mCallback;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mListening = false;
	private volatile boolean mConnected = false;
	private volatile boolean mSwiping = false;
	private volatile boolean mReleased = false;
	private String mXmlPath;

	public uniMagReader(uniMagReaderMsg callback, Context context) {
		mCallback = callback;
	}

	public void setVerboseLoggingEnable(boolean enable) {
	}

	public void registerListen() {
		mListening = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListening && !mReleased && !mConnected) {
					mConnected = true;
					mCallback.onReceiveMsgConnected();
				}
			}
		});
	}

	public void unregisterListen() {
		mListening = false;
	}

	public boolean setXMLFileNameWithPath(String path) {
		mXmlPath = path;
		return true;
	}

	public boolean loadingConfigurationXMLFile(boolean updateFromServer) {
		return true;
	}

	public boolean startSwipeCard() {
		if (!mConnected || mReleased)
			return false;
		mSwiping = true;
		String data = stub.CardSwipe.tracks();
		if (data.length() > 0) {
			final byte[] cardData = data.getBytes();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mSwiping && !mReleased)
						mCallback.onReceiveMsgCardData((byte) 0, cardData);
				}
			});
		}
		return true;
	}

	public void stopSwipeCard() {
		mSwiping = false;
	}

	public boolean isSwipeCardRunning() {
		return mSwiping;
	}

	public void release() {
		mReleased = true;
		mSwiping = false;
		mConnected = false;
		mListening = false;
	}

	public String getInfoManufacture() {
		return "IDTECH";
	}

	public String getInfoModel() {
		return "UniMag";
	}

	public String getSDKVersionInfo() {
		return "stand-in";
	}
}
