/*
 * Runs a binary request/response protocol against a remote SQL server: queries, statements with
 * bound parameters and stored-procedure calls are each packed into one ByteBuffer and sent over a
 * new TCP socket per call. Every package starts with a 7-byte DBHead whose TTLSize counts the
 * whole package. The inner classes each read or write one fixed layout at a given offset, and
 * callers advance the offset by each piece's lenth(). send writes the request and polls until the
 * full reply has arrived; openQuest, exec and MyProcedure.exec then switch on the reply's Style to
 * throw the server's error text or parse the payload. Query replies become a MyRecordset that
 * keeps the raw bytes, decodes one row at a time into MyField objects and gathers edits for
 * insertRow and updateRow.
 */
package com.caldavik.pos.lib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The inner classes are not static, so every MyRecordset and MyProcedure is bound to the client
 * instance that created it and reaches that instance's exec and send.
 */
public class SKDBClient
{
    /**
     * Written into each DBHead by its constructor; the request builders below also set Version to
     * 1 explicitly.
     */
    public static final byte  PACKAGE_VERSION = 1; 
    /**
     * send connects to this same port number, written there as a literal.
     */
    public static final int   DBERVER_PORT = 4104;

	/**
	 * DBHead size on the wire: version byte + command byte + style byte + 4-byte TTLSize = 7.
	 */
	public static final int   PACKAGE_HEAD_SIZE = 7;
    /**
     * Command codes for DBHead.Command. The requests built in this class send QUERY_REQ, EXEC_REQ
     * and PROC_REQ, and the ACK codes name the matching replies.
     */
    public static final byte  CMD_QUERY_REQ = 1;
	public static final byte  CMD_QUERY_ACK = 2;
    public static final byte  CMD_EXEC_REQ = 3;
    public static final byte  CMD_EXEC_ACK = 4;
    public static final byte  CMD_PROC_REQ = 5;
    public static final byte  CMD_PROC_ACK = 6;
	/**
	 * Common header of every request and reply. Style says which payload follows (see the
	 * PACK_TYPE codes), and TTLSize is the byte count of header plus payload, which send uses to
	 * know when a reply is complete.
	 */
	public class DBHead
	{
		private byte Version; // 版本
		private byte Command; // 命令
		private byte Style;   // 包的类型
		private int TTLSize;  // 包的总长度
		public DBHead()
		{
		    this.Version = PACKAGE_VERSION;
		}
		/**
		 * Reads at an absolute start index, so callers can re-read the header at 0 whatever the
		 * buffer's current position is. The field order here must stay identical to put.
		 */
		private void get(ByteBuffer p_buff, int p_startidx)
		{
		    p_buff.position(p_startidx);
		    this.Version = p_buff.get();
			this.Command = p_buff.get();
		    this.Style = p_buff.get();
		    // ByteBuffer defaults to big-endian, so TTLSize and every other multi-byte number in
		    // this protocol travels big-endian.
		    this.TTLSize = p_buff.getInt();
		}
		private void put(ByteBuffer p_buff, int p_startidx)
		{
		    p_buff.position(p_startidx);
            p_buff.put(this.Version);
		    p_buff.put(this.Command);
            p_buff.put(this.Style);
		    p_buff.putInt(this.TTLSize);
		}
		/**
		 * Always 7, whatever the field values are.
		 */
		private int lenth()
		{
		    return PACKAGE_HEAD_SIZE;
		}
	}

	/**
	 * Payload type codes carried in DBHead.Style. Requests send 2 (SQL); the reply switches test
	 * the literals 1, 3 and 4, which equal ERROR, RECORDSET and PARAMS.
	 */
	public static final byte  PACK_TYPE_ERROR = 1;
	public static final byte  PACK_TYPE_SQL = 2;
	public static final byte  PACK_TYPE_RECORDSET = 3;
	public static final byte  PACK_TYPE_PARAMS = 4;
    public static final byte  PACK_TYPE_EXEC = 5;
	public static final int   PACKAGE_ERROR_SIZE = 4;
	/**
	 * Error payload: a short error code, a one-byte text length, then that many text bytes in the
	 * platform default charset.
	 */
	public class DBError
	{
		private short Style;
		private byte TextSize;   // 文本的长度
		private String Text;
		public int lenth()
		{
		    return this.TextSize + PACKAGE_ERROR_SIZE;
		}
		/**
		 * TextSize is a signed byte, so at most 127 text bytes are read; trim strips padding and
		 * trailing zero bytes from the message that becomes the SQLException text.
		 */
		public void get(ByteBuffer p_buff, int p_startidx)
		{
		    p_buff.position(p_startidx);
		    this.Style = p_buff.getShort();
		    this.TextSize = p_buff.get();
		    byte[] txt = new byte[this.TextSize];
		    p_buff.get(txt, 0, this.TextSize);
		    this.Text = new String(txt).trim();
		}
		public void put(ByteBuffer p_buff, int p_startidx)
		{
		    p_buff.position(p_startidx);
		    p_buff.putShort(this.Style);
		    p_buff.put(this.TextSize);
		    p_buff.put(this.Text.getBytes());
		}
	}
	public static final int   PACKAGE_RAW_SIZE = 4;
	/**
	 * Length-prefixed byte block: a 4-byte size followed by that many raw bytes.
	 */
	public class DBRaw
	{
		private int Size;
		private byte[] Value;
		public int lenth()
		{
		    return this.Size + PACKAGE_RAW_SIZE;
		}
        public void get(ByteBuffer p_buff, int p_startidx)
        {
            p_buff.position(p_startidx);
            this.Size = p_buff.getInt();
            // Checking the declared size against the bytes left before allocating means a bad
            // length fails as BufferUnderflowException instead of allocating an array sized by
            // untrusted input.
            if(this.Size > p_buff.remaining())
            {
                throw new BufferUnderflowException();
            }
            this.Value = new byte[this.Size];
            p_buff.get(this.Value, 0, this.Size);
        }
        public void put(ByteBuffer p_buff, int p_startidx)
        {
            p_buff.position(p_startidx);
            p_buff.putInt(this.Size);
            p_buff.put(this.Value);
        }
	}

	public static final int   PACKAGE_REQUEST_SIZE = 3;
	/**
	 * Request payload: a short SQL length, a one-byte parameter count, then the SQL text (or the
	 * procedure name for CMD_PROC_REQ). Any DBParam records follow it directly in the same
	 * package.
	 */
	public class DBRequest
	{
	    private byte ParamCount;
		private short SQLSize;
		private String SQLStr;

		/**
		 * Example: "select 1" is 8 bytes, setSQL makes SQLSize 9, so lenth is 9 + 3 = 12.
		 */
		public int lenth()
		{
		    return this.SQLSize + PACKAGE_REQUEST_SIZE;
		}
	    /**
	     * Reads SQLSize before ParamCount, matching the order put writes them in.
	     */
	    public void get(ByteBuffer p_buff, int p_startidx)
	    {
	        p_buff.position(p_startidx);
	        this.SQLSize = p_buff.getShort();
	        this.ParamCount = p_buff.get();
	        byte[] sql = new byte[this.SQLSize];
	        p_buff.get(sql, 0, this.SQLSize);
	        this.SQLStr = new String(sql).trim();
	    }
	    public void put(ByteBuffer p_buff, int p_startidx)
	    {
            p_buff.position(p_startidx);
            p_buff.putShort(this.SQLSize);
            p_buff.put(this.ParamCount);
            p_buff.put(this.SQLStr.getBytes());
	    }
		/**
		 * SQLSize counts the encoded bytes plus one; put writes only the bytes, so the counted
		 * extra byte is the zero left by ByteBuffer.allocate. setSQL must run before lenth or put,
		 * because SQLStr is otherwise null. The cast to short wraps for texts longer than 32766
		 * bytes.
		 */
		public void setSQL(String p_sqlstr)
		{
		    this.SQLSize = (short)(p_sqlstr.getBytes().length + 1);
            this.SQLStr = p_sqlstr;
		}
	}
	public static final int   PACKAGE_RESPONSE_SIZE = 5;
	/**
	 * Reply payload after the header: a 4-byte AckValue and a one-byte ParamCount (5 bytes).
	 * openQuest skips it to reach the recordset; MyProcedure.exec returns AckValue and reads
	 * ParamCount output parameters after it.
	 */
	public class DBResponse
	{
		private int AckValue;
		private byte ParamCount;

