package com.microsoft.sqlserver.jdbc;

/*
 * Holds the result of an XA operation.
 */
class XAReturnValue {

    /** XA return status value */
    int nStatus;

    /** return value data */
    byte[] bData;

}
