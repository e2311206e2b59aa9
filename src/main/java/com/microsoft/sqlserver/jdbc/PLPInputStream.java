/*
 * Exposes a length-prefixed chunked value held in a byte buffer as an InputStream. The layout is
 * an 8-byte header, then chunks that each start with a 4-byte length, ending at a zero-length
 * chunk; a header of -1 means a null value. Construction walks every chunk once to get the total
 * data length, the largest chunk and the bytes the value uses, then rewinds to the first chunk.
 * Reads move through chunkOffset, chunkPos and chunkLength, and a chunkOffset of -1 means end,
 * null or closed. Once a parent result set or callable statement is attached, most operations fail
 * if that parent is closed or has been accessed since.
 */
package com.microsoft.sqlserver.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

class PLPInputStream extends InputStream {
   private byte[] tdsBuffer;
   private int startOffset;
   private int maxChunkSize;
   /**
    * Buffer index of the current chunk's 4-byte length prefix, or -1 when no data remains.
    */
   private int chunkOffset;
   private int markChunkOffset;
   /**
    * Bytes already consumed from the current chunk, from 0 up to chunkLength.
    */
   private int chunkPos;
   private int markChunkPos;
   private int chunkLength;
   private int markChunkLength;
   /**
    * All bytes the value occupies, counting the header, every length prefix including the
    * terminator's, and the data.
    */
   private int tdsBufferUsed;
   private long headerPLP;
   int totalLength;
   private final long PLP_NULL = -1L;
   private final long UNKNOWN_PLP_LEN = -2L;
   private final int PLP_TERMINATOR = 0;
   private final int PLP_HEADER_BYTES = 8;
   private final int PLP_CHUNK_BYTES = 4;
   final int XML_BOM_BYTES = 2;
   private final int PLP_EOS = -1;
   private final int MARK_UNDEFINED = -2;
   /**
    * Parent's access counter captured at attachment; checkClosed compares it with the parent's
    * current counter.
    */
   private int accessCounter;
   private SQLServerResultSet parentRS = null;
   private SQLServerCallableStatement parentCS = null;

   PLPInputStream(byte[] tdsBuffer, int startOffset) throws IOException {
      // -2 means no mark has been set, so reset() rewinds to the first chunk instead of restoring
      // a mark.
      this.markChunkOffset = -2;
      this.tdsBuffer = tdsBuffer;
      this.startOffset = startOffset;
      this.initialize();
   }

   // Reads the 8-byte PLP header and walks all chunks to compute total and maximum chunk lengths.
   private void initialize() throws IOException {
      this.headerPLP = Util.readLong(this.tdsBuffer, this.startOffset);
      this.tdsBufferUsed = 8;
      // A null value has no chunk prefixes, so only the 8 header bytes count as used.
      if (-1L == this.headerPLP) {
         this.chunkOffset = -1;
         this.totalLength = 0;
      } else {
         this.chunkOffset = this.startOffset + 8;
         this.tdsBufferUsed += 4;
         this.totalLength = this.chunkLength = Util.readInt(this.tdsBuffer, this.chunkOffset);
         // A zero first length is the terminator itself, already counted by the 4 added above, so
         // empty data uses 12 bytes.
         if (this.chunkLength > 0) {
            this.maxChunkSize = this.chunkLength;

            while(this.moveToNextChunk()) {
               if (this.chunkLength > this.maxChunkSize) {
                  this.maxChunkSize = this.chunkLength;
               }

               this.tdsBufferUsed += 4;
               this.totalLength += this.chunkLength;
            }

            // Counts the terminator's prefix. Example: one 5-byte chunk gives 8 + 4 + 4, then adds
            // 5 below for 21.
            this.tdsBufferUsed += 4;
         }

         // The walk left chunkOffset at -1, so non-empty data is rewound to the first chunk here;
         // empty data stays at end.
         if (this.totalLength == 0) {
            this.chunkOffset = -1;
         } else {
            this.tdsBufferUsed += this.totalLength;
            this.chunkOffset = this.startOffset + 8;
            this.chunkPos = 0;
            this.chunkLength = Util.readInt(this.tdsBuffer, this.chunkOffset);
         }
      }

   }

   private void moveToFirstChunk() {
      if (-1L != this.headerPLP && this.totalLength > 0) {
         this.chunkOffset = this.startOffset + 8;
         this.chunkPos = 0;
         this.chunkLength = Util.readInt(this.tdsBuffer, this.chunkOffset);
      }

   }

