package com.microsoft.sqlserver.jdbc;

import java.text.MessageFormat;

/**
 * Information about a single column's data type that is derived from the TDS COLMETADATA token. There should be a separate TypeInfo object
 * for each column in a TDS. This class brings together all the data type related information about a column.
 */
final class TypeInfo {
    /** Column user type */
    private int userType;

    /** flags */
    private short flags;

    /**
     * Values returned by getUpdatability, which reads bits 2 and 3 of flags.
     */
    static int UPDATABLE_READ_ONLY = 0;
    static int UPDATABLE_READ_WRITE = 1;
    static int UPDATABLE_UNKNOWN = 2;

    /** TDS type */
    private int tdsType;

    private int nativeType;

    /** Size in bytes of the value length that follows the TDS type */
    private int valueLengthSize;

    /**
     * Maximum value length
     * 
     * For MAX data types ( ex. nvarchar(max) ), the max data length is represented by 0xFFFF.
     */
    private int maxLength;

    /** Decimal precision */
    private int precision;

    /** Decimal scale */
    private int scale;

    /** SQL COLLATION value */
    private SQLCollation collation;

    /**
     * Set for UDT and XML, and for the 0xFFFF-length VARCHAR, NVARCHAR and VARBINARY forms.
     */
    private boolean isPLPType;

    private UDTTDSHeader udtTDSHeader;

    private XMLTDSHeader xmlTDSHeader;

