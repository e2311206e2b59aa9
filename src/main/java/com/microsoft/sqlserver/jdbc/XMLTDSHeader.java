/*
 * Holds the schema information of an XML value as it moves between byte buffers and the type
 * metadata. readXMLTDSHeader fills the fields and reports the bytes consumed, and
 * writeXMLTDSHeader emits them back and reports the bytes written. The leading flag byte decides
 * whether any names follow, so a header without a schema is exactly one byte in both directions.
 */
package com.microsoft.sqlserver.jdbc;

/*
 * Reads and writes the TDS header that precedes an XML value: a schema-present flag and, if a schema is present, the database name and
 * the owning schema (each with a one-byte character count) and the XML schema collection (with a two-byte character count).
 */
final class XMLTDSHeader {
    /**
     * Set by read from whether the first byte is nonzero. Write emits it as 0x01 or 0x00, so any
     * other nonzero byte read in is written back as 0x01.
     */
    private boolean isSchemaPresent;

    private String databaseName;

    private String owningSchema;

    private String xmlSchemaCollection;

    /**
     * Parses immediately; the byte count is discarded, so a caller that needs it uses the
     * no-argument constructor and calls readXMLTDSHeader.
     */
    XMLTDSHeader(byte[] buffer, int offSet) throws SQLServerException {
        readXMLTDSHeader(buffer, offSet);
    }

    XMLTDSHeader() {

    }

    // returns the number of bytes read
    int readXMLTDSHeader(byte[] buffer, int offSet) throws SQLServerException {
        // Offsets are relative to offSet. With a schema and every count zero, the header is 1 + 1
        // + 1 + 2 = 5 bytes.
        int currentOffSet = 0;

        // Only a zero byte means no schema; any other value counts as present.
        if (0x00 == buffer[offSet]) {
            isSchemaPresent = false;
            currentOffSet++;
        } else {
            isSchemaPresent = true;
            currentOffSet++;
        }

        if (isSchemaPresent) {
            int size = buffer[offSet + currentOffSet] & 0xFF;
            currentOffSet++;

            // A zero count leaves the name null. A name of n characters takes 2n bytes.
            if (size > 0) {
                Util.checkSingleByteLength(size);
                databaseName = Util.readUnicodeString(buffer, offSet + currentOffSet, size * 2);
                currentOffSet += size * 2;
            }

            size = buffer[offSet + currentOffSet] & 0xFF;
            currentOffSet++;

            if (size > 0) {
                Util.checkSingleByteLength(size);

                owningSchema = Util.readUnicodeString(buffer, offSet + currentOffSet, size * 2);
                currentOffSet += size * 2;
            }

            // The collection's count is two bytes wide, unlike the one-byte counts of the two
            // names before it, and is checked with checkDoubleByteLength.
            size = Util.readShort(buffer, offSet + currentOffSet);
            currentOffSet += 2;

            if (size > 0) {
                Util.checkDoubleByteLength(size);

                xmlSchemaCollection = Util.readUnicodeString(buffer, offSet + currentOffSet, size * 2);
                currentOffSet += size * 2;
            }
        }

        return currentOffSet;
    }

    int writeXMLTDSHeader(byte[] buffer, int offSet) throws SQLServerException {

        int currentOffSet = 0;

        if (isSchemaPresent) {
            buffer[offSet + currentOffSet] = 0x01;
            currentOffSet++;

            if (null == databaseName) {
                buffer[offSet + currentOffSet] = 0;
                currentOffSet++;
            } else {
                int size = databaseName.length();
                Util.checkSingleByteLength(size);
                buffer[offSet + currentOffSet] = (byte) size;
                currentOffSet++;

                currentOffSet += Util.writeUnicodeString(buffer, offSet + currentOffSet, databaseName);
            }

            if (null == owningSchema) {
                buffer[offSet + currentOffSet] = 0;
                currentOffSet++;
            } else {
                int size = owningSchema.length();
                Util.checkSingleByteLength(size);
                buffer[offSet + currentOffSet] = (byte) size;
                currentOffSet++;

                currentOffSet += Util.writeUnicodeString(buffer, offSet + currentOffSet, owningSchema);
            }

            // A null collection is written as a two-byte zero count, keeping the width that read
            // expects.
            if (null == xmlSchemaCollection) {
                buffer[offSet + currentOffSet] = 0;
                currentOffSet++;

                buffer[offSet + currentOffSet] = 0;
                currentOffSet++;
            } else {
                int size = xmlSchemaCollection.length();
                Util.checkDoubleByteLength(size);

                // The count is written low byte first, so 300 becomes 44 followed by 1.
                buffer[offSet + currentOffSet] = (byte) (size & 0xFF);
                currentOffSet++;

                buffer[offSet + currentOffSet] = (byte) ((size >> 8) & 0xFF);
                currentOffSet++;

                currentOffSet += Util.writeUnicodeString(buffer, offSet + currentOffSet, xmlSchemaCollection);
            }
        } else {
            // Without a schema, only the zero flag is written, and any names that are set are
            // ignored.
            buffer[offSet + currentOffSet] = 0x00;
            currentOffSet++;
        }

        return currentOffSet;
    }
}