   /**
    * Moves past the current chunk's prefix and data and returns true only if the next chunk is
    * non-empty. Reaching the zero-length terminator sets chunkOffset to -1 and returns false, and
    * once at end it does nothing. Throws IOException when the next prefix or its data lies past
    * the buffer.
    */
   private boolean moveToNextChunk() throws IOException {
      boolean moved = false;
      if (-1 != this.chunkOffset) {
         this.chunkOffset += this.chunkLength + 4;
         if (this.chunkOffset > this.tdsBuffer.length) {
            throw new IOException(SQLServerException.getErrString("R_invalidTDS"));
         }

         this.chunkLength = Util.readInt(this.tdsBuffer, this.chunkOffset);
         if (this.chunkOffset + this.chunkLength + 4 > this.tdsBuffer.length) {
            throw new IOException(SQLServerException.getErrString("R_invalidTDS"));
         }

         this.chunkPos = 0;
         if (this.chunkLength == 0) {
            this.chunkOffset = -1;
         } else {
            moved = true;
         }
      }

      return moved;
   }

   public int available() throws IOException {
      int available = 0;
      this.checkClosed();
      if (-1 != this.chunkOffset && -1L != this.headerPLP && this.totalLength > 0) {
         // An exhausted chunk is left first, so the count is for the next chunk, not 0.
         if (this.chunkPos == this.chunkLength) {
            this.moveToNextChunk();
         }

         if (-1 != this.chunkOffset) {
            available = this.chunkLength - this.chunkPos;
         }
      }

      return available;
   }

   /**
    * Fails if close() has run, or if an attached parent is closed or its access counter differs
    * from the one captured at attachment.
    */
   void checkClosed() throws IOException {
      if (null == this.tdsBuffer) {
         throw new IOException(SQLServerException.getErrString("R_streamIsClosed"));
      } else {
         if (null != this.parentRS) {
            try {
               this.parentRS.checkClosed();
            } catch (SQLServerException e) {
               throw new IOException(e.getMessage());
            }

            if (this.parentRS.getAccessCounter() != this.accessCounter) {
               throw new IOException(SQLServerException.getErrString("R_streamClosedByRSAccess"));
            }
         }

         if (null != this.parentCS) {
            try {
               this.parentCS.checkClosed();
            } catch (SQLServerException e) {
               throw new IOException(e.getMessage());
            }

            if (this.parentCS.getAccessCounter() != this.accessCounter) {
               throw new IOException(SQLServerException.getErrString("R_streamClosedByCALLStmtAccess"));
            }
         }

      }
   }

   public void close() throws IOException {
      // Checked first, so a second close() throws; clearing the buffer then makes every later
      // checked call fail.
      this.checkClosed();
      this.tdsBuffer = null;
      this.chunkOffset = -1;
      this.headerPLP = -1L;
      this.parentRS = null;
      this.parentCS = null;
   }

   InputStreamReader getCharacterStream(String charset) throws UnsupportedEncodingException, IOException {
      this.checkClosed();
      // Rewinds to the mark, or to the first chunk, so decoding does not start at the current read
      // position.
      this.reset();
      return new InputStreamReader(this, charset);
   }

   int getDataLength() {
      return this.totalLength;
   }

   String getHexizedString() throws IOException, SQLServerException {
      StringBuffer buffer = new StringBuffer(this.totalLength * 2);

      // Reads totalLength bytes from the current position, so bytes already read cause the
      // end-of-stream error. Example: byte 0xAF appends hex[10] and then hex[15].
      for(int index = 0; index < this.totalLength; ++index) {
         int value = this.read();
         if (-1 != value) {
            value &= 255;
            buffer.append(ParameterUtils.hex[value >> 4]);
            buffer.append(ParameterUtils.hex[value & 15]);
         } else {
            throw new SQLServerException(null, SQLServerException.getErrString("R_unexpectedEndOfStream"), null, 0, true);
         }
      }

      return buffer.toString();
   }

   String getString(String charset, int capacity) throws UnsupportedEncodingException, IOException {
      this.checkClosed();
      String result = null;
      if (this.isNull()) {
         result = null;
      } else if (this.totalLength == 0) {
         result = "";
      } else if (this.chunkLength == this.totalLength) {
         result = new String(this.tdsBuffer, this.chunkOffset + 4, this.chunkLength, charset);
      } else {
         // Several chunks: decodes through the rewound reader in pieces no larger than the biggest
         // chunk; capacity only presizes the result.
         char[] chars = new char[this.maxChunkSize];
         InputStreamReader reader = this.getCharacterStream(charset);
         StringBuffer buffer = new StringBuffer(capacity);

         while(reader.ready()) {
            int count = reader.read(chars, 0, chars.length);
            if (count > 0) {
               buffer.append(chars, 0, count);
            }
         }

         result = buffer.toString();
      }

      return result;
   }

