/*
 * Implements a JDBC connection to SQL Server over the TDS protocol. connect validates the
 * properties, finds the port (asking the browser service when a named instance has no port), opens
 * the socket, then calls logon, which builds the login packet and applies the session settings.
 * Requests are built in the inherited IOBuffer, sent with sendCommand and read back with
 * processPackets until the wanted token arrives. Commit, rollback, savepoint, holdability and
 * isolation calls all go through connectionCommand as SQL batches. databaseAutoCommitMode,
 * transactionIsolationLevel and nLockTimeout feed both these calls and the settings batch sent at
 * login.
 */
package com.microsoft.sqlserver.jdbc;

import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.XAConnection;

/**
 * One instance is one TDS session. bIsOpen becomes true only after connect has finished logon, and
 * every public method that calls checkClosed depends on that flag.
 */
public class SQLServerConnection extends IOBuffer implements Connection, Serializable {
    /**
     * Set by init, so the constructor must run init before connect or any logging method is used.
     */
    private Logger connectionlogger;
    private DatabaseMetaData databaseMetaData;
    private boolean sendStringParametersAsUnicode = true;
    /**
     * Read from the "lastUpdateCount" property in connect and handed to each new plain or prepared
     * statement.
     */
    private boolean lastUpdateCount;
    /**
     * -1 means no lock timeout was given, and sqlStatementToInitialize then leaves out the "set
     * lock_timeout" clause.
     */
    private int nLockTimeout;
    static final int MAX_SQL_LOGIN_NAME_WCHARS = 128;
    private String selectMethod;
    private String instanceName;
    private String applicationName;
    /**
     * A clone of the caller's Properties, so the defaults and normalised values connect writes
     * (user, password, serverName, portNumber, selectMethod) never reach the caller's object.
     */
    Properties activeConnectionProperties;
    /**
     * init fills this with five requestors, and connectionCommand reuses the first one for every
     * batch it sends.
     */
    private PacketRequestor[] packetRequestor;
    /**
     * Non-null only for connections made through a pooled connection; close and
     * notifyPooledConnection use it to hand the connection back instead of closing the socket.
     */
    private SQLServerPooledConnection pooledConnectionParent;
    boolean bIsOpen;
    private SQLServerConnectionSecurityManager securityManager;
    static final int maxDecimalPrecision = 38;
    /**
     * True means each statement commits alone. When false, the server session runs with implicit
     * transactions on and the driver keeps a transaction open after every commit or rollback.
     */
    private boolean databaseAutoCommitMode = true;
    /**
     * Starts as "master" and changes only through setCatalog or setCatalogName.
     */
    private String sCatalog;
    private TdsTransactionDescriptor transactionDescriptor = new TdsTransactionDescriptor();
    /**
     * Taken from the static counter in init, so each connection in the JVM gets a distinct number
     * that is used in log messages.
     */
    int connectionID = 0;
    private static int baseConnectionID = 0;

    // Transaction isolation levels.
    private int transactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    /**
     * Incremented before use by getNextSavepointId, so the first id handed out is 10001.
     */
    private int nNextSavePointId = 10000;
    private int nHoldability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
    String sConnectURL;
    String sqlServerVersion;
    boolean xopenStates;

    // Number of connection attempts made by connect()
    static final int MAX_FAILOVERS = 1;

    /**
     * IOBuffer is constructed with a null owner and a size of 4096, and init then sets up the
     * logger, id, catalog and packet requestors.
     */
    SQLServerConnection() {
        super(null, 4096);
        init();

    }

    /**
     * Adds "name : value" and two spaces to str, writing "no value set" for a null value. For
     * example ("", "user", "sa") gives "user : sa  ".
     */
    private static String AppendNameValue(String str, String name, String value) {
        String str1 = str + name;
        str1 += " : ";
        if (null != value) {
            str1 += value.toString();
        } else {
            str1 += "no value set";
        }
        str1 += "  ";
        return str1;
    }

    /**
     * Accepts null. Any other value longer than 128 characters is reported as a driver error whose
     * message holds the property name and the limit.
     */
    private void ValidateMaxSQLLoginName(String name, String sqlString) throws SQLServerException {
        if (null != sqlString) {
            if (sqlString.length() > this.MAX_SQL_LOGIN_NAME_WCHARS) {
                MessageFormat form = new MessageFormat(SQLServerException
                        .getErrString("R_propertyMaximumExceedsChars"));
                Object[] msgArgs = {name, new Integer(MAX_SQL_LOGIN_NAME_WCHARS)};
                SQLServerException.makeFromDriverError(this, this, form.format(msgArgs), null, false);
            }
        }
    }

    /**
     * Compares case-insensitively under Locale.US, so "TRUE" and "False" both work. Null gives
     * false, and any value other than true or false is reported as an invalid boolean for
     * sPropertyName.
     */
    private boolean booleanPropertyOn(String sPropertyName, String sPropertyValue) throws SQLServerException {
        boolean fCh = false;
        if (null != sPropertyValue) {
            String sLowerValue = sPropertyValue.toLowerCase(Locale.US);
            if (sLowerValue.equals("true")) {
                fCh = true;

            } else if (!sLowerValue.equals("false")) {
                MessageFormat form = new MessageFormat(SQLServerException.getErrString("R_invalidBooleanValue"));
                Object[] msgArgs = {new String(sPropertyName)};
                SQLServerException.makeFromDriverError(this, this, form.format(msgArgs), null, false);
            }
        }
        return fCh;
    }

