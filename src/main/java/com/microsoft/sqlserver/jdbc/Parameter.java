/*
 * Holds one statement parameter's input value, output value and declared type, and sends it over
 * RPC. Caller values go into inDTV, and server values from setFromTDS or setFromReturnStatus go
 * into outDTV. dtv points at whichever was written last and drives getTypeDefinition. The value
 * getters read only outDTV, so they need a server value first. GetTypeDefinitionOp is dispatched
 * on the value's Java type to pick a length and scale, then maps the JDBC type code to the SQL
 * Server type text for the declaration.
 */
package com.microsoft.sqlserver.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;

final class Parameter {
   String name;
   /**
    * 999 means no type yet; setTypeDefinition maps it to a null definition.
    */
   private int jdbcType = 999;
   /**
    * Scale used for decimal declarations unless a BigDecimal value has a larger one; it is also
    * sent with the value by RPC.
    */
   private int outScale = 4;
   private boolean isOutput;
   /**
    * Passed to outDTV.setFromTDS when a server value is read; clearInputValue replaces it with a
    * fresh one.
    */
   private TypeInfo typeInfo = new TypeInfo();
   private DTV inDTV;
   private DTV outDTV;
   private DTV dtv;
   private static final String NULL = "null";

   /**
    * Falls back to the output value, which may be null, in which case an input-only parameter
    * yields no type definition.
    */
   void clearInputValue() {
      this.typeInfo = new TypeInfo();
      this.dtv = this.outDTV;
      this.inDTV = null;
   }

   byte getByte() throws SQLServerException {
      return this.outDTV.getByte();
   }

   int getInt() throws SQLServerException {
      return this.outDTV.getInt();
   }

   int getJdbcType() {
      return this.jdbcType;
   }

   short getShort() throws SQLServerException {
      return this.outDTV.getShort();
   }

   String getTypeDefinition(boolean sendStringParametersAsUnicode) throws SQLServerException {
      Parameter.GetTypeDefinitionOp op = null;
      DTV dtv = this.dtv;
      if (null == this.dtv) {
         if (!this.isOutput) {
            return null;
         }

         // Output-only parameter: describe it through an empty value of the registered type.
         dtv = new DTV();
         dtv.setValue(this.jdbcType, null, null);
      }

      op = new Parameter.GetTypeDefinitionOp(this.outScale, sendStringParametersAsUnicode);
      DTV.executeOp(dtv, op, dtv.getValue(this.jdbcType), this.jdbcType);
      return op.getTypeDefinition();
   }

   TypeInfo getTypeInfo() {
      return this.typeInfo;
   }

   Object getValue(int jdbcType) throws SQLServerException {
      return this.outDTV.getValue(jdbcType);
   }

   Object getValue(int jdbcType, Object getterArgs) throws SQLServerException {
      return this.outDTV.getValue(jdbcType, getterArgs);
   }

   boolean isNull() {
      return this.outDTV.isNull();
   }

   boolean isOutput() {
      return this.isOutput;
   }

   boolean isSet() {
      return null != this.inDTV;
   }

   void registerForOutput(int jdbcType) {
      this.isOutput = true;
      // A type already taken from an input value is kept; the registered type becomes the declared
      // type only when no input is set.
      if (null == this.inDTV) {
         this.jdbcType = jdbcType;
      }

   }

   void sendByRPC(IOBuffer buffer, int index) throws SQLServerException {
      DTV sendDTV = this.inDTV;
      // With no input value, an input-only parameter is reported as unset using its 1-based index
      // (index 0 reports 1), and an output parameter sends a null of its registered type.
      if (null == this.inDTV) {
         if (!this.isOutput) {
            MessageFormat format = new MessageFormat(SQLServerException.getErrString("R_valueNotSetForParameter"));
            Object[] args = new Object[]{new Integer(index + 1)};
            SQLServerException.makeFromDriverError(buffer.getSQLServerConnection(), null, format.format(args), null, false);
         }

         sendDTV = new DTV();
         sendDTV.setValue(this.jdbcType, null, null);
      }

      sendDTV.sendByRPC(this.name, this.jdbcType, 0, this.outScale, this.isOutput, buffer, index);
   }