   int getTDSBufferUsed() {
      return this.tdsBufferUsed;
   }

   boolean isNull() {
      return this.headerPLP == -1L;
   }

   /**
    * readLimit is ignored because the whole value stays in the buffer, so any saved position can
    * be restored.
    */
   public void mark(int readLimit) {
      this.markChunkOffset = this.chunkOffset;
      this.markChunkPos = this.chunkPos;
      this.markChunkLength = this.chunkLength;
   }

   public boolean markSupported() {
      return true;
   }

   public int read() throws IOException {
      int value = -1;
      this.checkClosed();
      if (-1 != this.chunkOffset) {
         if (this.chunkPos < this.chunkLength) {
            int position = this.chunkOffset + this.chunkPos + 4;
            ++this.chunkPos;
            value = this.tdsBuffer[position] & 255;
         } else if (this.moveToNextChunk()) {
            value = this.read();
         }
      }

      return value;
   }

   public int read(byte[] bytes) throws IOException, NullPointerException {
      this.checkClosed();
      if (bytes == null) {
         throw new NullPointerException();
      } else {
         return this.readBytesInternal(bytes, 0, bytes.length);
      }
   }

   public int read(byte[] bytes, int offset, int length) throws IOException, NullPointerException {
      this.checkClosed();
      if (bytes == null) {
         throw new NullPointerException();
      } else {
         return this.readBytesInternal(bytes, offset, length);
      }
   }

   // A null target only advances the position, which is how skip() is implemented.
   int readBytesInternal(byte[] bytes, int offset, int length) throws IOException {
      int totalRead = 0;
      // Only a stream already at end, null or closed returns -1; a non-positive length or negative
      // offset returns 0.
      if (-1 == this.chunkOffset) {
         totalRead = -1;
      } else {
         if (length > 0 && offset >= 0) {
            if (bytes != null) {
               if (offset >= bytes.length) {
                  return totalRead;
               }

               // Clamps to the room left in the array. Example: length 10 array, offset 6, length
               // 8 copies at most 4.
               if (offset + length > bytes.length) {
                  length = bytes.length - offset;
               }
            }

            if (this.chunkPos == this.chunkLength) {
               // This may reach the terminator, leaving the loop unrun and returning 0.
               this.moveToNextChunk();
            }

            while(-1 != this.chunkOffset) {
               int count = this.chunkLength - this.chunkPos;
               // Example: 10 wanted, 3 already copied, 20 left in the chunk: copies 7.
               if (totalRead + count > length) {
                  count = length - totalRead;
               }

               int position = this.chunkOffset + this.chunkPos + 4;
               if (position > this.tdsBuffer.length || position + count > this.tdsBuffer.length) {
                  throw new IOException(SQLServerException.getErrString("R_invalidTDS"));
               }

               if (bytes != null) {
                  System.arraycopy(this.tdsBuffer, position, bytes, offset + totalRead, count);
               }

               this.chunkPos += count;
               totalRead += count;
               if (length == totalRead) {
                  break;
               }

               // Reaching the terminator ends the read early, returning fewer bytes than
               // requested.
               if (this.chunkPos == this.chunkLength && !this.moveToNextChunk()) {
                  break;
               }
            }
         }
      }

      return totalRead;
   }

   public void reset() throws IOException {
      this.checkClosed();
      // A mark saved while at end restores chunkOffset -1, so the stream stays at end after reset.
      if (-2 == this.markChunkOffset) {
         this.moveToFirstChunk();
      } else {
         this.chunkOffset = this.markChunkOffset;
         this.chunkPos = this.markChunkPos;
         this.chunkLength = this.markChunkLength;
      }

   }

   void setParentCallableStatement(SQLServerCallableStatement parentCS) {
      // Captures the statement's counter, so a later access to it makes this stream unusable.
      this.accessCounter = parentCS.getAccessCounter();
      this.parentCS = parentCS;
   }

   void setParentResultSet(SQLServerResultSet parentRS) {
      this.accessCounter = parentRS.getAccessCounter();
      this.parentRS = parentRS;
   }

   public long skip(long count) throws IOException {
      this.checkClosed();
      // A null target advances without copying. The long count is narrowed to int, and at end this
      // returns -1 rather than 0.
      return this.readBytesInternal(null, 0, (int)count);
   }
}
