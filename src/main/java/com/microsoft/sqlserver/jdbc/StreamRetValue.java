package com.microsoft.sqlserver.jdbc;

/**
 * Parses a TDS_RETURNVALUE stream, capturing outbound parameter values returned by SQL Server.
 */
final class StreamRetValue implements StreamPacket {
    /** param being filled */
    private Parameter param;

    private int nStatus;

    /** Constructs a stream parser */
    StreamRetValue(Parameter param) {
        this.param = param;
    }

    /**
     * Walks the name, status and type info in wire order. The status byte must be consumed to keep
     * later offsets aligned. Returns the offset reported by setFromTDS.
     */
    int deserialize(byte[] dataBuffer, int dataOffset, TDSVersion tdsVersion) throws SQLServerException {
        // Length of parameter name
        int cbParamMeta = (dataBuffer[dataOffset++] & 0xff);
        // skip parameter name
        dataOffset += cbParamMeta;

        // status byte
        int Status = dataBuffer[dataOffset++] & 0xff;

        // read the type info
        dataOffset = param.getTypeInfo().init(tdsVersion, dataOffset, dataBuffer);
        // read the value
        return param.setFromTDS(dataOffset, dataBuffer);
    }

    // Getters
    Parameter getParam() {
        return param;
    }
}
