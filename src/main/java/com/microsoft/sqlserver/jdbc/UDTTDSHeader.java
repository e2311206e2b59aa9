/*
 * Holds the header of a UDT value as it moves between byte buffers and the type metadata.
 * readUDTTDSHeader fills the fields and returns the bytes it consumed, which TypeInfo.init adds to
 * its own offset. writeUDTTDSHeader emits the four names and returns the bytes it wrote, so the
 * caller can advance in the same way.
 */
package com.microsoft.sqlserver.jdbc;

/*
 * Reads and writes the TDS header that precedes a UDT value: the maximum length, the database name, the schema name and the type name
 * (each with a one-byte character count) and the assembly qualified name (with a two-byte character count).
 */
final class UDTTDSHeader {
    private int maxLen;

    private String databaseName;

    private String schemaName;

    private String typeName;

    private String assemblyQualifiedName;

    /**
     * Parses immediately from buffer at offSet. The byte count is discarded, so a caller that must
     * advance past the header uses the no-argument constructor and calls readUDTTDSHeader itself.
     */
    UDTTDSHeader(byte[] buffer, int offSet) throws SQLServerException {
        readUDTTDSHeader(buffer, offSet);
    }

    /**
     * Leaves every field unset, so the names stay null until readUDTTDSHeader fills them.
     */
    UDTTDSHeader() {

    }

    String getAssemblyQualifiedName() {
        return assemblyQualifiedName;
    }

    String getDatabaseName() {
        return databaseName;
    }

    final int getMaxLen() {
        return maxLen;
    }

    String getSchemaName() {
        return schemaName;
    }

    String getTypeName() {
        return typeName;
    }

    // returns the number of bytes read
    int readUDTTDSHeader(byte[] buffer, int offSet) throws SQLServerException {
        // currentOffSet is relative to offSet, so the return value is the header's byte length;
        // with every count zero it is 2 + 1 + 1 + 1 + 2 = 7.
        int currentOffSet = 0;
        maxLen = Util.readShort(buffer, offSet);

        currentOffSet += 2;

        int size = buffer[offSet + currentOffSet] & 0xFF;
        currentOffSet++;

        // A zero count leaves the name null rather than empty. A name of n characters takes 2n
        // bytes, so a count of 3 consumes 6 bytes.
        if (size > 0) {
            Util.checkSingleByteLength(size);
            databaseName = Util.readUnicodeString(buffer, offSet + currentOffSet, size * 2);
            currentOffSet += size * 2;
        }

        size = buffer[offSet + currentOffSet] & 0xFF;
        currentOffSet++;
        if (size > 0) {
            Util.checkSingleByteLength(size);
            schemaName = Util.readUnicodeString(buffer, offSet + currentOffSet, size * 2);
            currentOffSet += size * 2;
        }

        size = buffer[offSet + currentOffSet] & 0xFF;
        currentOffSet++;
        if (size > 0) {
            Util.checkSingleByteLength(size);
            typeName = Util.readUnicodeString(buffer, offSet + currentOffSet, size * 2);
            currentOffSet += size * 2;
        }

        // The assembly name's count is two bytes wide, so it goes through checkDoubleByteLength
        // instead of the one-byte check used for the three names before it.
        size = Util.readShort(buffer, offSet + currentOffSet);
        currentOffSet += 2;
        if (size > 0) {
            Util.checkDoubleByteLength(size);
            assemblyQualifiedName = Util.readUnicodeString(buffer, offSet + currentOffSet, size * 2);
            currentOffSet += size * 2;
        }

        return currentOffSet;
    }

    /**
     * Writes the names in the order read expects them, with a null name becoming a zero count. The
     * return value sums the count bytes and what writeUnicodeString returns.
     */
    int writeUDTTDSHeader(byte[] buffer, int offSet) throws SQLServerException {

        int currentOffSet = 0;

        if (null == databaseName) {
            buffer[offSet + currentOffSet] = 0;
            currentOffSet++;
        } else {
            int size = databaseName.length();
            // The check runs before (byte) size, which keeps only the low eight bits; 300, for
            // instance, would be written as 44.
            Util.checkSingleByteLength(size);
            buffer[offSet + currentOffSet] = (byte) size;
            currentOffSet++;

            currentOffSet += Util.writeUnicodeString(buffer, offSet + currentOffSet, databaseName);
        }

        if (null == schemaName) {
            buffer[offSet + currentOffSet] = 0;
            currentOffSet++;
        } else {
            int size = schemaName.length();
            Util.checkSingleByteLength(size);
            buffer[offSet + currentOffSet] = (byte) size;
            currentOffSet++;

            currentOffSet += Util.writeUnicodeString(buffer, offSet + currentOffSet, schemaName);
        }

        if (null == typeName) {
            buffer[offSet + currentOffSet] = 0;
            currentOffSet++;
        } else {
            int size = typeName.length();
            Util.checkSingleByteLength(size);
            buffer[offSet + currentOffSet] = (byte) size;
            currentOffSet++;

            currentOffSet += Util.writeUnicodeString(buffer, offSet + currentOffSet, typeName);
        }

        // A null assembly name becomes a two-byte zero count, matching the width read expects for
        // this field.
        if (null == assemblyQualifiedName) {
            buffer[offSet + currentOffSet] = 0;
            currentOffSet++;
            buffer[offSet + currentOffSet] = 0;
            currentOffSet++;
        } else {
            int size = assemblyQualifiedName.length();
            Util.checkDoubleByteLength(size);

            // The count is written low byte first, so 300 becomes 44 followed by 1.
            buffer[offSet + currentOffSet] = (byte) (size & 0xFF);
            currentOffSet++;
            buffer[offSet + currentOffSet] = (byte) ((size >> 8) & 0xFF);
            currentOffSet++;
            currentOffSet += Util.writeUnicodeString(buffer, offSet + currentOffSet, assemblyQualifiedName);
        }

        return currentOffSet;
    }
}