   int setFromReturnStatus(int offset, byte[] bytes) throws SQLServerException {
      if (null == this.outDTV) {
         this.outDTV = new DTV();
      }

      // Reads a 4-byte int at offset and stores it as type 4, java.sql.Types.INTEGER.
      this.outDTV.setValue(4, new Integer(Util.readInt(bytes, offset)), null);
      this.dtv = this.outDTV;
      // Returns the offset just past the status, so parsing can continue there.
      return offset + 4;
   }

   int setFromTDS(int offset, byte[] bytes) throws SQLServerException {
      if (null == this.outDTV) {
         this.outDTV = new DTV();
      }

      // Returns the offset after this value as DTV.setFromTDS reports it, letting callers parse
      // consecutive values.
      offset = this.outDTV.setFromTDS(this.typeInfo, offset, bytes, true);
      this.dtv = this.outDTV;
      return offset;
   }

   void setOutScale(int outScale) {
      this.outScale = outScale;
   }

   void setValue(int jdbcType, Object value) throws SQLServerException {
      this.setValue(jdbcType, value, null);
   }

   void setValue(int jdbcType, Object value, Object setterArgs) throws SQLServerException {
      if (null == this.inDTV) {
         this.inDTV = new DTV();
      }

      this.inDTV.setValue(jdbcType, value, setterArgs);
      // The declared type is read back from the DTV after setting, not taken from the argument.
      this.jdbcType = this.inDTV.getJdbcType();
      this.dtv = this.inDTV;
   }

   /**
    * Each execute overload works out the length and scale for its value and stores the
    * setTypeDefinition result. Length affects only binary and character types, and scale only
    * decimal.
    */
   final class GetTypeDefinitionOp extends DTVExecuteOp {
      private String typeDefinition;
      private final int outScale;
      private final boolean sendStringParametersAsUnicode;

      GetTypeDefinitionOp(int outScale, boolean sendStringParametersAsUnicode) {
         this.outScale = outScale;
         this.sendStringParametersAsUnicode = sendStringParametersAsUnicode;
      }

      void execute(InputStream stream, DTV dtv, int jdbcType) throws SQLServerException {
         InputStreamArgs setterArgs = (InputStreamArgs)dtv.getSetterArgs();
         // A stream's length comes from its InputStreamArgs setter arguments, and a null stream
         // counts as 0.
         this.setTypeDefinition(jdbcType, stream == null ? 0L : setterArgs.length, this.outScale);
      }

      void execute(Reader reader, DTV dtv, int jdbcType) throws SQLServerException {
         // A reader's length is the Integer kept as its setter arguments.
         this.setTypeDefinition(jdbcType, reader == null ? 0L : ((Integer)dtv.getSetterArgs()).intValue(), this.outScale);
      }

      void execute(Boolean value, int jdbcType) throws SQLServerException {
         this.setTypeDefinition(jdbcType, 0L, 0);
      }

      void execute(Byte value, int jdbcType) throws SQLServerException {
         this.setTypeDefinition(jdbcType, 0L, 0);
      }

      void execute(Double value, int jdbcType) throws SQLServerException {
         this.setTypeDefinition(jdbcType, 0L, this.outScale);
      }

      void execute(Float value, int jdbcType) throws SQLServerException {
         this.setTypeDefinition(jdbcType, 0L, this.outScale);
      }

      void execute(Integer value, int jdbcType) throws SQLServerException {
         this.setTypeDefinition(jdbcType, 0L, 0);
      }

      void execute(Long value, int jdbcType) throws SQLServerException {
         this.setTypeDefinition(jdbcType, 0L, 0);
      }

      void execute(Short value, int jdbcType) throws SQLServerException {
         this.setTypeDefinition(jdbcType, 0L, 0);
      }

      void execute(String value, int jdbcType) throws SQLServerException {
         this.setTypeDefinition(jdbcType, value == null ? 0L : value.length(), this.outScale);
      }