		public int lenth()
		{
			return PACKAGE_RESPONSE_SIZE;
		}
        public void get(ByteBuffer p_buff, int p_startidx)
        {
            p_buff.position(p_startidx);
            this.AckValue = p_buff.getInt();
            this.ParamCount = p_buff.get();
        }
        public void put(ByteBuffer p_buff, int p_startidx)
        {
            p_buff.position(p_startidx);
            p_buff.putInt(this.AckValue);
            p_buff.put(this.ParamCount);
        }
	}

	public static final int   PACKAGE_FIELD_SIZE = 70;
	/**
	 * Column descriptor in a recordset reply: a 64-byte name, a short type code and an int maximum
	 * size, 70 bytes in all.
	 */
	public class DBField
	{
		private String Name;
		private short Style;
		private int MaxSize;
		public int lenth()
		{
			return PACKAGE_FIELD_SIZE;
		}
        public void get(ByteBuffer p_buff, int p_startidx)
        {
            p_buff.position(p_startidx);
            // The name occupies a fixed 64 bytes; trim drops the zero padding after a shorter
            // name.
            byte[] name = new byte[64];
            p_buff.get(name, 0, 64);
            this.Name = new String(name).trim();
            this.Style = p_buff.getShort();
            this.MaxSize = p_buff.getInt();
        }
        /**
         * After writing the name bytes the position jumps to start+64, so shorter names leave zero
         * padding and the type code always sits at the same offset.
         */
        public void put(ByteBuffer p_buff, int p_startidx)
        {
            p_buff.position(p_startidx);
            p_buff.put(this.Name.getBytes());
            p_buff.position(p_startidx+64);
            p_buff.putShort(this.Style);
            p_buff.putInt(this.MaxSize);
        }
        /**
         * Builds a MyField with this column's name, type and max size but no value (mSize 0, so it
         * reads as null). MyRecordset calls this twice per column so the current row and the
         * insert row never share MyField objects.
         */
        public MyField convert()
        {
            MyField dbfield;
            dbfield = new MyField();
            dbfield.mMaxSize = this.MaxSize;
            dbfield.mName = this.Name;
            dbfield.mType = this.Style;
            return dbfield;
        }
	}

	public static final int   PACKAGE_PARAM_SIZE = 69;
	/**
	 * Parameter record: a 64-byte name, a short type code, a short value size, a one-byte
	 * direction, then ValueSize value bytes. The fixed part is 64+2+2+1 = 69 bytes.
	 */
	public class DBParam
	{
		private String Name;
		private short Style;
		private short ValueSize;
		private byte Direction;
		private byte[] Value;
		/**
		 * Example: an int parameter has ValueSize 4, so the record takes 69 + 4 = 73 bytes, and
		 * exec advances its offset by exactly that.
		 */
		public int lenth()
		{
		    return this.ValueSize + PACKAGE_PARAM_SIZE;
		}
        public void get(ByteBuffer p_buff, int p_startidx)
        {
            p_buff.position(p_startidx);
            byte[] name = new byte[64];
            p_buff.get(name, 0, 64);
            this.Name = new String(name).trim();
            this.Style = p_buff.getShort();
            this.ValueSize = p_buff.getShort();
            this.Direction = p_buff.get();
            this.Value = new byte[this.ValueSize];
            p_buff.get(this.Value, 0, this.ValueSize);
        }
        public void put(ByteBuffer p_buff, int p_startidx)
        {
            p_buff.position(p_startidx);
            p_buff.put(this.Name.getBytes());
            p_buff.position(p_startidx+64);
            p_buff.putShort(this.Style);
            p_buff.putShort(this.ValueSize);
            p_buff.put(this.Direction);
            p_buff.put(this.Value);
        }

        /**
         * Decodes Value according to Style: text types give a trimmed String, the integer family
         * reads a 4-byte big-endian int whatever the declared width, decimal types go through
         * DBDouble, date types give a Timestamp, and every other code (EMPTY included) gives null.
         * MyProcedure.exec uses it to turn returned parameters into Java objects.
         */
        public Object getValue()
        {
            Object ret;
            ByteBuffer buff;
            buff = ByteBuffer.wrap(this.Value);
            switch(this.Style)
            {
                case FIELD_TYPE_EMPTY:
                    ret = null;
                    break;
                case FIELD_TYPE_CHAR:
                case FIELD_TYPE_BSTR:
                case FIELD_TYPE_WCHAR:

                case FIELD_TYPE_VARCHAR:
                case FIELD_TYPE_LONGVARCHAR:
                case FIELD_TYPE_VARWCHAR:
                case FIELD_TYPE_LONGVARWCHAR:
                    ret = new String(this.Value).trim();
                    break;
                case FIELD_TYPE_INTEGER:
                case FIELD_TYPE_SMALLINT:
                case FIELD_TYPE_TINYINT:
                case FIELD_TYPE_UNSIGNEDTINYINT:
                case FIELD_TYPE_UNSIGNEDSMALLINT:
                case FIELD_TYPE_UNSIGNEDINT:
                    ret = buff.getInt();
                    break;
                case FIELD_TYPE_DOUBLE:
                case FIELD_TYPE_SINGLE:
                case FIELD_TYPE_CURRENCY:
                case FIELD_TYPE_DECIMAL:
                case FIELD_TYPE_NUMERIC:
                {
                    ret = new DBDouble(this.Value).getValue();
                    break;
                }
                case FIELD_TYPE_DATE:
                case FIELD_TYPE_DBDATE:
                case FIELD_TYPE_DBTIME:
                case FIELD_TYPE_DBTIMESTAMP:
                {
                    DBDateTime dtime;
                    dtime = new DBDateTime(this.Value);
                    ret = dtime.getValue();
                    break;
                }
                case FIELD_TYPE_BOOLEAN:
                case FIELD_TYPE_ERROR:
                case FIELD_TYPE_VARIANT:
                case FIELD_TYPE_IUNKNOWN:
                case FIELD_TYPE_IDISPATCH:
                case FIELD_TYPE_PROPVARIANT:
                case FIELD_TYPE_DBFILETIME:
                case FIELD_TYPE_BIGINT:
                case FIELD_TYPE_GUID:
                case FIELD_TYPE_UNSIGNEDBIGINT:
                case FIELD_TYPE_LONGVARBINARY:
                case FIELD_TYPE_VARBINARY:
                default:
                    ret = null;
                    break;
            }
            return ret;
        }
        /**
         * Always tagged INTEGER with 4 big-endian bytes; getValue reads such a value back as an
         * Integer.
         */
        public void setInt(int value)
        {
            ByteBuffer buff;
            this.Style = FIELD_TYPE_INTEGER;
            this.ValueSize = 4;
            buff = ByteBuffer.allocate(this.ValueSize);
            buff.putInt(value);
            this.Value = buff.array();
        }
        /**
         * Stores the 6-byte DBDouble form; e.g. 2.5 becomes whole part 2 and 5000 ten-thousandths.
         */
        public void setDouble(double value)
        {
            DBDouble db;
            ByteBuffer buff;
            this.Style = FIELD_TYPE_DOUBLE;
            this.ValueSize = PACKAGE_DOUBLE_SIZE;
            db = new DBDouble(value);
            buff = ByteBuffer.allocate(this.ValueSize);
            db.put(buff, 0);
            this.Value = buff.array();
        }
        /**
         * ValueSize counts the encoded bytes plus one while Value holds only the bytes. put writes
         * only Value and the caller advances by lenth, so one zero byte from the freshly allocated
         * package follows the text.
         */
        public void setString(String value)
        {
            this.Style = FIELD_TYPE_VARWCHAR;
            this.ValueSize = (short)(value.getBytes().length+1);
            this.Value = value.getBytes();
        }
        /**
         * Encodes the Timestamp as a 10-byte DBDateTime and tags it DBTIME; getValue decodes any
         * of the four date codes the same way.
         */
        public void setTimestamp(Timestamp value)
        {
            DBDateTime datetime;
            ByteBuffer buff;
            datetime = new DBDateTime(value);
            this.Style = FIELD_TYPE_DBTIME;
            this.ValueSize = datetime.lenth();
            buff = ByteBuffer.allocate(this.ValueSize);
            datetime.put(buff, 0);
            this.Value = buff.array();
        }
	}
	/**
	 * Parameter direction codes; every request built in this class marks its parameters IN.
	 */
	public static final byte  PARAM_DIRECTION_IN = 1;
	public static final byte  PARAM_DIRECTION_OUT = 2;
	public static final byte  PARAM_DIRECTION_INOUT = 3;

