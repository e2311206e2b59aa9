package com.microsoft.sqlserver.jdbc;

/**
 * Represents the contents of the transaction descriptor packet type for TDS.
 */
final class TdsTransactionDescriptor {
    /** Transaction descriptor size */
    private final static int DESCRIPTOR_SIZE = 8;

    /** Transaction descriptor value represented as binary data */
    private byte[] binValue;

    /** Constructs a new transaction descriptor. */
    TdsTransactionDescriptor() {
        // A new descriptor starts as all zeros; clear restores that state later.
        binValue = new byte[DESCRIPTOR_SIZE];
        clear();
    }
    
    /** Clears the transaction descriptor. */
    void clear() {
        for (int i = 0; i < TdsTransactionDescriptor.DESCRIPTOR_SIZE; ++i)
            binValue[i] = 0;
    }

    /** Populates the transaction descriptor by deserializing binary data. */
    void deserialize(byte[] buffer, int offset) {
        // Copies exactly getSize() bytes, so buffer must hold offset + 8 bytes or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(buffer, offset, binValue, 0, getSize());
    }

    /** Gets the size of the transaction descriptor. */
    int getSize() {
        return TdsTransactionDescriptor.DESCRIPTOR_SIZE;
    }
    
    /** Serializes this transaction descriptor into a buffer. */
    void serialize(byte[] buffer, int offset) {
        // The target must have room for offset + 8 bytes, under the same rule as deserialize.
        System.arraycopy(binValue, 0, buffer, offset, getSize());
    }
}
