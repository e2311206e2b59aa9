/*
 * Stand-in for an IDTech Bluetooth magnetic stripe reader (a device; not rebuilt): it answers the
 * command frames the client writes over the RFCOMM socket, 02 53 <function> <length> <data> 03
 * <xor of all bytes before it>, with ACK 06, or NACK 15 for a frame whose check byte is wrong.
 * Function 1A (MSR reading) with value 5 arms the reader: a swipe takes the track text of system
 * properties "stub.msr.track1" / "stub.msr.track2" (contents without sentinels) and, when either
 * is set, sends it a moment after the ACK as "%t1?;t2?"; while both are unset the reader waits for a
 * card. Any other value disarms it; a read still waiting for a card is aborted with a NACK.
 * Each reply waits until the client has taken the one before it, as replies that come apart in time
 * over the air reach it in separate reads. The reader stops when the client closes its side.
 */
package stub.device;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import stub.CardSwipe;

public class IdTechBtReader extends Thread {
	private static final int STX = 0x02, ETX = 0x03, ACK = 0x06, NACK = 0x15;
	private static final int MSR_READING = 0x1A, ARM = 5;
	private final DataInputStream fromClient;
	private final OutputStream toClient;
	private final InputStream clientInput;
	private boolean armed = false;

	/** clientInput: the client's end of the toClient stream. */
	public IdTechBtReader(InputStream fromClient, OutputStream toClient, InputStream clientInput) {
		super("IdTechBtReader");
		this.fromClient = new DataInputStream(fromClient);
		this.toClient = toClient;
		this.clientInput = clientInput;
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			int b;
			while ((b = fromClient.read()) >= 0) {
				if (b != STX)
					continue;
				int xor = STX;
				int[] head = new int[3];
				for (int i = 0; i < head.length; i++)
					xor ^= head[i] = fromClient.readUnsignedByte();
				byte[] data = new byte[head[2]];
				fromClient.readFully(data);
				for (byte d : data)
					xor ^= d & 0xff;
				int etx = fromClient.readUnsignedByte();
				if (etx != ETX || fromClient.readUnsignedByte() != (xor ^ ETX)) {
					send(new byte[] { NACK });
					continue;
				}
				boolean arm = head[1] == MSR_READING && data.length == 1 && data[0] == ARM;
				if (head[1] == MSR_READING && !arm && armed) {
					// the read waiting for a card is aborted
					armed = false;
					send(new byte[] { NACK });
					continue;
				}
				send(new byte[] { ACK });
				if (arm)
					swipe();
			}
		} catch (IOException | InterruptedException e) {
			// the client closed the connection
		}
		try {
			toClient.close();
		} catch (IOException e) {
		}
	}

	private void swipe() throws IOException, InterruptedException {
		String data = CardSwipe.tracks();
		armed = data.length() == 0;
		if (!armed) {
			// the card goes through a moment after the reader is armed
			Thread.sleep(300);
			send(data.getBytes());
		}
	}

	private void send(byte[] bytes) throws IOException, InterruptedException {
		while (clientInput.available() > 0)
			Thread.sleep(5);
		toClient.write(bytes);
		toClient.flush();
	}
}