    /**
     * Completes construction of this TypeInfo object by reading TDS data from a stream.
     * 
     * @param tdsVersion
     *            TDS version
     * @param currentOffset
     *            index into packet's data buffer
     * @param COLINFOStream
     *            byte buffer holding packet's data
     * @return the byte offset of the data (if any) following this TypeInfo object
     * @throws SQLServerException
     */
    int init(TDSVersion tdsVersion, int currentOffset, byte[] COLINFOStream) throws SQLServerException {
        // True if TDS type and length are followed by a collation
        boolean hasCollation = false;

        // True if TDS type and length are followed by precision and scale
        boolean hasPrecisionAndScale = false;

        // Fields are reset before parsing because init can run again on an existing object, as
        // StreamRetValue does with a parameter's TypeInfo. Values from a previous call would
        // otherwise survive for types that do not set them.
        userType = 0;
        tdsType = 0;
        nativeType = 0;
        maxLength = 0;
        valueLengthSize = 0;
        precision = 0;
        scale = 0;
        isPLPType = false;
        udtTDSHeader = null;
        xmlTDSHeader = null;
        collation = null;

        // for 2005 0-3 bytes are user type and 4-5 bytes is flags
        if (tdsVersion.isYukonOrLater()) {
            userType = Util.readInt(COLINFOStream, currentOffset);
            currentOffset += 4;
        } // for Shiloh 0-1 bytes are usertype and 2-3 bytes are flags
        else {
            userType = Util.readShort(COLINFOStream, currentOffset);
            currentOffset += 2;
        }

        flags = Util.readShort(COLINFOStream, currentOffset);
        currentOffset += 2;

        // Read unsigned, so codes above 127 such as 231 match their cases.
        tdsType = COLINFOStream[currentOffset++] & 0xFF;

        // Read the value length size as specified by TDS
        switch (tdsType) {
            // IMAGE is a big type (4-byte data length)
            case 34:
                valueLengthSize = 4;
                break;

            // TEXT and NTEXT are big types (4-byte data length) with a collation
            case 35:
            case 99:
                hasCollation = true;
                valueLengthSize = 4;
                break;

            // GUID, INTN, BITN, FLTN, MONEYN and DATETIMN have a 1-byte data length
            case 36:
            case 38:
            case 104:
            case 109:
            case 110:
            case 111:
                valueLengthSize = 1;
                break;

            // fixed-length types
            case 48:
            case 50:
                maxLength = 1;
                break;
            case 52:
                maxLength = 2;
                break;
            case 56:
            case 58:
            case 59:
            case 122:
                maxLength = 4;
                break;
            case 60:
            case 61:
            case 62:
            case 127:
                maxLength = 8;
                break;

            // SQL_VARIANT is not supported
            case 98:
                SQLServerException.makeFromDriverError(null, null, SQLServerException.getErrString("R_variantNotSupported"), null, false);
                SQLServerException.makeFromDriverError(null, null, SQLServerException.getErrString("R_unrecognizedDataType"), null, false);
                break;

            // DECIMALN and NUMERICN have a 1-byte data length followed by precision and scale
            case 106:
            case 108:
                hasPrecisionAndScale = true;
                valueLengthSize = 1;
                break;

            // VARBINARY and BINARY have a 2-byte data length
            case 165:
            case 173:
                valueLengthSize = 2;
                break;

            // VARCHAR, CHAR, NVARCHAR and NCHAR have a 2-byte data length and a collation
            case 167:
            case 175:
            case 231:
            case 239:
                hasCollation = true;
                valueLengthSize = 2;
                break;

            // UDT type
            case 240:
                // The UDT length is fixed at 8000. The header reader returns the bytes it used,
                // which advance the offset.
                maxLength = 8000;
                isPLPType = true;
                udtTDSHeader = new UDTTDSHeader();
                currentOffset += udtTDSHeader.readUDTTDSHeader(COLINFOStream, currentOffset);
                break;

            // XMLTYPE
            case 241:
                // XML sends no length of its own, so maxLength stays 0 from the reset.
                isPLPType = true;
                xmlTDSHeader = new XMLTDSHeader();
                currentOffset += xmlTDSHeader.readXMLTDSHeader(COLINFOStream, currentOffset);
                break;

            // Default is an illegal type
            default:
                SQLServerException.makeFromDriverError(null, null, SQLServerException.getErrString("R_unrecognizedDataType"), null, false);
                break;
        }

        // Read the maximum value length, if any
        if (1 == valueLengthSize) {
            // Masked so a length byte of 0xFF reads as 255, not -1.
            maxLength = 0xff & COLINFOStream[currentOffset++];

        } else if (2 == valueLengthSize) {
            // Masked to 0..65535 so the 0xFFFF MAX marker compares correctly below.
            maxLength = 0xffff & Util.readShort(COLINFOStream, currentOffset);
            currentOffset += 2;

            // varchar(max), nvarchar(max) and varbinary(max) are sent as PLP
            if (0xffff == maxLength && (167 == tdsType || 231 == tdsType || 165 == tdsType)) {
                isPLPType = true;
            }
        } else if (4 == valueLengthSize) {
            maxLength = Util.readInt(COLINFOStream, currentOffset);
            currentOffset += 4;
        }

        // The collation follows the length and comes before precision and scale; this order must
        // match the stream.
        if (hasCollation) {
            collation = new SQLCollation();
            currentOffset += collation.readCollation(COLINFOStream, currentOffset);
        }

        // Only DECIMALN and NUMERICN send precision and scale. Every other type derives them from
        // tdsType and maxLength.
        if (hasPrecisionAndScale) {
            precision = 0xff & COLINFOStream[currentOffset++];
            scale = 0xff & COLINFOStream[currentOffset++];
        } else {
            setPrecisionAndScaleFromType();
        }

        // Derived last, once maxLength is final, because the result depends on both values.
        nativeType = DataTypes.deriveType(tdsType, maxLength);

        return currentOffset;
    }

    /**
     * Gets the charset to be used to encode/decode String data for this column.
     * 
     * @return the charset
     * @throws SQLServerException
     */
    String getCharset() throws SQLServerException {
        // Without a collation there is no charset, so this throws rather than returning null.
        Object[] msgArgs = { new Integer(0) };
        if (null == collation) {
            MessageFormat form = new MessageFormat(SQLServerException.getErrString("R_charSetNotAvailableForColumn"));

            throw new SQLServerException(null, form.format(msgArgs), null, 0, false);
        }

        return collation.getCharset();
    }

    /**
     * Gets the maximum value length.
     */
    int getMaxLength() {
        return maxLength;
    }

    /**
     * Gets the java.sql.Types type code for this column.
     */
    int getNativeType() {
        return nativeType;
    }

    int getPrecision() {
        return precision;
    }

    SQLCollation getSQLCollation() {
        return collation;
    }

    /**
     * Gets the decimal scale value, if appropriate for this column's data type.
     */
    int getScale() {
        return scale;
    }

    /**
     * Gets the TDS data type for this column.
     */
    int getTDSType() {
        return tdsType;
    }

    UDTTDSHeader getUDTTDSHeader() {
        return udtTDSHeader;
    }