    /**
     * Writes the whole login record into the output buffer in one pass: a fixed header, a table of
     * offset/length pairs, then the variable strings in the same order as the table.
     */
    private void build70Logon(String user, String password, String database, String app, String machineName)
            throws SQLServerException {
        // With no workstation name the local host name is used, and a failed lookup is reported
        // with SQL state 08001.
        if (null == machineName || (machineName != null && machineName.length() == 0)) {
            try {
                machineName = Util.lookupHostName();
            } catch (UnknownHostException e) {
                SQLServerException.makeFromDriverError(this, this, e.getMessage(), "08001", false);
            }
        }
        byte[] hostname = toUCS16(machineName);
        byte[] user_name = toUCS16(user);
        // The password goes through encryptPassword rather than toUCS16, but it still takes two
        // bytes per character, so the offset sums below treat both the same way.
        byte[] password_bytes = encryptPassword(password);
        byte[] app_bytes = toUCS16(app);
        byte[] server_name = toUCS16(activeConnectionProperties.getProperty("serverName"));
        byte[] dbname = toUCS16(database);

        int packetSize;
        int tdsVersion;
        byte[] clientMacAddress = {0, 0, 0, 0, 0, 0};
        // The version word and the size of the fixed part go together. The larger size of 94 makes
        // room for the two extra shorts and the int that are appended further down only when
        // tdsVersion is at least 0x72000000, 8 bytes more than the 86 used otherwise.
        if (getDbCom().getTDSVersion().isYukonOrLater()) {
            tdsVersion = 0x72090002;
            packetSize = 94;
        } else {
            tdsVersion = 0x71000000;
            packetSize = 86;
        }
        // The total record length written first is the fixed part plus every variable field in
        // bytes. For example, on the 94-byte layout with machine "PC1" (6 bytes), user "sa" (4),
        // password "pw" (4), an empty app name, server "db1" (6) and no database, it is 114.
        int length = packetSize + hostname.length + user_name.length +
                (null == password_bytes ? 0 : password_bytes.length) + app_bytes.length +
                server_name.length + dbname.length;

        // loginHeader
        bufferAppendInt(length);
        bufferAppendInt(tdsVersion);
        bufferAppendInt(4096); // receiveBuffer;
        bufferAppendInt(0);
        bufferAppendInt(0);
        bufferAppendInt(0);
        bufferAppendByte((byte) 0xE0);
        bufferAppendByte((byte) 0x03);
        bufferAppendByte((byte) 0);
        bufferAppendByte((byte) 0);
        bufferAppendInt(0);
        bufferAppendInt(0);
        // availableData tracks the offset at which the next variable field starts, beginning just
        // past the fixed part.
        int availableData = packetSize;

        // packet header
        bufferAppendShort((short) availableData);
        // Each entry is an offset followed by a length in characters, while the offset grows by
        // the length in bytes. On the 94-byte layout, machine "PC1" is written as offset 94,
        // length 3, and the next field starts at 100.
        bufferAppendShort((short) (null == machineName ? 0 : machineName.length()));
        availableData += hostname.length;
        bufferAppendShort((short) availableData);
        bufferAppendShort((short) (null == user ? 0 : user.length()));
        availableData += user_name.length;
        bufferAppendShort((short) availableData);
        bufferAppendShort((short) (null == password ? 0 : password.length()));
        availableData += (null == password_bytes ? 0 : password_bytes.length);
        bufferAppendShort((short) availableData);
        bufferAppendShort((short) (null == app ? 0 : app.length()));
        availableData += app_bytes.length;
        bufferAppendShort((short) availableData);
        // The server name is passed as a byte array here, so its character count is its byte
        // length halved.
        bufferAppendShort((short) (server_name.length / 2));
        availableData += server_name.length;
        // unused
        bufferAppendShort((short) 0);
        bufferAppendShort((short) 0);
        bufferAppendShort((short) 0);
        bufferAppendShort((short) 0);
        bufferAppendShort((short) 0);
        bufferAppendShort((short) 0);
        // The database entry comes after six zero shorts, and its offset is whatever availableData
        // has reached after the server name.
        bufferAppendShort((short) availableData);
        bufferAppendShort((short) (null == database ? 0 : database.length()));
        availableData += dbname.length;
        bufferAppendByteArray(clientMacAddress);

        bufferAppendShort((short) 0);
        bufferAppendShort((short) 0);
        bufferAppendShort((short) 0);
        bufferAppendShort((short) 0);
        // Fields present only in the newer layout. They must be written whenever packetSize was
        // 94, or every offset above would point 8 bytes too far.
        if (tdsVersion >= 0x72000000) {
            bufferAppendShort((short) 0);
            bufferAppendShort((short) 0);
            bufferAppendInt(0);
        }

        // The variable data must follow the same order as the offset table: host, user, password,
        // app, server, database.
        bufferAppendByteArray(hostname);

        // The masked range starts before the user name and ends after the password, so the logged
        // copy hides both fields.
        int passwordStartPos = nOutIndex;
        bufferAppendByteArray(user_name);
        bufferAppendByteArray(password_bytes);
        int passwordLen = nOutIndex - passwordStartPos;
        bufferAppendByteArray(app_bytes);
        bufferAppendByteArray(server_name);
        bufferAppendByteArray(dbname);

        if (getDbCom().isLoggingTDSPackets()) {
            // The mask is applied to a clone, so the real buffer that will be sent keeps the
            // encoded password.
            byte[] temp = binDataBuffer.clone();

            // mask the user name and password before logging the packet
            for (int i = passwordStartPos; i < passwordStartPos + passwordLen; i++) {
                temp[i] = (byte) 0xFE;
            }
            getDbCom().logTDSPacket(temp, 0, nOutIndex, "Sending TDS packet: " + nOutIndex + " bytes");
        }
    }

    /**
     * Sends the settings batch as a SQL batch (type 0x01) and reads replies until a 0xFD token, so
     * the settings take effect before connect returns.
     */
    private void changeSettings(String sqlStatementToChangeSettings) throws SQLServerException {
        cbufferAppendString(sqlStatementToChangeSettings);
        sendCommand((byte) 0x01, 0, false);

        PacketRequestor[] nextPacketDescriptor = {new PacketRequestor((byte) 0xFD)};

        processPackets(this, nextPacketDescriptor, nextPacketDescriptor.length, "Change Settings", false);
    }

    /**
     * Only HOLD_CURSORS_OVER_COMMIT is accepted. Any other value is reported as a driver error
     * before a statement is created.
     */
    private void checkHoldability(int nHoldabilityValue) throws SQLServerException {
        if (nHoldabilityValue == ResultSet.HOLD_CURSORS_OVER_COMMIT) {
            // No error, and we don't need to do anything
        } else {
            SQLServerException.makeFromDriverError(this, this, SQLServerException
                    .getErrString("R_sqlServerHoldability"), null, false);
        }
    }

    private String conId() {
        String id = toString();
        int start = id.indexOf("@");

        if (start > 0) return "CON:" + id.substring(start, id.length());

        return id;
    }

    /**
     * Encodes each character into two bytes, low byte first. A null password is treated as empty
     * and gives an empty array.
     */
    private byte[] encryptPassword(String password) {
        if (null == password) password = "";

        final int len = password.length();

        byte[] ret = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            // Worked example for 'a' (0x0061): the XOR gives 0x5A3B, swapping the nibbles within
            // each byte gives 0xA5B3, and the stored bytes are 0xB3 then 0xA5.
            int ch = password.charAt(i) ^ 0x5A5A;
            // swap the nibbles within each byte
            ch = (ch & 0xF000) >> 4 | (ch & 0x000F) << 4 | (ch & 0x00F0) >> 4 | (ch & 0x0F00) << 4;
            ret[i * 2 + 1] = (byte) ((ch & 0xFF00) >> 8);
            ret[i * 2 + 0] = (byte) (ch & 0x00FF);
        }

