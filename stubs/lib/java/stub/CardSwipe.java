/*
 * Part of the card-reader stand-ins: the card that is swiped, as a reader that adds the sentinels
 * sends it.
 */
package stub;

public final class CardSwipe {
	private CardSwipe() {
	}

	/**
	 * "%t1?;t2?" from the track text of system properties "stub.msr.track1" / "stub.msr.track2"
	 * (contents without sentinels); a track that is unset is left out, "" when both are.
	 */
	public static String tracks() {
		String track1 = System.getProperty("stub.msr.track1");
		String track2 = System.getProperty("stub.msr.track2");
		String data = "";
		if (track1 != null && !track1.isEmpty())
			data += "%" + track1 + "?";
		if (track2 != null && !track2.isEmpty())
			data += ";" + track2 + "?";
		return data;
	}
}