	/**
	 * Fixed-point number: a 4-byte whole part plus a 2-byte count of ten-thousandths, 6 bytes in
	 * all, so precision beyond four decimal places is lost.
	 */
	public static final int   PACKAGE_DOUBLE_SIZE = 6;
	public class DBDouble
	{
		private int Integer;
		private short Decimal;
		private double Value;
		public byte lenth()
		{
			return PACKAGE_DOUBLE_SIZE;
		}
        public DBDouble()
        {
        }
        public DBDouble(double value)
        {
            setValue(value);
        }
        public DBDouble(byte[] value)
        {
            get(value);
        }
        public void get(byte[] value)
        {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            this.get(buffer, 0);
        }
        public void get(ByteBuffer p_buff, int p_startidx)
        {
            p_buff.position(p_startidx);
            this.Integer = p_buff.getInt();
            this.Decimal = p_buff.getShort();
            // Example: Integer 12 and Decimal 3456 give 12 + 3456/10000.0 = 12.3456; when Decimal
            // is 0 the whole part is used unchanged.
            this.Value = (this.Decimal == 0) ? this.Integer : this.Integer+this.Decimal/10000.0;
        }
        public void put(ByteBuffer p_buff, int p_startidx)
        {
            p_buff.position(p_startidx);
            p_buff.putInt(this.Integer);
            p_buff.putShort(this.Decimal);
        }
        public double getValue()
        {
            return this.Value;
        }
        /**
         * The whole part is truncated toward zero and the fraction rounded to four places: 3.14159
         * gives Integer 3 and Decimal round(1415.9) = 1416. For negatives both parts are negative:
         * -1.25 gives -1 and -2500, which get turns back into -1.25.
         */
        public void setValue(double value)
        {
            this.Value = value;
            this.Integer = (int)value;
            this.Decimal = (short)Math.round((value - (int)value)*10000);
        }
	}

	public static final int   PACKAGE_DATETIME_SIZE = 10;
	/**
	 * Date-time layout: short year, then month, day, hour, minute and second bytes, a short
	 * millisecond and a timezone byte, 10 bytes in all. Month is 1-based on the wire.
	 */
	public class DBDateTime
	{
		private short Year;
		private byte Month;
		private byte Day;
		private byte Hour;
	  	private byte Minute;
	  	private byte Second;
	  	private short Millisecond;
	  	private byte TimeZone;
		private Timestamp Value;
		public byte lenth()
		{
			return PACKAGE_DATETIME_SIZE;
		}
	   public DBDateTime()
	   {
	   }
	   public DBDateTime(Timestamp value)
	   {
           setValue(value);
	   }
	   public DBDateTime(byte[] value)
	   {
           get(value);
	   }
       public void get(byte[] value)
       {
           ByteBuffer buffer = ByteBuffer.wrap(value);
           this.get(buffer, 0);
       }
       public void get(ByteBuffer p_buff, int p_startidx)
       {
           p_buff.position(p_startidx);
           this.Year = p_buff.getShort();
           this.Month = p_buff.get();
           this.Day = p_buff.get();
           this.Hour = p_buff.get();
           this.Minute = p_buff.get();
           this.Second = p_buff.get();
           this.Millisecond = p_buff.getShort();
           this.TimeZone = p_buff.get();
           // The deprecated Timestamp constructor takes year minus 1900, a zero-based month and
           // nanoseconds, hence the offsets and the factor of 1,000,000 per millisecond. The
           // TimeZone byte is read but not applied to the result.
           this.Value = new Timestamp(this.Year-1900, this.Month-1, this.Day, this.Hour, this.Minute, this.Second, this.Millisecond*1000000);
	   }
       public void put(ByteBuffer p_buff, int p_startidx)
       {
           p_buff.position(p_startidx);
           p_buff.putShort(this.Year);
           p_buff.put(this.Month);
           p_buff.put(this.Day);
           p_buff.put(this.Hour);
           p_buff.put(this.Minute);
           p_buff.put(this.Second);
           p_buff.putShort(this.Millisecond);
           p_buff.put(this.TimeZone);
       }

       public Timestamp getValue()
       {
           return this.Value;
       }
       /**
        * Reverses get: getYear()+1900 and getMonth()+1 give the calendar values, and nanoseconds
        * are divided down to whole milliseconds, dropping any finer part. getTimezoneOffset is in
        * minutes and is narrowed to a byte.
        */
       public void setValue(Timestamp value)
       {
           this.Value = value;
           this.Year = (short)(value.getYear()+1900);
           this.Month = (byte)(value.getMonth()+1);
           this.Day = (byte)(value.getDate());
           this.Hour = (byte)(value.getHours());
           this.Minute = (byte)(value.getMinutes());
           this.Second = (byte)(value.getSeconds());
           this.Millisecond = (short)(value.getNanos()/1000000);
           this.TimeZone = (byte)(value.getTimezoneOffset());
       }
	};
   
	/**
	 * Type codes carried in DBField.Style and DBParam.Style. The switches in DBParam.getValue and
	 * MyField sort them into string, integer, decimal and date families; codes outside those
	 * families decode as null or as an empty string.
	 */
	public static final int   FIELD_TYPE_EMPTY          = 0;
	public static final int   FIELD_TYPE_SMALLINT       = 2;
	public static final int   FIELD_TYPE_INTEGER        = 3;
	public static final int   FIELD_TYPE_SINGLE         = 4;
	public static final int   FIELD_TYPE_DOUBLE         = 5;
	public static final int   FIELD_TYPE_CURRENCY       = 6;
	public static final int   FIELD_TYPE_DATE           = 7;
	public static final int   FIELD_TYPE_BSTR           = 8;
	public static final int   FIELD_TYPE_IDISPATCH      = 9;   // Currently not supported
	public static final int   FIELD_TYPE_ERROR          = 10;  // Codes currently not supported
	public static final int   FIELD_TYPE_BOOLEAN        = 11;
	public static final int   FIELD_TYPE_VARIANT        = 12;  // Currently not supported
	public static final int   FIELD_TYPE_IUNKNOWN       = 13;  // Currently not supported
	public static final int   FIELD_TYPE_DECIMAL        = 14;
	public static final int   FIELD_TYPE_TINYINT        = 16;
	public static final int   FIELD_TYPE_UNSIGNEDTINYINT= 17;
	public static final int   FIELD_TYPE_UNSIGNEDSMALLINT=18;
	public static final int   FIELD_TYPE_UNSIGNEDINT    = 19;
	public static final int   FIELD_TYPE_BIGINT         = 20;
	public static final int   FIELD_TYPE_UNSIGNEDBIGINT = 21;
	public static final int   FIELD_TYPE_FILETIME       = 64;
	public static final int   FIELD_TYPE_GUID           = 72;
	public static final int   FIELD_TYPE_BINARY         = 128;
	public static final int   FIELD_TYPE_CHAR           = 129;
	public static final int   FIELD_TYPE_WCHAR          = 130;
	public static final int   FIELD_TYPE_NUMERIC        = 131;
	public static final int   FIELD_TYPE_USERDEFINED    = 132;
	public static final int   FIELD_TYPE_DBDATE         = 133;
	public static final int   FIELD_TYPE_DBTIME         = 134;
	public static final int   FIELD_TYPE_DBTIMESTAMP    = 135;
	public static final int   FIELD_TYPE_CHAPTER        = 136;
	public static final int   FIELD_TYPE_DBFILETIME     = 137;
	public static final int   FIELD_TYPE_PROPVARIANT    = 138;
	public static final int   FIELD_TYPE_VARNUMERIC     = 139;
	public static final int   FIELD_TYPE_VARCHAR        = 200;
	public static final int   FIELD_TYPE_LONGVARCHAR    = 201;
	public static final int   FIELD_TYPE_VARWCHAR       = 202;
	public static final int   FIELD_TYPE_LONGVARWCHAR   = 203;
	public static final int   FIELD_TYPE_VARBINARY      = 204;
	public static final int   FIELD_TYPE_LONGVARBINARY  = 205;