        return ret;
    }

    // Asks the server's browser service over UDP port 1434 for the TCP port of a named instance.
    private String getInstancePort(String hostname, String instanceName, int timeout) throws SQLServerException {
        // Each attempt waits one second, and timeout drops by 1000 per timed-out attempt, so a
        // timeout of 10000 allows up to ten attempts.
        String retval = null;
        int packetSize = 4096;
        byte packetBuffer[] = new byte[packetSize];
        // The leading space only reserves the first position. It is overwritten with the request
        // code 0x04, and the instance name follows in the platform default charset.
        byte sendPacketBuffer[] = (" " + instanceName).getBytes();
        sendPacketBuffer[0] = 0x04;
        int secondsWaited = 0;
        while (true) {
            DatagramSocket datagramsocket = null;

            try {
                datagramsocket = null;
                // Each attempt uses a new socket, which is closed both in the timeout path and in
                // finally.
                datagramsocket = new DatagramSocket();

                DatagramPacket datagrampacket = new DatagramPacket(sendPacketBuffer, sendPacketBuffer.length, InetAddress
                        .getByName(hostname), 1434);
                datagramsocket.send(datagrampacket);
                datagramsocket.setSoTimeout(1000);
                DatagramPacket datagrampacket1 = new DatagramPacket(packetBuffer, packetBuffer.length);
                try {
                    datagramsocket.receive(datagrampacket1);
                    packetBuffer = datagrampacket1.getData();
                    break;
                } catch (SocketTimeoutException sockexcept) {
                    // Logs on the first timeout and then every 30th, so a slow browser service
                    // does not fill the log.
                    if (secondsWaited % 30 == 0 && connectionlogger.isLoggable(Level.FINE)) {
                        connectionlogger.fine("connection id  :" + connectionID + " Unexpected UDP timeout at " +
                                (secondsWaited + 1) + " seconds resolving instance port.  Target -> udp:" +
                                InetAddress.getByName(hostname) + ":1434.");
                    }

                    secondsWaited++;
                    timeout -= 1000;
                    if (null != datagramsocket) {
                        datagramsocket.close();
                        datagramsocket = null;
                    }
                    // Once the budget is used up the timeout exception is rethrown and handled by
                    // the outer catch like any other failure.
                    if (timeout <= 0) {
                        throw sockexcept;
                    }
                }
            } catch (Exception e) {
                // The server and instance names are removed from the exception text before it goes
                // into the error message.
                SQLServerException.makeFromDriverError(this, this, (new MessageFormat(
                        SQLServerException.getErrString("R_failedConnection"))).format(new Object[]{"", e
                        .toString().replace(activeConnectionProperties.getProperty("serverName"), "").replace(
                        instanceName, "")}), "08001", false);
                break;
            } finally {
                if (null != datagramsocket) datagramsocket.close();
            }
        }
        // The first three bytes of the reply are skipped before the text is searched.
        retval = new String(packetBuffer, 3, packetBuffer.length - 3);

        String instance = "tcp;";
        int pos = -1;
        // Without a "tcp;" entry the instance is reported as not listening on TCP/IP. Otherwise
        // the text up to the next ';' is the port, so "...;tcp;1433;..." yields "1433".
        if (-1 == (pos = retval.indexOf(instance))) {
            SQLServerException.makeFromDriverError(this, this, (new MessageFormat(SQLServerException
                    .getErrString("R_notConfiguredToListentcpip"))).format(new Object[]{instanceName}),
                    "08001", false);
            retval = null;
        } else {
            pos += instance.length();
            retval = retval.substring(pos, retval.indexOf(';', pos));
        }
        return retval;
    }

    /**
     * Must be called only after the socket exists, because build70Logon and sendCommand work
     * through getDbCom.
     */
    private final void logon(String sPredefinedServerName, String sUserName, String sPassword, String sDatabaseName,
            String sApplicationName, String sWsid, String sqlStatementToChangeSettings, int loginTimeout)
            throws SQLServerException {
        build70Logon(sUserName, sPassword, sDatabaseName, sApplicationName, sWsid);

        // The login packet is the only request sent with the caller's login timeout, and it is
        // sent as type 0x10.
        sendCommand((byte) 0x10, loginTimeout, false);

        PacketRequestor[] nextPacketDescriptor = {new PacketRequestor((byte) 0xAD)};

        // Replies are read until a login-acknowledgement token (0xAD). Any other result is taken
        // to be a StreamError whose message is reported with state 08001.
        StreamPacket packetType = processPackets(this, nextPacketDescriptor, nextPacketDescriptor.length, "Logon",
                false);

        if (packetType instanceof StreamLoginAck) {
            sqlServerVersion = ((StreamLoginAck) packetType).sSQLServerVersion;

            // Session settings are applied only after the server has acknowledged the login,
            // because the batch needs an authenticated session.
            changeSettings(sqlStatementToChangeSettings);
        } else {
            SQLServerException.makeFromDriverError(this, this, ((StreamError) packetType).getMessage(),
                    "08001", false);
        }
    }

    private int makeParamName(int parameterIndex, char[] nameChars, int offset) {
        // Create a parameter name unique to the query
        nameChars[offset + 0] = '@';
        nameChars[offset + 1] = 'P';
        if (parameterIndex < 10) {
            nameChars[offset + 2] = (char) ('0' + parameterIndex);
            return 3;
        }
        // Two-digit indexes find the tens digit by counting up. For 57, tens stops at 6 because 57
        // < 60, the digit written is 5, tens is cut to 5, and the units digit is 57 - 50 = 7,
        // giving "@P57". For 10 the result is "@P10".
        if (parameterIndex < 100) {
            int tens;
            for (tens = 2; parameterIndex >= tens * 10; ++tens)
                ;
            nameChars[offset + 2] = (char) ('0' + tens - 1);
            --tens;
            nameChars[offset + 3] = (char) ('0' + (parameterIndex - tens * 10));
            return 4;
        }
        // Indexes of 100 and above are written with Integer-to-String conversion, taking two more
        // characters than the digit count.
        String p = "" + parameterIndex;
        p.getChars(0, p.length(), nameChars, offset + 2);
        return p.length() + 2;
    }

    /**
     * Any type other than the three STATTYPE constants gives null. Prepared and callable
     * statements also get the communication channel and the Unicode setting for string parameters.
     */
    private Statement makeStatement(int type, String sql, boolean bForwardOnly, int resultSetType,
            int resultSetConcurrency) throws SQLServerException {
        if (type == STATTYPE_STATEMENT) {
            return new SQLServerStatement(this, bForwardOnly, resultSetType, resultSetConcurrency, lastUpdateCount);
        } else if (type == STATTYPE_PREPARED) {
            return new SQLServerPreparedStatement(this, getDbCom(), sql, bForwardOnly, resultSetType,
                    resultSetConcurrency, lastUpdateCount, sendStringParametersAsUnicode);
        } else if (type == STATTYPE_CALLABLE) {
            return new SQLServerCallableStatement(this, getDbCom(), sql, bForwardOnly, resultSetType,
                    resultSetConcurrency, sendStringParametersAsUnicode);
        }
        return null;

    }

    /**
     * Synchronized and static so that connections created on different threads never share an id.
     * The first connection gets 1.
     */
    private static synchronized int nextConnectionID() {
        return ++baseConnectionID;
    }

    /**
     * Writes each UTF-16 code unit low byte first, so "A" becomes 0x41, 0x00. Null gives an empty
     * array, which makes the matching login field zero bytes long.
     */
    private byte[] toUCS16(String source) throws SQLServerException {
        byte data[];
        if (null == source) {
            data = new byte[0];
        } else {
            int len = source.length();
            data = new byte[len * 2];
            int j = 0;
            for (int i = 0; i < len; i++) {
                char utf16char = source.charAt(i);
                data[j++] = (byte) (utf16char & 0xff);
                data[j++] = (byte) ((utf16char >> 8) & 0xff);
            }
        }
        return data;
    }

    // A connection may be pooled if it was created by a pooled connection.
    void DetachFromPool() {
        // After this, close shuts the socket itself instead of notifying a pool.
        pooledConnectionParent = null;
    }

    /**
     * The cookie length is sent as a 16-bit short, so it is limited to 0x7FFF bytes. A longer
     * cookie would wrap to a negative or wrong length.
     */
    final void JTAEnlistConnection(byte rgbTransactionCookie[]) throws SQLServerException {
        if (rgbTransactionCookie.length > 0x7FFF) {
            // Transaction cookie is limited to 32K-1 byte length.
            throw new SQLServerException(null, "Invalid transaction cookie length.", null, 0, true);
        }

        // Send the cookie as transaction request descriptor.
        bufferAppendShort((short) 1);
        // The request is the short 1, then the cookie length, then the cookie bytes, sent as
        // request type 0x0E and answered up to a 0xFD token.
        bufferAppendShort((short) rgbTransactionCookie.length);
        bufferAppendByteArray(rgbTransactionCookie);

        // Send the transaction request.
        sendCommand((byte) 0x0E, 0, false);

        PacketRequestor[] requestDescriptor = {new PacketRequestor((byte) 0xFD)};
        processPackets(this, requestDescriptor, requestDescriptor.length, "MS_DTC", false);
    }

    /**
     * Uses the same request as JTAEnlistConnection with a zero cookie length and no cookie bytes.
     */
    final void JTAUnenlistConnection() throws SQLServerException {
        // Send an empty transaction cookie

        bufferAppendShort((short) 1);
        // A zero length with no bytes after it is the whole payload.
        bufferAppendShort((short) 0);

        sendCommand((byte) 0x0E, 0, false);

        PacketRequestor[] requestDescriptor = {new PacketRequestor((byte) 0xFD)};
        processPackets(this, requestDescriptor, requestDescriptor.length, "MS_DTC", false);
    }

    void NotImplemented() throws SQLServerException {
        SQLServerException.makeFromDriverError(this, this, SQLServerException.getErrString("R_notSupported"), null,
                false);
    }

    String buildParamTypeDefinitions(Parameter[] params) throws SQLServerException {
        StringBuffer paramDefinitions = new StringBuffer();
        final int paramCount = params.length;
        char temp[] = new char[10];

        for (int i = 0; i < paramCount; i++) {
            if (i > 0) paramDefinitions.append(',');

            int nMarkerLen = makeParamName(i, temp, 0);
            for (int j = 0; j < nMarkerLen; j++)
                paramDefinitions.append(temp[j]);

            paramDefinitions.append(' ');
            // The type text depends on sendStringParametersAsUnicode, so it must match the setting
            // the statement was built with.
            String sTypeDef = params[i].getTypeDefinition(sendStringParametersAsUnicode);

            // A parameter with no type yet has not been given a value; the error quotes its
            // 1-based position.
            if (null == sTypeDef) {
                SQLServerException.makeFromDriverError(this, this, (new MessageFormat(SQLServerException
                        .getErrString("R_valueNotSetForParameter"))).format(new Object[]{new Integer(i + 1)}),
                        null, false);
            }
            paramDefinitions.append(sTypeDef);
            if (params[i].isOutput()) paramDefinitions.append(" OUTPUT");
        }

        return paramDefinitions.toString();
    }

    /**
     * Passes null as the error source, since the connection is no longer usable.
     */
    void checkClosed() throws SQLServerException {
        if (!bIsOpen) {
            SQLServerException.makeFromDriverError(null, null, SQLServerException.getErrString("R_connectionIsClosed"),
                    null, false);
        }
    }

    public void clearWarnings() throws SQLServerException {
        checkClosed();
        // Clears the warning chain that getWarnings reads.
        sqlWarnings = null;
    }

    /**
     * A second close does nothing because bIsOpen is checked first and cleared at once.
     */
    public void close() throws SQLServerException {
        if (bIsOpen) {
            if (connectionlogger.isLoggable(Level.FINE)) connectionlogger.fine("Closing connection ID:" + connectionID);
            bIsOpen = false;
            if (pooledConnectionParent != null) {
                // A pooled connection in manual-commit mode is rolled back before it goes back to
                // the pool, so the next user does not inherit open work. This is skipped when the
                // parent is an XAConnection.
                if (!databaseAutoCommitMode && !(pooledConnectionParent instanceof XAConnection))
                // Roll back any transaction that was not committed or aborted.
                    connectionCommand("IF @@TRANCOUNT > 0 ROLLBACK TRAN", "close connection", false);
                // The socket stays open in the pooled case; the parent is told the connection is
                // free, with no exception.
                notifyPooledConnection(null);
                if (connectionlogger.isLoggable(Level.FINE)) connectionlogger.fine("Connection closed and returned to connection pool ID: " + connectionID);
            } else {
                // A connection without a pool parent closes its channel and drops the reference.
                getDbCom().close();
                setDbCom(null);
            }
        }
    }

    /**
     * In auto-commit mode there is nothing to commit and no request is sent. Otherwise the commit
     * also opens a new transaction, so a manual-mode session always has one in progress.
     */
    public void commit() throws SQLServerException {
        checkClosed();
        if (!databaseAutoCommitMode) {
            sendCommit("Connection.commit", true);
        }
    }

    /**
     * Runs the checks, resolves the port, opens the socket (with or without a watchdog thread) and
     * logs on. bIsOpen is set only after all of this has succeeded.
     */
    Connection connect(Properties props, SQLServerPooledConnection pooledConnectionParent) throws SQLServerException {
        String sUserName = null;
        String sPassword = null;

        boolean loggable = connectionlogger.isLoggable(Level.FINE);

        activeConnectionProperties = (Properties) props.clone();
        this.pooledConnectionParent = pooledConnectionParent;

        // A missing user or password is stored as the empty string, so the login builder never
        // sees null for them.
        sUserName = activeConnectionProperties.getProperty("user");
        if (null == sUserName) {
            activeConnectionProperties.setProperty("user", "");
            sUserName = "";
        }
        ValidateMaxSQLLoginName("user", sUserName);

        sPassword = activeConnectionProperties.getProperty("password");
        if (null == sPassword) {
            activeConnectionProperties.setProperty("password", "");
            sPassword = "";
        }
        ValidateMaxSQLLoginName("password",sPassword);

        String sDatabaseName = activeConnectionProperties.getProperty("databaseName");
        ValidateMaxSQLLoginName("databaseName", sDatabaseName);

        // This first reading of loginTimeout only sets the budget for the UDP instance lookup, in
        // milliseconds. Values of 10 or less keep the 10000 default, so 5 gives 10000 and 30 gives
        // 30000. Values outside 0 to 65535 or non-numbers are reported as invalid.
        String sLoginTimeout = activeConnectionProperties.getProperty("loginTimeout");
        int loginTimeout = 10000; // default
        if (sLoginTimeout != null && sLoginTimeout.length() > 0) {
            try {
                int lt = Integer.parseInt(sLoginTimeout);
                if (lt >= 0 && lt <= 65535) {
                    if (lt > 10) {
                        loginTimeout = lt * 1000;
                    }
                } else {
                    MessageFormat form = new MessageFormat(SQLServerException.getErrString("R_invalidTimeOut"));
                    Object[] msgArgs = {sLoginTimeout};
                    SQLServerException.makeFromDriverError(this, this, form.format(msgArgs), null, false);
                }
            } catch (NumberFormatException nfe) {
                MessageFormat form = new MessageFormat(SQLServerException.getErrString("R_invalidTimeOut"));
                Object[] msgArgs = {sLoginTimeout};
                SQLServerException.makeFromDriverError(this, this, form.format(msgArgs), null, false);
            }
        }

        String sServerName = activeConnectionProperties.getProperty("serverName");
        if (null == sServerName) {
            sServerName = "localhost";
        }
        String sPortNumber = activeConnectionProperties.getProperty("portNumber");

        String instanceName = null;
        String instancePort = null;
        // A server name like "host\\inst" is split into host and instance. The instance port is
        // looked up only when no port is given or the port is "0".
        int indexOf = sServerName.indexOf('\\');
        if (indexOf >= 0) {
            instanceName = sServerName.substring(indexOf + 1, sServerName.length());
            ValidateMaxSQLLoginName("instanceName", instanceName);
            sServerName = sServerName.substring(0, indexOf);
            if (null == sPortNumber || sPortNumber.equals("0")) {
                instancePort = getInstancePort(sServerName, instanceName, loginTimeout);
            }
        }

        // From here on serverName holds only the host part.
        activeConnectionProperties.setProperty("serverName", sServerName);

        // An explicit instanceName property takes precedence over the part taken from the server
        // name.
        String instanceNameProperty = activeConnectionProperties.getProperty("instanceName");
        if (null != instanceNameProperty) {
            instanceName = instanceNameProperty;
        }
        if (null != instanceName) {
            ValidateMaxSQLLoginName("instanceName", instanceName);
            if (null == sPortNumber || sPortNumber.equals("0")) {
                instancePort = getInstancePort(sServerName, instanceName, loginTimeout);
            }
            activeConnectionProperties.setProperty("instanceName", instanceName);
        }

        // Port precedence: the explicit port first, then the port found from the instance, then
        // 1433.
        if (null == sPortNumber || sPortNumber.equals("0")) {
            if (null != instancePort) {
                sPortNumber = instancePort;
            } else {
                sPortNumber = "1433";
            }
        }

        activeConnectionProperties.setProperty("portNumber", sPortNumber);

        ValidateMaxSQLLoginName("applicationName", activeConnectionProperties.getProperty("applicationName"));

        // lastUpdateCount defaults to true when not set.
        if (activeConnectionProperties.getProperty("lastUpdateCount") == null) {
            activeConnectionProperties.setProperty("lastUpdateCount", "true");
        }

        // Default to the direct select method.
        String selectMethodProperty = activeConnectionProperties.getProperty("selectMethod");
        // Only "cursor" and "direct" are accepted, and a missing value becomes "direct".
        if (selectMethodProperty == null) {
            selectMethodProperty = "direct";
        }
        if (!(selectMethodProperty.equals("cursor") || selectMethodProperty.equals("direct"))) {
            SQLServerException.makeFromDriverError(this, this, "Invalid selectMethod property value:"
                    + selectMethodProperty, null, false);
        } else {
            activeConnectionProperties.setProperty("selectMethod", selectMethodProperty);
        }

        String disableStatementPooling = activeConnectionProperties.getProperty("disableStatementPooling");
        if (disableStatementPooling != null) {
            if (booleanPropertyOn("disableStatementPooling", disableStatementPooling)) {
                // OK
            } else {
                SQLServerException.makeFromDriverError(this, this, "Invalid disableStatementPooling property value:"
                        + disableStatementPooling, null, false);
            }
        }

        String isTrustedValue = activeConnectionProperties.getProperty("integratedSecurity");
        if (isTrustedValue != null) {
            if (!booleanPropertyOn("integratedSecurity", isTrustedValue)) {
                // OK
            } else {
                SQLServerException.makeFromDriverError(this, this, "Invalid integratedSecurity property value:"
                        + isTrustedValue, null, false);
            }
        }

        ValidateMaxSQLLoginName("workstationID", activeConnectionProperties.getProperty("workstationID"));

        // Each pass reads its settings back from activeConnectionProperties, so the values
        // normalised above are the ones used.
        for (int failoverIndex = 0; failoverIndex < MAX_FAILOVERS; failoverIndex++) {

            int nPortNumber = 0;
            try {
                // The port text must parse as a number from 0 to 65535.
                nPortNumber = new Integer(activeConnectionProperties.getProperty("portNumber")).intValue();
                if (nPortNumber < 0 || nPortNumber > 65535) {
                    MessageFormat form = new MessageFormat(SQLServerException.getErrString("R_invalidPortNumber"));
                    Object[] msgArgs = {new Integer(nPortNumber)};
                    SQLServerException.makeFromDriverError(this, this, form.format(msgArgs), null, false);
                }
            } catch (NumberFormatException nfe) {
                MessageFormat form = new MessageFormat(SQLServerException.getErrString("R_invalidPortNumber"));
                Object[] msgArgs = {activeConnectionProperties.getProperty("portNumber")};
                SQLServerException.makeFromDriverError(this, this, form.format(msgArgs), null, false);
            }

            if (loggable)
                connectionlogger.fine("Calling securityManager.checkConnect(" +
                        activeConnectionProperties.getProperty("serverName") + "," + nPortNumber + ")");

            // The permission check for the host and port runs before any socket is opened.
            securityManager = (new SQLServerConnectionSecurityManager(activeConnectionProperties
                    .getProperty("serverName"), nPortNumber));
            securityManager.checkConnect();

            if (loggable) connectionlogger.fine("securityManager.checkConnect succeeded.");

            // Set load-time defaults for connection properties
            if (activeConnectionProperties.getProperty("sendStringParametersAsUnicode") == null) {
                sendStringParametersAsUnicode = true;
            } else {
                sendStringParametersAsUnicode = booleanPropertyOn("sendStringParametersAsUnicode",
                        activeConnectionProperties.getProperty("sendStringParametersAsUnicode"));
            }

            lastUpdateCount = booleanPropertyOn("lastUpdateCount", activeConnectionProperties
                    .getProperty("lastUpdateCount"));
            xopenStates = booleanPropertyOn("xopenStates", activeConnectionProperties.getProperty("xopenStates"));
            selectMethod = null;
            if ((activeConnectionProperties.getProperty("selectMethod") != null) && activeConnectionProperties
                    .getProperty("selectMethod").length() > 0) {
                selectMethod = activeConnectionProperties.getProperty("selectMethod");
            }

            // When no applicationName is set, the value from Util.nameAndVersion(false) is used.
            applicationName = Util.nameAndVersion(false);
            if (activeConnectionProperties.getProperty("applicationName") != null) {
                applicationName = activeConnectionProperties.getProperty("applicationName");
                ValidateMaxSQLLoginName("applicationName",applicationName);
            }

            // This second reading keeps loginTimeout in whole seconds. Zero or an empty value
            // means the socket is opened on the calling thread with no time limit.
            int loginTimeoutSeconds = 0;

            if ((activeConnectionProperties.getProperty("loginTimeout") != null) &&
                    activeConnectionProperties.getProperty("loginTimeout").length() > 0) {
                try {
                    loginTimeoutSeconds = new Integer(activeConnectionProperties.getProperty("loginTimeout"))
                            .intValue();
                    if (loginTimeoutSeconds < 0 || loginTimeoutSeconds > 65535) {
                        MessageFormat form = new MessageFormat(SQLServerException.getErrString("R_invalidTimeOut"));
                        Object[] msgArgs = {activeConnectionProperties.getProperty("loginTimeout")};
                        SQLServerException.makeFromDriverError(this, this, form.format(msgArgs), null, false);
                        loginTimeoutSeconds = 0;
                    }
                } catch (NumberFormatException nfe) {
                    MessageFormat form = new MessageFormat(SQLServerException.getErrString("R_invalidTimeOut"));
                    Object[] msgArgs = {activeConnectionProperties.getProperty("loginTimeout")};
                    SQLServerException.makeFromDriverError(this, this, form.format(msgArgs), null, false);
                    loginTimeoutSeconds = 0;
                }
            }

            // lockTimeout must be -1 or more. -1 is also the value used when the property is
            // absent.
            nLockTimeout = -1;
            if ((activeConnectionProperties.getProperty("lockTimeout") != null) &&
                    activeConnectionProperties.getProperty("lockTimeout").length() > 0) {
                try {
                    int locktimeoutvalue = new Integer(activeConnectionProperties.getProperty("lockTimeout"))
                            .intValue();
                    if (locktimeoutvalue >= -1) {
                        nLockTimeout = locktimeoutvalue;
                    } else {
                        MessageFormat form = new MessageFormat(SQLServerException.getErrString("R_invalidLockTimeOut"));
                        Object[] msgArgs = {activeConnectionProperties.getProperty("lockTimeout")};
                        SQLServerException.makeFromDriverError(this, this, form.format(msgArgs), null, false);
                    }
                } catch (NumberFormatException nfe) {
                    MessageFormat form = new MessageFormat(SQLServerException.getErrString("R_invalidLockTimeOut"));
                    Object[] msgArgs = {activeConnectionProperties.getProperty("lockTimeout")};
                    SQLServerException.makeFromDriverError(this, this, form.format(msgArgs), null, false);
                }
            }

            // With a login timeout the socket is opened on a separate thread that is polled until it finishes.
            Exception connectException = null;
            // With a timeout, the caller polls every 100 ms for up to seconds × 10 rounds, so 15
            // seconds gives 150 polls. An interrupt stops the wait early and keeps the thread's
            // interrupt flag set.
            if (0 != loginTimeoutSeconds) {
                SQLServerConnectionThread connectThread = new SQLServerConnectionThread(this,activeConnectionProperties.
                        getProperty("serverName"), nPortNumber);
                Thread t = (new Thread(connectThread));
                t.setDaemon(true);
                t.start();
                Thread.currentThread();
                final int waitTime = loginTimeoutSeconds * 10;
                for (int i = 0; i < waitTime; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        // Keep the interrupt status and stop waiting
                        Thread.currentThread().interrupt();
                        break;
                    }

                    if (connectThread.isDone()) {
                        break;
                    }
                }
                // abandonIfRunning marks an unfinished attempt as abandoned, so a socket that
                // connects later is closed by the worker instead of being attached to this
                // connection.
                t.interrupt();
                connectThread.abandonIfRunning();
                connectException = connectThread.getConnectException();
                // No exception and no channel means the worker did not finish in time, which is
                // turned into a timeout IOException.
                if (connectException == null && getDbCom() == null) {
                    connectException = new IOException("Connection attempt timed out afer " + loginTimeoutSeconds +
                            " seconds");
                }
            } else {
                try {
                    setDbCom(new DBComms(this, activeConnectionProperties.
                            getProperty("serverName"), nPortNumber));
                } catch (IOException e) {
                    connectException = e;
                }
            }
            // The server name is removed from the exception text before it goes into the error,
            // reported with state 08001.
            if (null != connectException) {
                MessageFormat form = new MessageFormat(SQLServerException
                        .getErrString("R_tcpipConnectionFailed"));
                Object[] msgArgs = {""};
                SQLServerException.makeFromDriverError(this, this, form.format(msgArgs)+ " " +
                        connectException.toString().replace(activeConnectionProperties.getProperty("serverName"), ""),
                        "08001", false);
            }
            // The settings batch is built here, after nLockTimeout, the isolation level and the
            // commit mode are known.
            logon(activeConnectionProperties.getProperty("databaseName"), activeConnectionProperties
                    .getProperty("user"), activeConnectionProperties.getProperty("password"),activeConnectionProperties.
                    getProperty("databaseName"),applicationName, activeConnectionProperties.getProperty("workstationID"),
                    sqlStatementForSettings(), loginTimeoutSeconds);
        }

        bIsOpen = true;
        if (loggable) connectionlogger.fine("End of connect");
        return this;
    }

    /**
     * Sends sqlCommand as a SQL batch and reads replies until a 0xFD token, reusing the first
     * shared requestor instead of allocating one.
     */
    void connectionCommand(String sqlCommand, String logContext, boolean usePrepareMethod) throws SQLServerException {
        cbufferAppendString(sqlCommand);
        sendCommand((byte) 0x01, 0, usePrepareMethod);

        packetRequestor[0].setType((byte) 0xFD);
        processPackets(this, packetRequestor, 1, logContext, false);
    }

    /**
     * Internal statements pass true for the forward-only flag and 0 for type and concurrency,
     * while public factories pass false and the caller's or default values.
     */
    SQLServerCallableStatement createInternalCallableStatement(String sqlStatement) throws SQLServerException {
        return (SQLServerCallableStatement) makeStatement(STATTYPE_CALLABLE, sqlStatement, true, 0, 0);
    }

    PreparedStatement createInternalPreparedStatement(String sqlStatement) throws SQLServerException {
        return (PreparedStatement) makeStatement(STATTYPE_PREPARED, sqlStatement, true, 0, 0);
    }

    SQLServerStatement createInternalStatement() throws SQLServerException {
        return (SQLServerStatement) makeStatement(STATTYPE_STATEMENT, null, true, 0, 0);
    }

    public Statement createStatement() throws SQLServerException {
        checkClosed();
        return makeStatement(STATTYPE_STATEMENT, null, false, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
    }

    public Statement createStatement(int nType, int nConcur) throws SQLServerException {
        checkClosed();
        return makeStatement(STATTYPE_STATEMENT, null, false, nType, nConcur);
    }

    /**
     * Holdability is checked before the statement is built, so an unsupported value creates
     * nothing.
     */
    public Statement createStatement(int nType, int nConcur, int nHold) throws SQLServerException {
        checkClosed();
        checkHoldability(nHold);
        return createStatement(nType, nConcur);
    }

    public boolean getAutoCommit() throws SQLServerException {
        checkClosed();
        return databaseAutoCommitMode;
    }

    public String getCatalog() throws SQLServerException {
        checkClosed();
        return sCatalog;
    }

    /**
     * Unlike the other getters, this one works after close.
     */
    public int getHoldability() throws SQLServerException {
        return nHoldability;
    }

    public java.sql.DatabaseMetaData getMetaData() throws SQLServerException {
        checkClosed();
        // Created on first use and then reused for the life of the connection.
        if (null == databaseMetaData) {
            databaseMetaData = new SQLServerDatabaseMetaData(this);
        }
        return databaseMetaData;
    }

    int getNextSavepointId() {
        return ++nNextSavePointId;
    }

    SQLServerConnectionSecurityManager getSecurityManager() {
        return securityManager;
    }

    final String getSelectMethod() {
        return selectMethod;
    }

    final TdsTransactionDescriptor getTransactionDescriptor() {
        return transactionDescriptor;
    }

    public int getTransactionIsolation() throws SQLServerException {
        checkClosed();
        return transactionIsolationLevel;
    }

    /**
     * A new empty map is returned each time, so changes made by a caller are not kept.
     */
    public Map getTypeMap() throws SQLServerException {
        checkClosed();
        return new HashMap();
    }

    String getUrl() {
        return sConnectURL;
    }

    public java.sql.SQLWarning getWarnings() throws SQLServerException {
        checkClosed();
        // Only the first element of sqlWarnings is returned, or null when there are none.
        return (null == sqlWarnings) ? null : (SQLWarning) sqlWarnings.elementAt(0);
    }

    /**
     * Sets up the logger, a new connection id, the default catalog and the five shared packet
     * requestors that connectionCommand relies on.
     */
    void init() {
        connectionlogger = Logger.getLogger("com.microsoft.sqlserver.jdbc.SQLServerConnection");

        connectionID = nextConnectionID();

        sCatalog = "master";
        packetRequestor = new PacketRequestor[5];
        for (int i = 0; i < 5; i++)
            packetRequestor[i] = new PacketRequestor();
    }

    public boolean isClosed() throws SQLServerException {
        return !bIsOpen;
    }

    public boolean isReadOnly() throws SQLServerException {
        checkClosed();
        return false;
    }

    public String nativeSQL(final String sqlQuery) throws SQLServerException {
        checkClosed();
        return sqlQuery;
    }

    void notifyPooledConnection(Exception e) {
        if (pooledConnectionParent != null) pooledConnectionParent.notifyEvent(e);
    }

    public CallableStatement prepareCall(String sql) throws SQLServerException {
        checkClosed();
        return (CallableStatement) makeStatement(STATTYPE_CALLABLE, sql, false, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
    }

    public CallableStatement prepareCall(String sql, int nType, int nConcur) throws SQLServerException {
        checkClosed();
        return (CallableStatement) makeStatement(STATTYPE_CALLABLE, sql, false, nType, nConcur);
    }

    public CallableStatement prepareCall(String sql, int nType, int nConcur, int nHold) throws SQLServerException {
        checkClosed();
        checkHoldability(nHold);
        return prepareCall(sql, nType, nConcur);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLServerException {
        checkClosed();
        return (PreparedStatement) makeStatement(STATTYPE_PREPARED, sql, false, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Generated keys are requested only when flag equals RETURN_GENERATED_KEYS.
     */
    public PreparedStatement prepareStatement(String sql, int flag) throws SQLServerException {
        checkClosed();
        SQLServerPreparedStatement ps = (SQLServerPreparedStatement) prepareStatement(sql);
        ps.bRequestedGeneratedKeys = (flag == Statement.RETURN_GENERATED_KEYS);
        return ps;
    }

    public PreparedStatement prepareStatement(String sql, int nType, int nConcur) throws SQLServerException {
        checkClosed();
        return (PreparedStatement) makeStatement(STATTYPE_PREPARED, sql, false, nType, nConcur);
    }

    public PreparedStatement prepareStatement(String sql, int nType, int nConcur, int nHold) throws SQLServerException {
        checkClosed();
        checkHoldability(nHold);
        return prepareStatement(sql, nType, nConcur);
    }

    public PreparedStatement prepareStatement(String sql, int columnIndexes[]) throws SQLServerException {
        checkClosed();
        // Exactly one column index is accepted. The index values themselves are not used, only the
        // request for generated keys is recorded.
        if (null == columnIndexes || columnIndexes.length != 1) {
            SQLServerException.makeFromDriverError(this, this, SQLServerException
                    .getErrString("R_invalidColumnArrayLength"), null, false);
        }
        SQLServerPreparedStatement ps = (SQLServerPreparedStatement) prepareStatement(sql);
        ps.bRequestedGeneratedKeys = true;
        return ps;
    }

    public PreparedStatement prepareStatement(String sql, String columnNames[]) throws SQLServerException {
        checkClosed();
        if (null == columnNames || columnNames.length != 1) {
            SQLServerException.makeFromDriverError(this, this, SQLServerException
                    .getErrString("R_invalidColumnArrayLength"), null, false);
        }
        SQLServerPreparedStatement ps = (SQLServerPreparedStatement) prepareStatement(sql);
        ps.bRequestedGeneratedKeys = true;
        return ps;
    }

    public void releaseSavepoint(Savepoint savePt) throws SQLServerException {
        throw Util.notSupportedBySQLServer("releaseSavepoint");
    }

    /**
     * Appended after an output parameter's marker. Its length is part of the per-parameter room in
     * replaceParameterMarkers.
     */
    static final char[] OUT = {' ', 'O', 'U', 'T'};
    static final int STATTYPE_STATEMENT = 0;
    static final int STATTYPE_PREPARED = 1;
    static final int STATTYPE_CALLABLE = 2;

    String replaceParameterMarkers(String sqlSrc, Parameter[] params, boolean prepForPrepExec)
            throws SQLServerException {
        int nParam = 0;
        int nAt = 0;
        int nOffset = 0;
        int nParamIndex = 0;
        // Each parameter gets room for OUT plus six marker characters. For "select ?" with one
        // parameter the buffer is 8 + 10 = 18 characters.
        char destBuff[] = new char[sqlSrc.length() + params.length * (OUT.length + 6)];
        while (true) {
            nAt = ParameterUtils.scanSQLForChar('?', sqlSrc, nOffset);
            sqlSrc.getChars(nOffset, nAt, destBuff, nParam);
            nParam += (nAt - nOffset);
            // The scan returns the string length when no more markers remain, which ends the loop
            // after the last piece of text is copied.
            if (sqlSrc.length() == nAt) {
                break;
            }
            nParam += makeParamName(nParamIndex, destBuff, nParam);
            nOffset = nAt + 1;
            nParamIndex++;

            // nParamIndex has already moved on, so index - 1 is the parameter whose marker was
            // just written.
            if (params[(nParamIndex - 1)].isOutput()) {
                if (!prepForPrepExec || nParamIndex > 1) {
                    System.arraycopy(OUT, 0, destBuff, nParam, OUT.length);
                    nParam += OUT.length;
                }
            }
        }

        // The unused end of the buffer is filled with spaces. In the "select ?" example the result
        // is "select @P0" followed by eight spaces.
        for (int index = nParam; index < destBuff.length; index++)
            destBuff[index] = ' ';

        return new String(destBuff);
    }

    public void rollback() throws SQLServerException {
        checkClosed();
        // Rollback in auto-commit mode is reported as a driver error. Otherwise the rollback also
        // starts a new transaction, keeping manual mode inside one.
        if (databaseAutoCommitMode) {
            SQLServerException.makeFromDriverError(this, this, SQLServerException.getErrString("R_cantInvokeRollback"),
                    null, true);
        }
        sendRollback("Connection.rollback", true);
    }

    public void rollback(Savepoint savePt) throws SQLServerException {
        checkClosed();
        // Rolls back only to the savepoint's label, without starting a new transaction.
        String sql = "ROLLBACK TRAN " + Util.escapeSQLId(((SQLServerSavepoint) savePt).getLabel());
        connectionCommand(sql, "rollbackSavepoint", false);
    }

    /**
     * With bStartNewTransaction, the same batch opens a new transaction when none remains, so
     * there is no gap in which statements would run outside one.
     */
    void sendCommit(String contextInfo, boolean bStartNewTransaction) throws SQLServerException {
        String sTransCommand = "COMMIT TRAN";

        if (bStartNewTransaction) sTransCommand += " IF @@TRANCOUNT = 0 BEGIN TRAN";

        connectionCommand(sTransCommand, contextInfo, false);
    }

    void sendRollback(String contextInfo, boolean bStartNewTransaction) throws SQLServerException {
        String sTransCommand = "IF @@TRANCOUNT > 0 ROLLBACK TRAN";

        if (bStartNewTransaction) sTransCommand += " IF @@TRANCOUNT = 0 BEGIN TRAN";

        connectionCommand(sTransCommand, contextInfo, false);
    }

    void sendStartTran(String contextInfo) throws SQLServerException {
        // Only begin a transaction when none is open.
        String sTransCommand = "IF @@TRANCOUNT = 0 BEGIN TRAN ";
        // The guard keeps a second call from nesting a transaction.
        connectionCommand(sTransCommand, contextInfo, false);
    }

    boolean sendStringParametersAsUnicode() {
        return sendStringParametersAsUnicode;
    }

    public void setAutoCommit(boolean fAutoCommit) throws SQLServerException {
        checkClosed();

        // Order matters: pending work is committed while the old manual mode is still in effect,
        // the flag is changed, and only then is a transaction opened for the new manual mode.
        if (fAutoCommit != databaseAutoCommitMode) {
            if (fAutoCommit && !databaseAutoCommitMode) sendCommit("setAutoCommit", false);
            setDatabaseAutoCommitMode(fAutoCommit);
            if (!databaseAutoCommitMode) sendStartTran("setAutoCommit");
        }
    }

    public void setCatalog(String catalog) throws SQLServerException {
        checkClosed();
        if (catalog != null) {
            // Runs "use" through an internal statement. sCatalog changes only when the statement
            // succeeds, and the statement is closed either way.
            String sql = "use " + Util.escapeSQLId(catalog);
            SQLServerStatement stmt = (SQLServerStatement) createInternalStatement();
            try {
                stmt.executeUpdate(sql);
                sCatalog = catalog;
            } finally {
                stmt.close();
            }
        }
    }

    void setCatalogName(String name) {
        // Null or empty names are ignored, so the current catalog is kept.
        if (null != name && name.length() > 0) {
            sCatalog = name;
        }
    }

    void setDatabaseAutoCommitMode(boolean fAutoCommit) {
        if (connectionlogger.isLoggable(Level.FINE))
                connectionlogger.fine("connection id  :" + connectionID+ " Autocommitmode current :" +
                        databaseAutoCommitMode +"new: "+fAutoCommit);
       databaseAutoCommitMode = fAutoCommit;
    }

    public void setHoldability(int nNewHold) throws SQLServerException {
        checkClosed();
        if (nNewHold != nHoldability) {
            // HOLD_CURSORS_OVER_COMMIT maps to CURSOR_CLOSE_ON_COMMIT OFF and any other value to
            // ON. nHoldability is updated only after the command succeeds.
            String sql = ((nNewHold == ResultSet.HOLD_CURSORS_OVER_COMMIT) ?
                (("SET CURSOR_CLOSE_ON_COMMIT " + "OFF")) :
                    ("SET CURSOR_CLOSE_ON_COMMIT " + "ON"));
            connectionCommand(sql, "setHoldability", false);
            nHoldability = nNewHold;
        }
    }

    public void setReadOnly(boolean fReadOnly) throws SQLServerException {
        checkClosed();
    }

    public Savepoint setSavepoint() throws SQLServerException {
        checkClosed();
        // A null name lets SQLServerSavepoint choose its own label. Either way the label is
        // escaped with Util.escapeSQLId before use.
        SQLServerSavepoint savePt = new SQLServerSavepoint(this, null);
        String sql = "SAVE TRAN " + Util.escapeSQLId(savePt.getLabel());
        connectionCommand(sql, "setSavepoint", false);
        return savePt;
    }

    public Savepoint setSavepoint(String sName) throws SQLServerException {
        checkClosed();

        SQLServerSavepoint savePt = new SQLServerSavepoint(this, sName);
        String sql = "SAVE TRAN " + Util.escapeSQLId(savePt.getLabel());
        connectionCommand(sql, "setSavepoint", false);
        return savePt;
    }

    public void setTransactionIsolation(int newIsolationLevel) throws SQLServerException {
        checkClosed();

        // Nothing is sent unless the socket is open, and a level of 0 is ignored.
        if (bIsOpen && null != getDbCom() && getDbCom().socketIsOpen()) {
            if (0 != newIsolationLevel) {
                // The field is set first because sqlStatementToSetTransactionIsolationLevel reads
                // it. It is restored if that call reports an unknown level.
                int oldIsolationLevel = transactionIsolationLevel;
                transactionIsolationLevel = newIsolationLevel;
                String sql;
                try {
                    sql = sqlStatementToSetTransactionIsolationLevel();
                } catch (SQLServerException e) {
                    transactionIsolationLevel = oldIsolationLevel;
                    throw e;
                }

                // Send a batch request to the server that changes the transaction isolation level
                connectionCommand(sql, "setTransactionIsolation", false);
            }
        }
    }

    public void setTypeMap(Map map) throws SQLServerException {
        NotImplemented();
    }

    /**
     * Outside the levels defined by java.sql.Connection, and mapped to "snapshot" in
     * sqlStatementToSetTransactionIsolationLevel.
     */
    final public static int TRANSACTION_SNAPSHOT = 0x1000;

    /**
     * With lockTimeout 5000 and the defaults, this yields " set lock_timeout 5000 set transaction
     * isolation level  read committed  set implicit_transactions off ".
     */
    String sqlStatementForSettings() throws SQLServerException {
        return "" +
                sqlStatementToInitialize() + " " +
                sqlStatementToSetTransactionIsolationLevel() + " " +
                sqlStatementToSetCommit()
        ;
    }

    String sqlStatementToInitialize() {
        String str = "";
        // Only values of 0 or more add the clause; -1 adds nothing.
        if (nLockTimeout > -1)
            str += " set lock_timeout " + nLockTimeout;
        return str;
    }

    String sqlStatementToSetCommit() {
        // Auto-commit maps to implicit transactions off, and manual mode to implicit transactions
        // on.
        return databaseAutoCommitMode ? "set implicit_transactions off " : "set implicit_transactions on ";
    }

    String sqlStatementToSetTransactionIsolationLevel() throws SQLServerException {
        String str = "set transaction isolation level ";
        // Levels other than the four standard ones and TRANSACTION_SNAPSHOT are reported as
        // invalid, with the rejected number in the message.
        switch (transactionIsolationLevel) {
        case Connection.TRANSACTION_READ_UNCOMMITTED:
            str += " read uncommitted ";
            break;
        case Connection.TRANSACTION_READ_COMMITTED:
            str += " read committed ";
            break;
        case Connection.TRANSACTION_REPEATABLE_READ:
            str += " repeatable read ";
            break;
        case Connection.TRANSACTION_SERIALIZABLE:
            str += " serializable ";
            break;
        case TRANSACTION_SNAPSHOT:
            str += " snapshot ";
            break;
        default:
            MessageFormat form = new MessageFormat(SQLServerException.getErrString("R_invalidTransactionLevel"));
            Object[] msgArgs = {new Integer(transactionIsolationLevel)};
            SQLServerException.makeFromDriverError(this, this, form.format(msgArgs), null, false);
        }
        return str;
    }
    
    /**
     * Opens the socket for connect on a daemon thread. All shared state is read and written under
     * this object's lock, so the waiting thread and the worker agree on whether the result was
     * attached or dropped.
     */
    private final class SQLServerConnectionThread implements Runnable {
        private SQLServerConnection conn;
        private String serverName;
        private int portNumber;
        private Exception connectException;
        private boolean done;
        private boolean abandoned;
        SQLServerConnectionThread(SQLServerConnection conn, String serverName, int portNumber) {
            this.conn = conn;
            this.serverName = serverName;
            this.portNumber = portNumber;
        }
        synchronized Exception getConnectException() {
            return connectException;
        }

        synchronized boolean isDone() {
            return done;
        }

        /**
         * Marks the attempt abandoned only while it is unfinished, so a channel that was already
         * attached stays in place.
         */
        synchronized void abandonIfRunning() {
            if (!done) abandoned = true;
        }

        /**
         * Stores the exception and marks the attempt finished, which ends the caller's polling
         * loop.
         */
        private synchronized void failed(Exception e) {
            connectException = e;
            done = true;
        }

        public void run() {
            try {
                DBComms dbComms = new DBComms(conn, serverName, portNumber);
                // The check and the attach happen under the same lock as abandonIfRunning, so a
                // late connection is either attached before the caller gives up or closed here,
                // never both.
                synchronized (this) {
                    if (abandoned) {
                        dbComms.close();
                    } else {
                        conn.setDbCom(dbComms);
                        done = true;
                    }
                }
            } catch (IOException e) {
                failed(e);
            } catch (SQLServerException f) {
                failed(f);
            }
        }
    }
}
