/*
 * Stand-in for IDTech.MSR.uniMag.uniMagReaderMsg of the IDTech UniMag SDK (not served by any
 * registry): the callbacks of uniMagReader.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {
	boolean getUserGrant(int type, String strMessage);

	void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);

	void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);

	void onReceiveMsgAutoConfigProgress(int percent);

	void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);

	void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn);

	void onReceiveMsgConnected();

	void onReceiveMsgDisconnected();

	void onReceiveMsgFailureInfo(int index, String strMessage);

	void onReceiveMsgProcessingCardData();

	void onReceiveMsgSDCardDFailed(String strSDCardFailed);

	void onReceiveMsgTimeout(String strTimeoutMsg);

	void onReceiveMsgToCalibrateReader();

	void onReceiveMsgToConnect();

	void onReceiveMsgToSwipeCard();
}