	/**
	 * One row start offset as a 4-byte int, the same shape MyRecordset reads for each entry of its
	 * row table.
	 */
	public class DBRow
	{
		private int Start;
		public int lenth()
		{
		    return 4;
		}
        public void get(ByteBuffer p_buff, int p_startidx)
        {
            p_buff.position(p_startidx);
            this.Start = p_buff.getInt();
        }
        public void put(ByteBuffer p_buff, int p_startidx)
        {
            p_buff.position(p_startidx);
            p_buff.putInt(this.Start);
        }
	}

	/**
	 * Recordset header at the start of a query reply's payload: short field count, short row
	 * count, int data size, 8 bytes.
	 */
	public class DBRecordset
	{
		private short Fields;
		private short Rows;
		private int DataSize;
		public int lenth()
		{
		    return PACKAGE_RECORDSET_SIZE;
		}
        /**
         * Used by MyRecordset.close so that later navigation sees zero rows.
         */
        public void clear()
        {
            this.Fields = 0;
            this.Rows = 0;
            this.DataSize = 0;
        }
        public void get(ByteBuffer p_buff, int p_startidx)
        {
            p_buff.position(p_startidx);
            this.Fields = p_buff.getShort();
            this.Rows = p_buff.getShort();
            this.DataSize = p_buff.getInt();
        }
        public void put(ByteBuffer p_buff, int p_startidx)
        {
            p_buff.position(p_startidx);
            p_buff.putShort(this.Fields);
            p_buff.putShort(this.Rows);
            p_buff.putInt(this.DataSize);
        }
	}
    public static final int   PACKAGE_RECORDSET_SIZE = 8;

    /**
     * Holds one column's value for the current row or the insert row. mSize 0 means SQL NULL;
     * mValue wraps the value bytes; mChanged marks the columns insertRow and updateRow send;
     * mMaxSize, taken from the column descriptor, sizes the buffer when a null field is first
     * given a value.
     */
    public class MyField
    {
        private boolean mChanged;
        private String mName;
        private short mType;
        private int mMaxSize;
        private int mSize;
        private byte[] mOriginalValue;
        private ByteBuffer mValue;
        public MyField()
        {
            this.mChanged = false;
            this.mName = "";
            this.mType = FIELD_TYPE_INTEGER;
            this.mMaxSize = 0;
            this.mSize = 0;
        }

        /**
         * A null field prints "<null>", and types outside the four handled families print an empty
         * string. Dates print without zero padding, and decimals use two fraction digits.
         */
        @Override
        public String toString()
        {
            String ret;
            ret = "";
            if(this.mSize == 0)
            {
                ret = "<null>";
            }
            else
            {
                switch (this.mType)
                {
                    case FIELD_TYPE_INTEGER:
                    case FIELD_TYPE_SMALLINT:
                    case FIELD_TYPE_TINYINT:
                    case FIELD_TYPE_UNSIGNEDTINYINT:
                    case FIELD_TYPE_UNSIGNEDSMALLINT:
                    case FIELD_TYPE_UNSIGNEDINT:
                        // getInt cannot return null here because mSize is already known to be
                        // nonzero.
                        ret = String.format("%d", getInt());
                        break;
                    case FIELD_TYPE_DOUBLE:
                    case FIELD_TYPE_SINGLE:
                    case FIELD_TYPE_CURRENCY:
                    case FIELD_TYPE_DECIMAL:
                    case FIELD_TYPE_NUMERIC:
                        ret = String.format("%2.2f", getDouble());
                        break;
                    case FIELD_TYPE_DATE:
                    case FIELD_TYPE_DBDATE:
                    case FIELD_TYPE_DBTIME:
                    case FIELD_TYPE_DBTIMESTAMP:
                        Timestamp time = getTimestamp();
                        ret = String.format("%d-%d-%d %d:%d:%d", time.getYear()+1900,time.getMonth()+1,time.getDate(),time.getHours(),time.getMinutes(),time.getSeconds());
                        break;
                    case FIELD_TYPE_CHAR:
                    case FIELD_TYPE_BSTR:
                    case FIELD_TYPE_WCHAR:
                    case FIELD_TYPE_VARCHAR:
                    case FIELD_TYPE_LONGVARCHAR:
                    case FIELD_TYPE_VARWCHAR:
                    case FIELD_TYPE_LONGVARWCHAR:
                        ret = getString();
                        break;
                    case FIELD_TYPE_BOOLEAN:
                    case FIELD_TYPE_ERROR:
                    case FIELD_TYPE_VARIANT:
                    case FIELD_TYPE_IUNKNOWN:
                    case FIELD_TYPE_IDISPATCH:
                    case FIELD_TYPE_PROPVARIANT:
                    case FIELD_TYPE_DBFILETIME:
                    case FIELD_TYPE_BIGINT:
                    case FIELD_TYPE_GUID:
                    case FIELD_TYPE_UNSIGNEDBIGINT:
                    case FIELD_TYPE_LONGVARBINARY:
                    case FIELD_TYPE_VARBINARY:
                    default:
                        break;
                }
            }
            return ret;
        }

        /**
         * Cloning keeps the field from sharing an array with the caller. A freshly loaded value is
         * not an edit, so mChanged is cleared in both branches.
         */
        public void setValue(byte[] p_value)
        {
            if(p_value == null)
            {
                this.mSize = 0;
                this.mValue = null;
                this.mOriginalValue = null;
            }
            else
            {
                this.mSize = p_value.length;
                this.mOriginalValue = p_value.clone();
                this.mValue = ByteBuffer.wrap(this.mOriginalValue);
            }
            this.mChanged = false;
        }

        /**
         * Returns the backing array itself, not a copy, so writing into the result changes the
         * field's value. A null field returns null.
         */
        public byte[] getBlob()
        {
            byte[] ret;
            if(this.mSize == 0)
            {
                ret = null;
                return ret;
            }
            this.mValue.rewind();
            return this.mValue.array();
        }

        /**
         * Null field gives null; a non-null field of a non-decimal type gives 0.0. Decimal types
         * decode the first 6 bytes as a DBDouble.
         */
        public Double getDouble()
        {
            Double ret;
            if(this.mSize == 0)
            {
                ret = null;
                return ret;
            }
            ret = 0.0;
            switch(this.mType)
            {
                case FIELD_TYPE_DOUBLE:
                case FIELD_TYPE_SINGLE:
                case FIELD_TYPE_CURRENCY:
                case FIELD_TYPE_DECIMAL:
                case FIELD_TYPE_NUMERIC:
                    DBDouble db;
                    db = new DBDouble(this.mValue.array());
                    ret = db.getValue();
                    break;
            }
            return ret;
        }
        /**
         * Only decimal types accept the value; for other types the call does nothing and mChanged
         * stays as it was. A null field gets a new mMaxSize-byte buffer, which needs at least 6
         * bytes for DBDouble.put to fit. put writes at absolute index 0, so no rewind is needed
         * here.
         */
        public void setDouble(double value)
        {
            switch(this.mType)
            {
                case FIELD_TYPE_DOUBLE:
                case FIELD_TYPE_SINGLE:
                case FIELD_TYPE_CURRENCY:
                case FIELD_TYPE_DECIMAL:
                case FIELD_TYPE_NUMERIC:
                    DBDouble db;
                    if(this.mSize == 0)
                    {
                        this.mSize = this.mMaxSize;
                        this.mValue = ByteBuffer.allocate(this.mSize);
                    }
                    db = new DBDouble(value);
                    db.put(this.mValue, 0);
                    this.mChanged = true;
                    break;
            }
        }

        /**
         * Unboxes the Double from getDouble, so a null field throws NullPointerException;
         * MyRecordset.getFloat checks getDouble for null before calling this.
         */
        public float getFloat()
        {
            double value;
            value = getDouble();
            return (float)value;
        }
        public void setFloat(float value)
        {
            setDouble((double)value);
        }