    /**
     * Gets the updatability status fore this column.
     * 
     * @return One of: UPDATABLE_READ_ONLY, UPDATABLE_READ_WRITE, or UPDATABLE_UNKNOWN.
     */
    int getUpdatability() {
        // Bits 2 and 3 of flags, e.g. flags 0x0004 gives 1, which is UPDATABLE_READ_WRITE.
        return (flags >> 2) & 0x3;
    }

    // for 2005 and later user type is 4 bytes...
    // prior it is 2 bytes
    int getUserType() {
        return userType;
    }

    int getValueLengthSize() {
        return valueLengthSize;
    }

    XMLTDSHeader getXMLTDSHeader() {
        return xmlTDSHeader;
    }

    /**
     * Gets the "case-sensitive" status for this column.
     * 
     * @return true if the column is of case-sensitive data type; otherwise false.
     */
    boolean isCaseSensitive() {
        return (2 == (flags & 2));
    }

    /**
     * Gets the IDENTITY status for this column.
     * 
     * @return true if the column is an IDENTITY column; otherwise false.
     */
    boolean isIdentity() {
        return (16 == (flags & 0x10));
    }

    /**
     * Gets the nullability status for this column.
     * 
     * @return true for columns entitled to return NULL; false if NULL cannot be returned
     */
    boolean isNullable() {
        return (1 == (flags & 1));
    }

    boolean isPLPType() {
        return isPLPType;
    }

    /**
     * Fills precision, and scale where it applies, for types that do not send them. maxLength must
     * already be read; unlisted types keep 0.
     */
    private void setPrecisionAndScaleFromType() {
        int maxPrecision = Integer.MAX_VALUE;
        switch (tdsType) {
            // IMAGE, TEXT
            case 34:
            case 35:
                precision = Integer.MAX_VALUE;
                break;
            // GUID
            case 36:
                precision = 36;
                break;
            // INTN, INT1, INT2, INT4, INT8
            case 38:
            case 48:
            case 52:
            case 56:
            case 127:
                // Precision is the number of decimal digits in the integer width, e.g. 4 bytes
                // give 10.
                if (8 == maxLength) {
                    precision = 19;
                } else if (4 == maxLength) {
                    precision = 10;
                } else if (2 == maxLength) {
                    precision = 5;
                } else if (1 == maxLength) {
                    precision = 3;
                }
                break;
            // BIT, BITN
            case 50:
            case 104:
                precision = 1;
                break;
            // DATETIME4, DATETIME, DATETIMN
            case 58:
            case 61:
            case 111:
                // An 8-byte datetime gives 23 characters with 3 fractional digits; a 4-byte one
                // gives 16 with none.
                if (8 == maxLength) {
                    precision = 23;
                    scale = 3;
                } else if (4 == maxLength) {
                    precision = 16;
                    scale = 0;
                }
                break;
            // FLT4, FLT8, FLTN
            case 59:
            case 62:
            case 109:
                if (8 == maxLength) {
                    precision = 15;
                } else if (4 == maxLength) {
                    precision = 7;
                }
                break;
            // MONEY, MONEYN, MONEY4
            case 60:
            case 110:
            case 122:
                if (8 == maxLength) {
                    precision = 19;
                } else if (4 == maxLength) {
                    precision = 10;
                }
                // Scale is 4 for every money width.
                scale = 4;
                break;
            // NTEXT, XML
            case 99:
            case 241:
                precision = 1073741823;
                break;
            // VARBINARY, VARCHAR
            case 165:
            case 167:
                // A MAX length (0xFFFF) becomes Integer.MAX_VALUE; otherwise precision equals the
                // byte length.
                precision = (0xFFFF == maxLength) ? maxPrecision : maxLength;
                break;
            // BINARY, CHAR, UDT
            case 173:
            case 175:
            case 240:
                precision = maxLength;
                break;
            // NVARCHAR
            case 231:
                precision = (0xFFFF == maxLength) ? maxPrecision : maxLength;
                // Bytes are halved to characters, e.g. maxLength 100 gives 50. The MAX case gives
                // Integer.MAX_VALUE / 2 = 1073741823, the same as NTEXT.
                precision = precision / 2;
                break;
            // NCHAR
            case 239:
                // Halved like NVARCHAR, but with no MAX case.
                precision = maxLength / 2;
                break;
            default:
                break;
        }
    }
}
