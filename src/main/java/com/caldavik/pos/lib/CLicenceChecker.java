/*
 * Repeatedly sends a UDP request carrying the device's Wi-Fi MAC, client id and client name to
 * port 4102 on the app server. A 7-byte reply that starts with the ack command and has 0 in byte 3
 * counts as licensed. A background thread loops while mStarted is set, reusing one socket created
 * in the constructor. Each round sends, waits up to 5 seconds for a reply, and then sleeps 3
 * seconds. Outcomes go through doEvent, which updates MercuryPOSApp.appLicensed and notifies the
 * listener only when the state changes.
 */
package com.caldavik.pos.lib;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.EventListener;

public class CLicenceChecker {

    /**
     * The sum is 19+8+4+25+4+25+2 = 87, so only the first 87 bytes of the 256-byte buffer are
     * sent.
     */
    private static final short LICENCE_DATA_SIZE = (short) ((((((19 + 8) + 4) + 25) + 4) + 25) + 2);
    private static final int LICENCE_TIMEOUT = 5 * 1000;
    private static final int LICENCE_PORT = 4102;
    private static final byte CMD_LICENCE3 = 0x06;
    private static final byte CMD_LICENCE_ACK3 = (byte) 0x86;

    public interface OnLicenceCheckListener extends EventListener{
        public void OnChecked(boolean state);
    }

    private class Checker extends Thread{
        private byte[] buffSend = new byte[256];
        private DatagramPacket dataSend;

        private void buildSendPackage(){
            String mac = "";
            // Colons are dropped, and the loop stops one character early, so the final character
            // is never copied; "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEF".
            for (int i=0; i< MercuryPOSApp.appWifiMAC.length()-1; i++){
                if (MercuryPOSApp.appWifiMAC.charAt(i) != ':'){
                    mac += MercuryPOSApp.appWifiMAC.charAt(i);
                }
            }
            ByteBuffer buff = ByteBuffer.wrap(buffSend);
            buff.put(CMD_LICENCE3);
            // The header is a 1-byte command followed by a 2-byte length, written big-endian
            // because that is ByteBuffer's default.
            buff.putShort(LICENCE_DATA_SIZE);
            buff.put(mac.getBytes());
            // The MAC text starts at offset 3, and the client id always starts at offset 19
            // whatever the MAC's length.
            buff.position(19);
            buff.putInt(MercuryPOSApp.appClientId);
            // The client name starts at offset 23, encoded with the platform's default charset.
            buff.put(MercuryPOSApp.appClientName.getBytes());
            try{
                // If the host cannot be resolved, dataSend stays null. The first send then throws
                // outside the inner catches, so the outer catch reports unlicensed and the thread
                // ends.
                dataSend = new DatagramPacket(buffSend,LICENCE_DATA_SIZE, InetAddress.getByName(MercuryPOSApp.appServerAddr),LICENCE_PORT);
            }catch (UnknownHostException e){
                CLogMgmt.writeError(1,this.getClass().getSimpleName(),new Exception(e.getMessage()));
            }
        }

        @Override
        public void run() {
            try{
                buildSendPackage();
                byte[] buffRecv =new byte[32];
                DatagramPacket dataRecv = new DatagramPacket(buffRecv,buffRecv.length);
                // stop only clears this flag, so the thread exits after its current send, receive
                // or sleep finishes.
                while(mStarted){
                    try{
                        socket.send(dataSend);
                        socket.receive(dataRecv);
                        // Without a listener, replies are not evaluated and cannot set appLicensed
                        // true, but timeouts and errors still call doEvent(false).
                        if (mListener != null){
                            doEvent(dataRecv.getLength() == 7 && buffRecv[0] == CMD_LICENCE_ACK3 && buffRecv[3] == 0);
                        }
                        // The sleep runs only after a reply arrives; on a timeout the loop sends
                        // again right away.
                        sleep(3000);
                    }catch (SocketTimeoutException e){
                        doEvent(false);
                    }catch (IOException e){
                        CLogMgmt.writeError(1,this.getClass().getSimpleName(),new Exception(e.getMessage()));
                        doEvent(false);
                        break;
                    }
                }
            }catch (Exception e){
                doEvent(false);
            }
        }

    };

    private DatagramSocket socket = null;
    private Checker mChecker;
    private boolean mStarted;
    private OnLicenceCheckListener mListener;

    public CLicenceChecker(){
        try{
            socket = new DatagramSocket();
            socket.setSoTimeout(LICENCE_TIMEOUT);
        }catch (IOException e){
            CLogMgmt.writeError(1,this.getClass().getSimpleName(),new Exception(e.getMessage()));
        }
    }

    public void start(){
        if (!mStarted){
            mStarted = true;
            mChecker = new Checker();
            mChecker.start();
        }
    }

    public void stop(){
        mStarted = false;
    }

    public void setListener(OnLicenceCheckListener listener){
        mListener = listener;
    }

    public OnLicenceCheckListener getListener(){
        return mListener;
    }

    private void doEvent(boolean state){
        // Listeners hear only transitions; repeated results with the same state are ignored.
        if (MercuryPOSApp.appLicensed != state){
            MercuryPOSApp.appLicensed = state;
            if (mListener != null){
                mListener.OnChecked(state);
            }
        }
    }
}