        /**
         * Every integer type reads exactly the first 4 bytes as a big-endian int. The rewind is
         * needed because each relative getInt moves mValue's position, and a second read would
         * otherwise start at byte 4.
         */
        public Integer getInt()
        {
            Integer ret;
            if(this.mSize == 0)
            {
                ret = null;
                return ret;
            }

            ret = 0;
            switch(this.mType)
            {
                case FIELD_TYPE_INTEGER:
                case FIELD_TYPE_SMALLINT:
                case FIELD_TYPE_TINYINT:
                case FIELD_TYPE_UNSIGNEDTINYINT:
                case FIELD_TYPE_UNSIGNEDSMALLINT:
                case FIELD_TYPE_UNSIGNEDINT:
                    this.mValue.rewind();
                    ret = this.mValue.getInt();
                    break;
            }
            return ret;
        }
        /**
         * Non-integer types ignore the call. Rewinding an existing buffer makes putInt write at
         * index 0; a null field instead gets a new mMaxSize-byte buffer, which needs at least 4
         * bytes.
         */
        public void setInt(int value)
        {
            switch(this.mType)
            {
                case FIELD_TYPE_INTEGER:
                case FIELD_TYPE_SMALLINT:
                case FIELD_TYPE_TINYINT:
                case FIELD_TYPE_UNSIGNEDTINYINT:
                case FIELD_TYPE_UNSIGNEDSMALLINT:
                case FIELD_TYPE_UNSIGNEDINT:
                    if(this.mSize == 0)
                    {
                        this.mSize = this.mMaxSize;
                        this.mValue = ByteBuffer.allocate(this.mSize);
                    }
                    else
                    {
                        this.mValue.rewind();
                    }
                    this.mValue.putInt(value);
                    this.mChanged = true;
                    break;
            }
        }

        /**
         * Narrows the int; e.g. 70000 becomes 70000 - 65536 = 4464. A null field throws on
         * unboxing, which MyRecordset.getShort guards against.
         */
        public short getShort()
        {
            int value;
            value = getInt();
            return (short)value;
        }
        public void setShort(short value)
        {
            setInt((int)value);
        }

        /**
         * Reads mSize-1 bytes, leaving out the final byte that setString reserves. temp keeps its
         * last slot zero, and trim removes zero bytes and spaces at both ends. Example: "abc"
         * stored in 4 bytes reads 3 bytes back as "abc". Non-string types give an empty string.
         */
        public String getString()
        {
            String ret;
            if(this.mSize == 0)
            {
                ret = null;
                return ret;
            }
            ret = "";
            byte[] temp;
            temp = new byte[this.mSize];
            switch(this.mType)
            {
                case FIELD_TYPE_CHAR:
                case FIELD_TYPE_BSTR:
                case FIELD_TYPE_WCHAR:
                case FIELD_TYPE_VARCHAR:
                case FIELD_TYPE_LONGVARCHAR:
                case FIELD_TYPE_VARWCHAR:
                case FIELD_TYPE_LONGVARWCHAR:
                    this.mValue.rewind();
                    this.mValue.get(temp, 0, this.mSize-1);
                    ret = new String(temp).trim();
                    break;
            }
            return ret;
        }
        /**
         * Allocates the encoded length plus one byte; that zero last byte is the one getString
         * leaves out. Non-string types ignore the call.
         */
        public void setString(String value)
        {
            switch(this.mType)
            {
                case FIELD_TYPE_CHAR:
                case FIELD_TYPE_BSTR:
                case FIELD_TYPE_WCHAR:
                case FIELD_TYPE_VARCHAR:
                case FIELD_TYPE_LONGVARCHAR:
                case FIELD_TYPE_VARWCHAR:
                case FIELD_TYPE_LONGVARWCHAR:
                    if(this.mSize != 0 && getString() == value)
                    {
                        break;
                    }
                    this.mSize = value.getBytes().length+1;
                    this.mValue = ByteBuffer.allocate(this.mSize);
                    this.mValue.put(value.getBytes());
                    this.mChanged = true;
                    break;
            }
        }

        /**
         * A null field gives null; a non-null field of a non-date type gives Timestamp(0), the
         * epoch.
         */
        public Timestamp getTimestamp()
        {
            Timestamp ret;
            if(this.mSize == 0)
            {
                ret = null;
                return ret;
            }
            ret = new Timestamp(0);
            switch(this.mType)
            {
                case FIELD_TYPE_DATE:
                case FIELD_TYPE_DBDATE:
                case FIELD_TYPE_DBTIME:
                case FIELD_TYPE_DBTIMESTAMP:
                    DBDateTime time;
                    time = new DBDateTime(this.mValue.array());
                    ret = time.getValue();
                    break;
            }
            return ret;
        }
        /**
         * Non-date types ignore the call. A null field gets a new mMaxSize-byte buffer, which must
         * hold the 10-byte DBDateTime; an existing buffer is rewound and overwritten from index 0.
         */
        public void setTimestamp(Timestamp value)
        {
            switch(this.mType)
            {
                case FIELD_TYPE_DATE:
                case FIELD_TYPE_DBDATE:
                case FIELD_TYPE_DBTIME:
                case FIELD_TYPE_DBTIMESTAMP:
                    DBDateTime time;
                    if(this.mSize == 0)
                    {
                        this.mSize = this.mMaxSize;
                        this.mValue = ByteBuffer.allocate(this.mSize);
                    }
                    else
                    {
                        this.mValue.rewind();
                    }
                    time = new DBDateTime(value);
                    time.put(this.mValue, 0);
                    this.mChanged = true;
                    break;
            }
        }

        /**
         * Leaves an empty buffer rather than null so insertRow and updateRow can still call
         * mValue.array(); being marked changed, the column is sent as a zero-length parameter.
         */
        public void setNull()
        {
            if(this.mValue != null)
            {
                this.mValue.rewind();
            }
            this.mSize = 0;
            this.mValue = ByteBuffer.allocate(0);
            this.mChanged = true;
        }
    }

    /**
     * Holds a private copy of one recordset reply and exposes one row at a time. The copy starts
     * with the DBRecordset header, then one 70-byte DBField per column, then one int row offset
     * per row, then the row data those offsets point into. mRowInx is the current row, -1 before
     * the first call to next. mIsNewRow switches accessors between the current row's fields and
     * the insert-row fields.
     */
    public class MyRecordset
    {
        private boolean mIsNewRow;
        private DBRecordset mRecordset;
        private List<MyField> mDBFields;
        private List<MyField> mNewRow;
        private ByteBuffer mBuffRaw;
        private int[] mRows;
        private int mRowInx;
        /**
         * Copies capacity bytes of the backing array starting at arrayOffset, so a slice passed in
         * is copied from its own first byte and every offset below is relative to this copy.
         */
        public MyRecordset(ByteBuffer buff)
        {
            this.mDBFields = new ArrayList<>();
            this.mNewRow = new ArrayList<>();
            this.mIsNewRow = false;

            int arrayOffset;
            int capacity;
            arrayOffset = buff.arrayOffset();
            capacity = buff.capacity();
            this.mBuffRaw = ByteBuffer.allocate(capacity);
            this.mBuffRaw.put(buff.array(), arrayOffset, capacity);

            this.mRecordset = new DBRecordset();
            // The header sits at offset 0 of the copy.
            this.mRecordset.get(this.mBuffRaw, 0);
            int offset = this.mRecordset.lenth();
            // Column descriptors follow the 8-byte header at 70 bytes each; with 3 columns the row
            // table starts at 8 + 3*70 = 218.
            for(int i=0; i<this.mRecordset.Fields; i++)
            {
                DBField dbField = new DBField();
                dbField.get(this.mBuffRaw, offset);
                offset += dbField.lenth();
                MyField myField;
                myField = dbField.convert();
                this.mDBFields.add(myField);
                myField = dbField.convert();
                this.mNewRow.add(myField);
            }

            this.mBuffRaw.position(offset);
            // Row start offsets come straight after the descriptors. mRowInx becomes -1 only when
            // rows exist; with zero rows, first, last and next return false without touching it.
            if(this.mRecordset.Rows > 0)
            {
                this.mRows = new int[this.mRecordset.Rows];
                for(int i=0; i<this.mRecordset.Rows; i++)
                {
                    this.mRows[i] = this.mBuffRaw.getInt();
                }
                this.mRowInx = -1;
            }
        }
        /**
         * Decodes row row into mDBFields, replacing the previous row's values and clearing every
         * mChanged flag. Each column is an int length that includes its own 4 bytes, then the
         * data: a length of 8 gives 4 data bytes, and a length of 4 or less makes the field null.
         * Requires the constructor to have filled mRows.
         */
        private void FormatRawData(int row)
        {
            this.mBuffRaw.position(this.mRows[row]);
            MyField dbField;
            byte[] value;
            int size;
            for(int i=0; i<this.mDBFields.size(); i++)
            {
                dbField = this.mDBFields.get(i);
                // the length prefix counts its own 4 bytes
                size = this.mBuffRaw.getInt() - 4;
                if(size > 0)
                {
                    // Rejects a column length that runs past the copied buffer before allocating
                    // anything.
                    if(size > this.mBuffRaw.remaining())
                    {
                        throw new BufferUnderflowException();
                    }
                    value = new byte[size];
                    this.mBuffRaw.get(value, 0, size);
                    dbField.setValue(value);
                }
                else
                {
                    dbField.setValue(null);
                }
            }
        }

