package com.microsoft.sqlserver.jdbc;

import java.io.Serializable;

/**
 * Parses an ERROR stream to capture a warning or an error.
 */
final class StreamError implements StreamPacket, Serializable {
    /** Packet type */
    int packetType = -86;

    /**
     * Informational error number
     * 
     * @see #getErrorNumber()
     */
    int errorNumber;

    /**
     * Error state
     * 
     * @see #getErrorState()
     */
    int errorState;

    /**
     * Error severity level
     * 
     * @see #getErrorSeverity()
     */
    int errorSeverity;

    /**
     * Message
     * 
     * @see #getMessage()
     */
    String errorMessage = "";

    /**
     * Constructs a packet
     * 
     * @param dataBuffer
     *            buffer holding TDS ERROR stream packet data
     * @param tdsVersion
     *            TDS version
     */
    StreamError(byte dataBuffer[], TDSVersion tdsVersion) {
        // Fixed layout from offset 0: 4-byte number, 1-byte state, 1-byte severity, then a 2-byte
        // character count. A 5-character message therefore ends at 8 + 10 = 18.
        int cur = 0;
        errorNumber = Util.readInt(dataBuffer, cur); // 0..3
        cur += 4;
        // State and severity are masked so they read as 0..255, not as signed bytes.
        errorState = dataBuffer[cur++] & 0xFF; // 4
        errorSeverity = dataBuffer[cur++] & 0xFF; // 5

        int errMsgLen = Util.readShort(dataBuffer, cur); // 6..7
        cur += 2;

        // A count of 0 leaves errorMessage as an empty string.
        StringBuffer errMsgBuffer = new StringBuffer();
        for (int i = 0; i < errMsgLen; ++i) {
            char convertedChar = (char) Util.readShort(dataBuffer, cur);
            cur += 2;
            errMsgBuffer.append(convertedChar);
        }

        errorMessage = new String(errMsgBuffer);
    }

    /**
     * Get the informational error number carried in this stream
     * 
     * @return error number
     */
    final int getErrorNumber() {
        return errorNumber;
    }

    /**
     * Get the error severity
     * 
     * @return error severity
     */
    final int getErrorSeverity() {
        return errorSeverity;
    }

    /**
     * Get the error state
     * 
     * @return error state
     */
    final int getErrorState() {
        return errorState;
    }

    /**
     * Get the error message
     * 
     * @return the message
     */
    final String getMessage() {
        return errorMessage;
    } // getMessage()

    final int getPacketType() {
        return packetType;
    }
}