      void execute(BigDecimal value, int jdbcType) throws SQLServerException {
         // Example: value scale 6 with outScale 4 declares scale 6, and scale 2 keeps 4.
         this.setTypeDefinition(jdbcType, 0L, null != value && value.scale() > this.outScale ? value.scale() : this.outScale);
      }

      void execute(Blob value, int jdbcType) throws SQLServerException {
         long length = 0L;
         if (null != value) {
            try {
               length = value.length();
            } catch (SQLException e) {
               // The failure goes to makeFromDriverError; if that returns, the length stays 0.
               SQLServerException.makeFromDriverError(null, null, e.toString(), null, false);
            }
         }

         this.setTypeDefinition(jdbcType, length, 0);
      }

      void execute(Clob value, int jdbcType) throws SQLServerException {
         long length = 0L;
         if (null != value) {
            try {
               length = value.length();
            } catch (SQLException e) {
               SQLServerException.makeFromDriverError(null, null, e.toString(), null, false);
            }
         }

         this.setTypeDefinition(jdbcType, length, 0);
      }

      void execute(Date value, DTV dtv, int jdbcType) throws SQLServerException {
         this.setTypeDefinition(jdbcType, 0L, 0);
      }

      void execute(Time value, DTV dtv, int jdbcType) throws SQLServerException {
         this.setTypeDefinition(jdbcType, 0L, 0);
      }

      void execute(Timestamp value, DTV dtv, int jdbcType) throws SQLServerException {
         this.setTypeDefinition(jdbcType, 0L, 0);
      }

      void execute(byte[] value, int jdbcType) throws SQLServerException {
         this.setTypeDefinition(jdbcType, value == null ? 0L : value.length, this.outScale);
      }

      void executeDefault(Object value, int jdbcType) throws SQLServerException {
         this.setTypeDefinition(jdbcType, 0L, this.outScale);
      }

      String getTypeDefinition() {
         return this.typeDefinition;
      }

      // Maps a java.sql.Types code to the SQL Server type used in the parameter declaration.
      void setTypeDefinition(int jdbcType, long length, int scale) {
         switch(jdbcType) {
         case -7:
         case 16:
            this.typeDefinition = "bit";
            break;
         case -6:
            this.typeDefinition = "tinyint";
            break;
         case -5:
            // Types.BIGINT is declared as a 38-digit decimal with no fraction.
            this.typeDefinition = "decimal(38,0)";
            break;
         case -4:
         case -3:
         case -2:
         case 2004:
            // Example: 7999 bytes gives varbinary(8000), and 8000 or more gives image.
            this.typeDefinition = length < 8000L ? "varbinary(8000)" : "image";
            break;
         case -1:
         case 1:
         case 12:
         case 2005:
            // The limit is 4000 characters with Unicode and 8000 without. Example: a
            // 4001-character string gives ntext with Unicode but varchar(8000) without.
            if (length > (this.sendStringParametersAsUnicode ? 4000 : 8000)) {
               this.typeDefinition = this.sendStringParametersAsUnicode ? "ntext" : "text";
            } else {
               this.typeDefinition = this.sendStringParametersAsUnicode ? "nvarchar(4000)" : "varchar(8000)";
            }
            break;
         case 2:
         case 3:
            // Clamped to the decimal maximum. Example: scale 40 gives decimal(38,38).
            if (scale > 38) {
               scale = 38;
            }

            this.typeDefinition = (new StringBuffer()).append("decimal(38,").append(scale).append(")")
                  .toString();
            break;
         case 4:
            this.typeDefinition = "int";
            break;
         case 5:
            this.typeDefinition = "smallint";
            break;
         case 6:
         case 7:
         case 8:
            this.typeDefinition = "float";
            break;
         case 91:
         case 92:
         case 93:
            this.typeDefinition = "datetime";
            break;
         case 999:
            // No definition, which getTypeDefinition then returns as null.
            this.typeDefinition = null;
            break;
         default:
            // Any other code falls back to nvarchar(4000), whatever the Unicode setting.
            this.typeDefinition = "nvarchar(4000)";
         }

      }
   }
}