        /**
         * Uses the insert-row fields after moveToInsertRow, otherwise the current row's. An
         * out-of-range index gives null, which the typed accessors turn into an SQLException.
         */
        public MyField getField(int p_field)
        {
            MyField ret;
            ret = null;
            List<MyField> fields;
            fields = this.mIsNewRow ? this.mNewRow : this.mDBFields;
            if(p_field >= 0 && p_field < fields.size())
            {
                ret = fields.get(p_field);
            }
            return ret;
        }
        /**
         * Names match case-insensitively, and with duplicate names the first column wins.
         */
        public MyField getField(String p_field)
        {
            List<MyField> fields;
            MyField ret;
            ret = null;
            if(this.mIsNewRow)
            {
                fields = this.mNewRow;
            }
            else
            {
                fields = this.mDBFields;
            }
            MyField field;
            for(int i=0; i<fields.size(); i++)
            {
                field = fields.get(i);
                if(field.mName.equalsIgnoreCase(p_field))
                {
                    ret = field;
                    break;
                }
            }
            return ret;
        }

        /**
         * The typed accessors all follow this pattern: resolve the field by index or name, throw
         * SQLException("field does not exist") when the lookup returns null, then delegate to the
         * MyField method of the same name.
         */
        public byte[] getBlob(int p_field) throws Exception
        {
            MyField dbField;
            byte[] ret;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            ret = dbField.getBlob();
            return ret;
        }
        public byte[] getBlob(String p_field) throws Exception
        {
            MyField dbField;
            byte[] ret;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            ret = dbField.getBlob();
            return ret;
        }

        public Double getDouble(int p_field) throws Exception
        {
            MyField dbField;
            Double ret;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            ret = dbField.getDouble();
            return ret;
        }
        public void setDouble(int p_field, double p_value) throws Exception
        {
            MyField dbField;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            dbField.setDouble(p_value);
        }
        public Double getDouble(String p_field) throws Exception
        {
            MyField dbField;
            Double ret;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            ret = dbField.getDouble();
            return ret;
        }
        public void setDouble(String p_field, double p_value) throws Exception
        {
            MyField dbField;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            dbField.setDouble(p_value);
        }

        public Float getFloat(int p_field) throws Exception
        {
            MyField dbField;
            Float ret;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            // getFloat unboxes the Double, so a null field is checked first and yields null
            // instead of a NullPointerException.
            ret = dbField.getDouble() == null ? null : dbField.getFloat();
            return ret;
        }
        public void setFloat(int p_field, float p_value) throws Exception
        {
            MyField dbField;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            dbField.setFloat(p_value);
        }
        public Float getFloat(String p_field) throws Exception
        {
            MyField dbField;
            Float ret;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            ret = dbField.getDouble() == null ? null : dbField.getFloat();
            return ret;
        }
        public void setFloat(String p_field, float p_value) throws Exception
        {
            MyField dbField;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            dbField.setFloat(p_value);
        }

        /**
         * Returns null for a null column and 0 for a column whose type is not in the integer
         * family.
         */
        public Integer getInt(int p_field) throws Exception
        {
            MyField dbField;
            Integer ret;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            ret = dbField.getInt();
            return ret;
        }
        public void setInt(int p_field, int p_value) throws Exception
        {
            MyField dbField;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            dbField.setInt(p_value);
        }
        public Integer getInt(String p_field) throws Exception
        {
            MyField dbField;
            Integer ret;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            ret = dbField.getInt();
            return ret;
        }
        public void setInt(String p_field, int p_value) throws Exception
        {
            MyField dbField;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            dbField.setInt(p_value);
        }

        public Short getShort(int p_field) throws Exception
        {
            MyField dbField;
            Short ret;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            // getShort unboxes the Integer, so a null field is checked first and yields null.
            ret = dbField.getInt() == null ? null : dbField.getShort();
            return ret;
        }
        /**
         * The boxed Short is unboxed when passed to setShort, so passing null throws
         * NullPointerException.
         */
        public void setShort(int p_field, Short p_value) throws Exception
        {
            MyField dbField;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            dbField.setShort(p_value);
        }
        public Short getShort(String p_field) throws Exception
        {
            MyField dbField;
            Short ret;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            ret = dbField.getInt() == null ? null : dbField.getShort();
            return ret;
        }
        public void setShort(String p_field, Short p_value) throws Exception
        {
            MyField dbField;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            dbField.setShort(p_value);
        }

        /**
         * Text columns give the trimmed string, null columns give null, and other types give an
         * empty string.
         */
        public String getString(int p_field) throws Exception
        {
            MyField dbField;
            String ret;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            ret = dbField.getString();
            return ret;
        }
        /**
         * Only text-typed columns take the value; other column types are left unchanged.
         */
        public void setString(int p_field, String p_value) throws Exception
        {
            MyField dbField;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            dbField.setString(p_value);
        }
        public String getString(String p_field) throws Exception
        {
            MyField dbField;
            String ret;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            ret = dbField.getString();
            return ret;
        }
        public void setString(String p_field, String p_value) throws Exception
        {
            MyField dbField;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            dbField.setString(p_value);
        }

        /**
         * Date-family columns give the decoded Timestamp; a non-date, non-null column gives the
         * epoch.
         */
        public Timestamp getTimestamp(int p_field) throws Exception
        {
            MyField dbField;
            Timestamp ret;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            ret = dbField.getTimestamp();
            return ret;
        }
        public void setTimestamp(int p_field, Timestamp p_value) throws Exception
        {
            MyField dbField;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            dbField.setTimestamp(p_value);
        }
        public Timestamp getTimestamp(String p_field) throws Exception
        {
            MyField dbField;
            Timestamp ret;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            ret = dbField.getTimestamp();
            return ret;
        }
        public void setTimestamp(String p_field, Timestamp p_value) throws Exception
        {
            MyField dbField;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            dbField.setTimestamp(p_value);
        }

        /**
         * The column is then sent as a zero-length value by the next insertRow or updateRow.
         */
        public void setNull(int p_field) throws Exception
        {
            MyField dbField;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            dbField.setNull();
        }
        public void setNull(String p_field) throws Exception
        {
            MyField dbField;
            dbField = getField(p_field);
            if(dbField == null)
            {
                throw new SQLException("field does not exist");
            }
            dbField.setNull();
        }

        /**
         * Drops the copied bytes and current-row fields and zeroes the row count, so first, last
         * and next then return false. getField by index on the current row returns null
         * afterwards, and the typed accessors then throw.
         */
        public void close()
        {
            this.mIsNewRow = false;
            this.mRowInx = -1;
            this.mRecordset.clear();
            this.mDBFields.clear();
            this.mBuffRaw = ByteBuffer.allocate(0);
        }

        /**
         * Reloads only when not already on row 0, so unsaved edits to row 0 survive a repeated
         * call. Also leaves insert-row mode.
         */
        public boolean first() throws SQLException
        {
            this.mIsNewRow = false;
            boolean ret;
            ret = false;
            if(this.mRecordset.Rows > 0)
            {
                if(this.mRowInx != 0)
                {
                    this.mRowInx = 0;
                    FormatRawData(this.mRowInx);
                }
                ret = true;
            }
            return ret;
        }
        /**
         * As with first, the last row is reloaded only when it is not already current.
         */
        public boolean last() throws Exception
        {
            this.mIsNewRow = false;
            boolean ret;
            ret = false;
            if(this.mRecordset.Rows > 0)
            {
                if(this.mRowInx != (this.mRecordset.Rows-1))
                {
                    this.mRowInx = this.mRecordset.Rows-1;
                    FormatRawData(this.mRowInx);
                }
                ret = true;
            }
            return ret;
        }
        /**
         * From the initial -1 the first call loads row 0. At the last row it returns false and
         * keeps the current row and its values.
         */
        public boolean next() throws Exception
        {
            this.mIsNewRow = false;
            boolean ret;
            ret = false;
            if(this.mRecordset.Rows > 0)
            {
                int newInx;
                newInx = this.mRowInx+1;
                if(this.mRecordset.Rows > newInx)
                {
                    this.mRowInx = newInx;
                    FormatRawData(this.mRowInx);
                    ret = true;
                }
            }
            return ret;
        }

