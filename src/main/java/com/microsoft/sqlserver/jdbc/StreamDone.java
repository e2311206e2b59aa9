package com.microsoft.sqlserver.jdbc;

/**
 * Parses a DONE stream to determine command completion.
 */
final class StreamDone implements StreamPacket {
    /** Completed command */
    private short curCmd;

    /** Type code for this token */
    static final byte DONE_TOKEN = (byte) 0xFD; // standard DONE

    /** Type code for this token */
    static final byte DONEINPROC_TOKEN = (byte) 0xFF; // DONE within a procedure

    static final short CMD_SELECT = (short) 0xC1;

    static final short CMD_EXECUTE = (short) 0xE0;

    static final byte DONEPROC_TOKEN = (byte) 0xFE; // DONE of a procedure

    /** Packet type */
    private byte packetType;

    /**
     * Completion status
     * 
     * @see TDS
     */
    private short status;

    /** Returned row count */
    private int rowCount;

    private int rowCountHigh;

    /** Return status--only set if haveRetStat is true */
    private int retStat;

    /** Whether the return status was set, and thus valid */
    private boolean isRetStatSet;

    /** Construct a stream packet */
    StreamDone(byte packetType) {
        // setData overwrites this value, so the packet type passed last wins.
        this.packetType = packetType;
    }

    /**
     * Get the command that completed
     * 
     * @return the completed command
     * @see TDS
     */
    final short getCurCmd() {
        return curCmd;
    }

    final byte getPacketType() {
        return packetType;
    }

    /**
     * Get the return status value
     * 
     * @return return status
     * @see #haveRetStat()
     */
    final int getRetStat() {
        // Meaningful only once haveRetStat returns true; until then it is 0.
        return retStat;
    }

    /**
     * Get the row count
     * 
     * @return row count
     */
    final int getRowCount() {
        return rowCount;
    }

    /**
     * Returns if the RsCount Bit is set in the DONE token.
     * 
     * @return TRUE if the RsCount bit is set
     */
    final boolean hasCount() {
        return (status & 0x10) != 0;
    }

    /**
     * Returns if return status was set.
     * 
     * @return TRUE if the return status was set
     */
    final boolean haveRetStat() {
        return isRetStatSet;
    }

    final boolean isFinal() {
        // Final means the "More" bit is NOT set.
        return 0 == (status & 1);
    }

    /**
     * Always the negation of isFinal, since both test bit 0 of status.
     */
    final boolean moreResults() {
        return (status & 1) != 0;
    }

    /**
     * Fields are read in wire order: 2-byte status, 2-byte command, then 4-byte row count. A width
     * change here shifts every later field.
     */
    void setData(byte packetType, byte[] dataBuffer, int dataOffset, TDSVersion tdsVersion) {
        this.packetType = packetType;
        status = Util.readShort(dataBuffer, dataOffset);
        dataOffset += 2;
        curCmd = Util.readShort(dataBuffer, dataOffset);
        dataOffset += 2;
        rowCount = Util.readInt(dataBuffer, dataOffset);
        dataOffset += 4;
        // Before 7.2 the token ends after the 4-byte row count, so only 7.2 and later read
        // further.
        if (tdsVersion.isYukonOrLater()) {
            // high 4 bytes of the 8-byte row count
            rowCountHigh = Util.readInt(dataBuffer, dataOffset);
            dataOffset += 4;
        }
    }

    /**
     * Sets the return value.
     * 
     * @param ret_stat
     *            the return value
     */
    final void setRetStat(int ret_stat) {
        // From here on haveRetStat reads true; nothing in this class sets it back.
        retStat = ret_stat;
        isRetStatSet = true;
    }

    final boolean wasCanceled() {
        // Bit 0x20 of status reports that the command was cancelled.
        return (status & 0x20) != 0;
    }
}
