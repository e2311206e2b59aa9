/*
 * Listens on a multicast group for broadcasts from a POS server and turns them into callbacks on
 * an OnServerListener. The constructor opens and joins the socket with a receive timeout, start
 * launches one DataReceiver thread, and stop only clears the volatile mStarted flag that the
 * thread checks between receives. For each packet of at least the header length, doOnData reports
 * a database time stamp when the sender differs from the one remembered in mServer, then decodes
 * an optional call-display record after the header. All callbacks run on the receiver thread.
 */
package com.caldavik.pos.lib;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.EventListener;

public class CServerListener {

    private static final int BROADCAST_PORT = 20010;
    private static final String BROADCAST_ADDR = "224.1.2.5";
    /**
     * A receive that gets no data for 15 seconds ends in OnTimeout, which also lets the loop
     * notice stop.
     */
    private static final int BROADCAST_TIMEOUT = 15000;
    /**
     * Every accepted packet carries at least this header; anything after it is a call-display
     * record.
     */
    private static final int BROADCAST_HEAD_LEN = 140;

    private static final int BROADCAST_DATA_TYPE_RINGSTART = 3;
    private static final int BROADCAST_DATA_TYPE_RINGSTOP = 4;

    private String mServer;
    /**
     * Written by the caller's thread and by the receiver thread, hence volatile.
     */
    private volatile boolean mStarted;
    private DataReceiver mReceiver;
    private OnServerListener mListener;
    // multicast socket receiving the server broadcasts
    MulticastSocket socket = null;

    public interface OnServerListener extends EventListener {
        boolean OnChanged(String server, String type, long dataVer);
        void OnRingStrart(int page, String callerId);
        void OnRingStop(int page);
        void OnTimeout();
        void OnError(String errMsg);
    }

    public CServerListener() {
        mServer = null;
        try {
            // Errors are only logged; with socket left null the receiver thread ends on its first
            // receive through the outer catch and OnError.
            socket = new MulticastSocket(BROADCAST_PORT);
            socket.setSoTimeout(BROADCAST_TIMEOUT);
            InetAddress group = InetAddress.getByName(BROADCAST_ADDR);
            socket.joinGroup(group);
        } catch (IOException e) {
            CLogMgmt.writeError(1, this.getClass().getSimpleName(), new Exception(e.getMessage()));
        }
    }

    public void start() {
        // The flag keeps repeated start calls from launching a second receiver while one is
        // running.
        if (!mStarted) {
            mServer = "";
            mStarted = true;
            mReceiver = new DataReceiver();
            mReceiver.start();
        }
    }

    public void stop() {
        // The thread stops only after its current receive returns, which can take up to the socket
        // timeout.
        mStarted = false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void setListener(OnServerListener listener) {
        mListener = listener;
    }

    public OnServerListener getListener() {
        return mListener;
    }

    private class DataReceiver extends Thread {

        @Override
        public void run() {
            mServer = "";
            try {
                // One buffer and packet are reused for every receive; datagrams longer than 256
                // bytes are cut to that size.
                byte[] buff = new byte[256];
                DatagramPacket data = new DatagramPacket(buff, buff.length);
                while (mStarted) {
                    try {
                        socket.receive(data);
                        if (data.getLength() >= BROADCAST_HEAD_LEN) {
                            doOnData(data);
                        } else {
                            CLogMgmt.writeWarn(1, this.getClass().getSimpleName(), "Got the broadcast, but data is Wrong.");
                        }
                    } catch (SocketTimeoutException e) {
                        // pass and receive again, it's a timeout exception
                        CLogMgmt.writeWarn(1, this.getClass().getSimpleName(), "Listen timeout, " + e.getMessage());
                        // A timeout is not fatal: the listener is told and the loop keeps
                        // receiving while mStarted is true.
                        if(mListener != null) {
                            mListener.OnTimeout();
                        }
                    } catch (IOException e) {
                        CLogMgmt.writeError(1, this.getClass().getSimpleName(), new Exception(e.getMessage()));
                        if(mListener != null) {
                            mListener.OnError(e.getMessage());
                        }
                        // Any other socket error ends the thread; start must be called again to
                        // resume listening.
                        mStarted = false;
                        break;
                    }
                }
                // Clearing mServer makes the next session report the first server it hears.
                mServer = "";
            } catch (Exception e) {
                mStarted = false;
                CLogMgmt.writeError(1, this.getClass().getSimpleName(), new Exception(e.getMessage()));
                if(mListener != null) {
                    mListener.OnError(e.getMessage());
                }
            }
        }

        private void doOnData(DatagramPacket data) {
            if(mListener != null) {
                String server = data.getAddress().getHostAddress();
                ByteBuffer byteBuff = ByteBuffer.wrap(data.getData());
                // Only a change of sender triggers OnChanged, so repeated broadcasts from one
                // server are reported once.
                if (!server.equals(mServer)) {
                    mServer = server;
                    // Get the header updated version
                    byteBuff.position(4);
                    // Header bytes 4 to 9 hold year, month, day, hour, minute and second; the year
                    // is an offset added to 2000.
                    byte MDBYear = byteBuff.get();
                    byte MDBMonth = byteBuff.get();
                    byte MDBDay = byteBuff.get();
                    byte MDBHour = byteBuff.get();
                    byte MDBMin = byteBuff.get();
                    byte MDBSec = byteBuff.get();
                    String strServer = String.format("%s-%s-%s %s:%s:%s", 2000 + MDBYear, MDBMonth, MDBDay, MDBHour, MDBMin, MDBSec);
                    Date serverTime = MercuryPOSApp.strToDateTime(strServer);
                    // Returning true from OnChanged forgets the server, so its next broadcast is
                    // reported again.
                    if (mListener.OnChanged(mServer, "CaldavikDB", serverTime.getTime())) {
                        mServer = "";
                    }
                }
                // If have more data, means the date is call display
                if (data.getLength() > BROADCAST_HEAD_LEN) {
                    byte page;
                    byte func;
                    byte dataSize;
                    // Byte 140 gives the function type and byte 141 the length of the data that
                    // follows.
                    byteBuff.position(BROADCAST_HEAD_LEN);
                    func = byteBuff.get(); // Function type
                    dataSize = byteBuff.get(); // Data length
                    switch (func) {
                        case BROADCAST_DATA_TYPE_RINGSTART: // Ring page --> see the call display data
                            // A ring start carries one page byte and 16 caller-id bytes; any other
                            // length is ignored.
                            if (dataSize == 17) {
                                page = byteBuff.get();
                                // Get call ID, skip the page info.
                                byte[] bCallerID = new byte[16];
                                byteBuff.get(bCallerID, 0, 16);
                                // Decoded with the platform default charset; trim removes padding
                                // around the id.
                                String callerId = new String(bCallerID).trim();
                                mListener.OnRingStrart(page, callerId);
                            }
                            break;
                        case BROADCAST_DATA_TYPE_RINGSTOP: // Ring stop
                            // A ring stop carries only the page byte; any other length is ignored.
                            if (dataSize == 1) {
                                page = byteBuff.get();
                                mListener.OnRingStop(page);
                            }
                            break;
                        default: // No process, no other type.
                            break;
                    }
                }
            }
        }
    }
}