        /**
         * Builds an insert from the changed insert-row fields only, in column order. Example: with
         * a and b changed, the SQL is "insert into T(a, b) values(?, ?)" with two parameters.
         * Insert mode is left before sending, so accessors point back at the current row even if
         * exec throws.
         */
        public void insertRow(String p_table) throws Exception
        {
            DBRequest request;
            request = new DBRequest();
            request.ParamCount = 0;
            int paramSize;
            paramSize = 0;
            String where, values;
            where = "";
            values = "";
            List<DBParam> params;
            params = new ArrayList<>();
            MyField dbField;
            for(int i = 0; i <this.mNewRow.size(); i++)
            {
                dbField = this.mNewRow.get(i);
                if(dbField.mChanged)
                {
                    if(where.length() > 0)
                    {
                        where = String.format("%s, %s", where, dbField.mName);
                        values = String.format("%s, ?", values);
                    }
                    else
                    {
                        where = dbField.mName;
                        values = "?";
                    }
                    DBParam param;
                    param = new DBParam();
                    param.Name = dbField.mName;
                    param.Direction = PARAM_DIRECTION_IN;
                    param.Style = dbField.mType;
                    // The parameter takes the field's size and its whole backing array; ValueSize
                    // is a short, so sizes above 32767 wrap.
                    param.ValueSize = (short)dbField.mSize;
                    param.Value = dbField.mValue.array();
                    params.add(param);
                    paramSize += param.lenth();
                    request.ParamCount++;
                }
            }
            String sqlStr;
            sqlStr = String.format("insert into %s(%s) values(%s)", p_table, where, values);
            request.setSQL(sqlStr);
            this.mIsNewRow = false;
            exec(request, params, paramSize);
        }
        /**
         * getField and the typed accessors now use the insert-row fields until first, last, next
         * or insertRow switches back.
         */
        public void moveToInsertRow() throws Exception
        {
            this.mIsNewRow = true;
        }

        /**
         * Sends the changed current-row fields as "update T set a=?, b=? where <p_where>"; p_where
         * goes into the SQL verbatim, and the parameters follow the column order.
         */
        public void updateRow(String p_table, String p_where) throws Exception
        {
            DBRequest request;
            request = new DBRequest();
            request.ParamCount = 0;
            int paramSize;
            paramSize = 0;
            String where;
            where = "";
            List<DBParam> params;
            params = new ArrayList<>();
            MyField dbField;
            for(int i = 0; i <this.mDBFields.size(); i++)
            {
                dbField = this.mDBFields.get(i);
                if(dbField.mChanged)
                {
                    if(where.length() > 0)
                    {
                        where = String.format("%s, %s=?", where, dbField.mName);
                    }
                    else
                    {
                        where = String.format("%s=?", dbField.mName);
                    }
                    DBParam param;
                    param = new DBParam();
                    param.Name = dbField.mName;
                    param.Direction = PARAM_DIRECTION_IN;
                    param.Style = dbField.mType;
                    param.ValueSize = (short)dbField.mSize;
                    param.Value = dbField.mValue.array();
                    params.add(param);
                    paramSize += param.lenth();
                    request.ParamCount++;
                }
            }
            String sqlStr;
            sqlStr = String.format("update %s set %s where %s", p_table, where, p_where);
            request.setSQL(sqlStr);
            exec(request, params, paramSize);
        }
    }

    public static final int   PACKAGE_ROW_SIZE = 4;

    /**
     * Cleared by close.
     */
    private List<MyRecordset> recordsets;
	public SKDBClient()
	{
		this.recordsets = new ArrayList<>();
	}

	/**
	 * Opens a new socket to the application's configured server address for every call and closes
	 * it in the finally block, so no connection outlives one request. Returns null if the socket
	 * is found closed or shut down; otherwise returns the complete reply.
	 */
	private ByteBuffer send(byte[] buffOut) throws Exception
	{
	    ByteBuffer ret;
	    ret = null;
        Socket socket;
        socket = new Socket(MercuryPOSApp.appServerAddr, 4104);
        try
        {
        socket.setKeepAlive(false);
        // Any of these conditions ends the call with a null reply instead of an exception.
        if(socket.isClosed() || !socket.isConnected() || socket.isOutputShutdown())
        {
            return ret;
        }

        OutputStream streamOut;
        streamOut = socket.getOutputStream();
        streamOut.write(buffOut);
        streamOut.flush();
        if(socket.isClosed() || !socket.isConnected() || socket.isInputShutdown())
        {
            return ret;
        }

        ByteBuffer recv;
        InputStream stream;
        byte[] buff;
        long time1, time2;
        time1 = System.currentTimeMillis();
        int recvLength;
        int recvTotal;
        recvTotal = 0;
        // poll until more than a header has arrived, then read the rest of the package; give up after 5 minutes
        while(true)
        {
            stream = socket.getInputStream();
            recvLength = stream.available();
            // Waits until more than a header's worth is available, reads all of it, and takes the
            // expected total from the header's TTLSize.
            if (recvLength > PACKAGE_HEAD_SIZE)
            {
                buff = new byte[recvLength];
                stream.read(buff);
                recv = ByteBuffer.wrap(buff);
                DBHead head;
                head = new DBHead();
                head.get(recv, 0);
                // A first chunk that is already larger than the declared package size is rejected.
                if(head.TTLSize < recvLength)
                {
                    throw new SQLException("Invalid package size");
                }
                ByteArrayOutputStream received;
                received = new ByteArrayOutputStream(recvLength);
                received.write(buff, 0, recvLength);
                recvTotal = recvLength;
                // available() may return 0, so this loop keeps polling without blocking until the
                // declared size is reached. A chunk that would pass the declared total throws, and
                // the 5-minute limit (300000 ms) counts from before the first read.
                while(recvTotal < head.TTLSize)
                {
                    stream = socket.getInputStream();
                    recvLength = stream.available();
                    if(recvLength > head.TTLSize - recvTotal)
                    {
                        throw new SQLException("Invalid package size");
                    }
                    buff = new byte[recvLength];
                    stream.read(buff);
                    received.write(buff, 0, recvLength);
                    recvTotal += recvLength;
                    time2 = System.currentTimeMillis();
                    if ((time2-time1) > (1000*60*5))
                    {
                        throw new SQLException("Time out");
                    }
                }
                ret = ByteBuffer.wrap(received.toByteArray());
                // The position ends at the end of the data; callers re-read from index 0 with
                // absolute-position get methods.
                ret.position(recvTotal);
                break;
            }
            time2 = System.currentTimeMillis();
            if ((time2-time1) > (1000*60*5))
            {
                throw new SQLException("Time out");
            }
        }
        }
        finally
        {
            socket.close();
        }
	    return ret;
	}

	/**
	 * Only clears the client's recordset list; no socket stays open between calls.
	 */
	public void close()
	{
	    this.recordsets.clear();
	}

	/**
	 * Always returns true without connecting; each request opens its own socket in send.
	 */
	public boolean open(String server)
	{
		return true;
	}

	/**
	 * Sends the SQL as a query and returns its rows. A reply Style of 1 throws the server's error
	 * text, 3 yields a recordset read after the 5-byte DBResponse, and any other value throws
	 * "Unknown error".
	 */
	public MyRecordset openQuest(String sqlStr) throws Exception
	{
	    DBHead head;
		head = new DBHead();
		head.Version = 1;
		head.Command = CMD_QUERY_REQ;
		head.Style = 2;

		DBRequest request;
		request = new DBRequest();
        request.ParamCount = 0;
		request.setSQL(sqlStr);
		// Example: for "select 1" the request is 12 bytes, so TTLSize is 7 + 12 = 19.
		head.TTLSize = head.lenth() + request.lenth();

		int offset, total;
		ByteBuffer data;
		offset = 0;
		total = head.TTLSize;
        data = ByteBuffer.allocate(total);
        head.put(data, offset);
        offset += head.lenth();
        request.put(data, offset);
        offset += request.lenth();

        offset = 0;
        ByteBuffer ret;
        ret = send(data.array());
        head.get(ret, offset);
        offset += head.lenth();
		switch (head.Style)
		{
		case 1:
            DBError error;
            error = new DBError();
            error.get(ret, offset);
            throw new SQLException(error.Text);
		case 3:
            DBResponse response;
            response = new DBResponse();
            response.get(ret, offset);
            offset += response.lenth();

			ret.position(offset);
			// slice starts the new buffer at the recordset header, so MyRecordset can parse from
			// index 0 of its copy.
			return new MyRecordset(ret.slice());
        default:
            throw new SQLException("Unknown error");
		}
	}

