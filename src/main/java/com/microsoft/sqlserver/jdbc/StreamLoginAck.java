/*
 * Reads a login acknowledgement buffer once, at construction, into two public fields: a TDSVersion
 * built from the version bytes at indexes 1 and 2, and a dotted server version string. A UTF-16
 * name between them is skipped by its character count.
 */
package com.microsoft.sqlserver.jdbc;

final class StreamLoginAck implements StreamPacket {
    public TDSVersion tdsVersion;
    public String sSQLServerVersion;

    public int packetType = -83;

    public StreamLoginAck(byte[] orgBuffer) {
        processBytes(orgBuffer);
    }

    private void processBytes(byte[] orgBuffer) {
        int cur = 1;
        byte version1 = orgBuffer[cur++];
        byte version2 = orgBuffer[cur++];

        // versions above 7 are identified by the first version byte alone
        if (version1 > 7)
            tdsVersion = new TDSVersion(version1);
        else
            tdsVersion = new TDSVersion((byte) ((version1 * 0x10) + version2));

        // skip the rest of the TDS version
        cur += 2;

        // skip the program name
        int dataLen = orgBuffer[cur++];
        cur += dataLen * 2;

        byte major = orgBuffer[cur++];
        byte minor = orgBuffer[cur++];
        byte buildHi = orgBuffer[cur++];
        int buildLo = orgBuffer[cur++] & 0xFF;

        cur += 4;

        // The minor part is zero-padded to two digits, and the build joins its two bytes, so major
        // 1, minor 2, buildHi 1 and buildLo 3 yield "1.02.259".
        sSQLServerVersion = new StringBuffer().append(major).append(".")
        .append((minor > 9) ? "" : "0" ).append(minor).append(".")
        .append(buildHi*256 + buildLo).toString();
        
    }

}
