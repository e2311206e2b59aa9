package com.microsoft.sqlserver.jdbc;

import java.util.ArrayList;

/**
 * Parses a COLMETADATA stream to determine column information corresponding to the results of the active SELECT statement.
 */
final class StreamColumns implements StreamPacket {
    Column[] columns;

    int packetType = -127;

    /**
     * Reads the column count and then, for each column, its type info, an optional table name and
     * the column name. Returns the bytes consumed from dataOffset.
     */
    final int processBytes(byte bType, SQLServerConnection con, byte[] dataBuffer, int dataOffset, TDSVersion tdsVersion) throws SQLServerException {
        int startOffset = dataOffset;

        String globalTableName = "";
        ArrayList<Column> columnArrayList = new ArrayList<Column>();

        // number of columns; zero or negative means no column metadata follows
        int nColumns = Util.readShort(dataBuffer, dataOffset);
        short i = 0;
        dataOffset += 2;
        for (i = 0; i < nColumns; i++) {
            // call init, which reads the fixed full TDS typeinfo
            TypeInfo ti = new TypeInfo();
            dataOffset = ti.init(tdsVersion, dataOffset, dataBuffer);

            // TEXT, NTEXT and IMAGE data types have table name included.
            if (35 == ti.getTDSType() || 99 == ti.getTDSType() || 34 == ti.getTDSType()) {

                // 7.2 and later send the number of name parts first
                int nParts = 1;
                if (tdsVersion.isYukonOrLater()) {
                    // Parts are appended back to back with no separator between them.
                    nParts = dataBuffer[dataOffset++]; // count of following parts
                }

                // add all the parts together to get the full table name
                StringBuffer globalTableNameBuffer = new StringBuffer();
                for (int j = 0; j < nParts; j++) {
                    // Each part is a 2-byte character count followed by that many 2-byte
                    // characters, so a 3-character part consumes 2 + 6 = 8 bytes.
                    int partLength = Util.readShort(dataBuffer, dataOffset);
                    dataOffset += 2;
                    for (int n = 0; n < partLength; n++) {
                        globalTableNameBuffer.append((char) Util.readShort(dataBuffer, dataOffset));
                        dataOffset += 2;
                    }
                }
                globalTableName = new String(globalTableNameBuffer);
            }

            // read the column name
            int nameLen = dataBuffer[dataOffset++] & 0xFF;
            StringBuffer colNameBuffer = new StringBuffer(nameLen);
            for (int j = 0; j < nameLen; j++) {
                colNameBuffer.append((char) Util.readShort(dataBuffer, dataOffset));
                dataOffset += 2;
            }

            Column col = new Column(ti, colNameBuffer.toString(), globalTableName);
            columnArrayList.add(col);
        }

        // Sized from the loop counter, so a zero or negative count yields an empty array.
        columns = new Column[i];
        for (int j = 0; j < i; j++) {
            columns[j] = columnArrayList.get(j);
        }

        // number of bytes consumed
        return dataOffset - startOffset;
    }
}