    /**
     * Sends a statement with optional parameters. paramSize must equal the sum of the parameters'
     * lenth values, since it sizes the package; it is ignored when params is null. Only an error
     * reply (Style 1) raises an exception, and every other reply is accepted without reading it.
     */
    public void exec(DBRequest request, List<DBParam> params, int paramSize) throws Exception
    {
        int _paramSize;
        _paramSize = params==null ? 0 : paramSize;
        DBHead head;
        head = new DBHead();
        head.Version = 1;
        head.Command = CMD_EXEC_REQ;
        head.Style = 2;
        head.TTLSize = head.lenth() + request.lenth() + _paramSize;

        int offset;
        ByteBuffer data;
        offset = 0;
        data = ByteBuffer.allocate(head.TTLSize);
        head.put(data, offset);
        offset += head.lenth();
        request.put(data, offset);
        offset += request.lenth();
        DBParam param;
        if(params != null)
        {
            for (int i = 0; i < params.size(); i++)
            {
                param = params.get(i);
                param.put(data, offset);
                offset += param.lenth();
            }
        }

        offset = 0;
        ByteBuffer ret;
        ret = send(data.array());
        head.get(ret, offset);
        if (head.Style == 1)
        {
            offset += head.lenth();
            DBError error;
            error = new DBError();
            error.get(ret, offset);
            throw new SQLException(error.Text);
        }
    }

    public MyProcedure openProcedure(String proName)
    {
        return new MyProcedure(proName);
    }
	/**
	 * Runs SQL with no parameters, so the package is just header plus request.
	 */
	public void exec(String sqlStr) throws Exception
	{
		DBRequest request;
		request = new DBRequest();
        request.ParamCount = 0;
		request.setSQL(sqlStr);
        exec(request, null, 0);
	}
	/**
	 * Binds each argument as a parameter named Param0, Param1 and so on. Only Integer, Double,
	 * String and Timestamp are accepted; any other type, null included, throws before anything is
	 * sent. ParamCount is a byte, so more than 127 arguments wrap.
	 */
	public void exec(String sqlStr, Object bindArgs[]) throws Exception
	{
		DBRequest request;
		request = new DBRequest();
		request.ParamCount = (byte)bindArgs.length;
		request.setSQL(sqlStr);

        List<DBParam> params;
        params = new ArrayList<>();
        int paramSize;
        paramSize = 0;
        for(int i=0; i<bindArgs.length; i++)
        {
            DBParam param;
            param = new DBParam();
            param.Name = String.format("Param%d", i);
            param.Direction = PARAM_DIRECTION_IN;
            params.add(param);
            Object arg;
            arg = bindArgs[i];
            if(arg instanceof Integer)
            {
                param.setInt(((Integer) arg).intValue());
            }
            else if(arg instanceof Double)
            {
                param.setDouble(((Double) arg).doubleValue());
            }
            else if(arg instanceof String)
            {
                param.setString((String) arg);
            }
            else if(arg instanceof Timestamp)
            {
                param.setTimestamp((Timestamp)arg);
            }
            else
            {
                throw new SQLException("invalid parameter type");
            }
            paramSize += param.lenth();
        }
        exec(request, params, paramSize);
	}
    /**
     * Every element is bound as a string parameter; a null element fails the instanceof test and
     * throws "invalid parameter type".
     */
    public void exec(String sqlStr, String bindArgs[]) throws Exception
	{
		DBRequest request;
		request = new DBRequest();
		request.ParamCount = (byte)bindArgs.length;
		request.setSQL(sqlStr);

        List<DBParam> params;
        params = new ArrayList<>();
        int paramSize;
        paramSize = 0;
        for(int i=0; i<bindArgs.length; i++)
        {
            DBParam param;
            param = new DBParam();
            param.Name = String.format("Param%d", i);
            param.Direction = PARAM_DIRECTION_IN;
            params.add(param);
            Object arg;
            arg = bindArgs[i];
            if(arg instanceof String)
            {
                param.setString((String) arg);
            }
            else
            {
                throw new SQLException("invalid parameter type");
            }
            paramSize += param.lenth();
        }
        exec(request, params, paramSize);
	}

    /**
     * Collects arguments for a stored procedure. exec sends them, and on success replaces them
     * with the values the server returned, so paramGet reads outputs after a call.
     */
    public class MyProcedure
    {
        private String mName;
        private List<Object> mParams;
        public MyProcedure(String proName)
        {
            this.mParams = new ArrayList<>();
            this.mName = proName;
        }

        public void paramAdd(Object param)
        {
            this.mParams.add(param);
        }
        public void paramClear()
        {
            this.mParams.clear();
        }
        public Object paramGet(int i)
        {
            return this.mParams.get(i);
        }

        /**
         * Encodes every collected argument like exec(String, Object[]), sends the procedure name
         * as the request text with CMD_PROC_REQ, and returns the server's AckValue. Parameter
         * types outside Integer, Double, String and Timestamp throw before sending.
         */
        public int exec() throws Exception
        {
            int paramSize;
            paramSize = 0;
            List<DBParam> params;
            params = new ArrayList<>();
            for(int i=0; i<this.mParams.size(); i++)
            {
                DBParam param;
                param = new DBParam();
                param.Name = String.format("Param%d", i);
                param.Direction = PARAM_DIRECTION_IN;
                params.add(param);
                Object arg;
                arg = this.mParams.get(i);
                if(arg instanceof Integer)
                {
                    param.setInt(((Integer) arg).intValue());
                }
                else if(arg instanceof Double)
                {
                    param.setDouble(((Double) arg).doubleValue());
                }
                else if(arg instanceof String)
                {
                    param.setString((String) arg);
                }
                else if(arg instanceof Timestamp)
                {
                    param.setTimestamp((Timestamp)arg);
                }
                else
                {
                    throw new SQLException("invalid parameter type");
                }
                paramSize += param.lenth();
            }

            DBHead head;
            head = new DBHead();
            head.Version = 1;
            head.Command = CMD_PROC_REQ;
            head.Style = 2;

            DBRequest request;
            request = new DBRequest();
            request.ParamCount = (byte)this.mParams.size();
            request.setSQL(this.mName);
            head.TTLSize = head.lenth() + request.lenth() + paramSize;

            int offset, total;
            ByteBuffer data;
            offset = 0;
            // total excludes the parameter bytes, which are added when the buffer is allocated;
            // the result equals head.TTLSize.
            total = head.lenth() + request.lenth();
            data = ByteBuffer.allocate(total + paramSize);
            head.put(data, offset);
            offset += head.lenth();
            request.put(data, offset);
            offset += request.lenth();
            if(params != null)
            {
                for(int i=0; i<params.size(); i++)
                {
                    DBParam param;
                    param = params.get(i);
                    param.put(data, offset);
                    offset += param.lenth();
                }
            }

            offset = 0;
            ByteBuffer ret;
            ret = send(data.array());
            head.get(ret, offset);
            offset += head.lenth();
            // The arguments are cleared before the reply is inspected, so they are gone even when
            // the server reports an error.
            this.mParams.clear();
            switch (head.Style)
            {
                case 1:
                    DBError error;
                    error = new DBError();
                    error.get(ret, offset);
                    throw new SQLException(error.Text);
                case 4:
                    DBResponse response;
                    response = new DBResponse();
                    response.get(ret, offset);
                    offset += response.lenth();
                    // Each returned parameter has a variable size, so the offset moves by that
                    // parameter's lenth before the next one is read.
                    for(int i=0; i<response.ParamCount; i++)
                    {
                        DBParam param;
                        ret.position(offset);
                        param = new DBParam();
                        param.get(ret, offset);
                        this.mParams.add(param.getValue());
                        offset += param.lenth();
                    }
                    // AckValue comes from the DBResponse that precedes the returned parameters.
                    return response.AckValue;
                default:
                    throw new SQLException("Unknown error");
            }
        }
    }
}
