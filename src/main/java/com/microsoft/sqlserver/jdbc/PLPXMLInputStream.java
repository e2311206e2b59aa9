/*
 * Makes non-null, non-empty values read as two byte-order-mark bytes followed by the parent's
 * chunk data. bomBytesSent tracks how many of the two have been delivered; read, skip and
 * available deal with those bytes before the parent's position. mark and reset save and restore
 * that count alongside the parent's position. getDataLength includes the two extra bytes, and
 * getDataLengthWithoutBOM excludes them.
 */
package com.microsoft.sqlserver.jdbc;

import java.io.IOException;

final class PLPXMLInputStream extends PLPInputStream {
   // Byte order mark emitted ahead of the XML data.
   private static final byte[] xmlBOM = new byte[]{-1, -2};
   /**
    * Ranges 0 to 2. The saved value starts at 0, so reset() without a mark replays the mark bytes
    * as well as rewinding the data.
    */
   int markBOMBytesSent = 0;
   int bomBytesSent = 0;

   PLPXMLInputStream(byte[] tdsBuffer, int startOffset) throws IOException {
      super(tdsBuffer, startOffset);
   }

   public int available() throws IOException {
      this.checkClosed();
      int available;
      if (!this.isNull() && this.totalLength != 0) {
         if (this.bomBytesSent < 2) {
            available = super.available() + (2 - this.bomBytesSent);
         } else {
            available = super.available();
         }
      } else {
         // A null or empty value reports -1 here, where the parent would report 0.
         available = -1;
      }

      return available;
   }

   public void close() throws IOException {
      this.checkClosed();
      super.close();
   }

   int getDataLength() {
      // Example: 10 data bytes report 12.
      return this.totalLength + 2;
   }

   int getDataLengthWithoutBOM() {
      return this.totalLength;
   }

   public void mark(int readLimit) {
      this.markBOMBytesSent = this.bomBytesSent;
      super.mark(readLimit);
   }

   public boolean markSupported() {
      return true;
   }

   public int read() throws IOException {
      this.checkClosed();
      int value;
      if (!this.isNull() && this.totalLength != 0) {
         if (this.bomBytesSent < 2) {
            value = xmlBOM[this.bomBytesSent++] & 255;
         } else {
            value = super.read();
         }
      } else {
         value = -1;
      }

      return value;
   }

   public int read(byte[] bytes) throws IOException, NullPointerException {
      this.checkClosed();
      return this.read(bytes, 0, bytes.length);
   }

   public int read(byte[] bytes, int offset, int length) throws IOException, NullPointerException {
      this.checkClosed();
      int result;
      if (!this.isNull() && this.totalLength != 0) {
         if (bytes == null) {
            throw new NullPointerException();
         }

         // An empty array, a non-positive length or an offset outside the array reads nothing and
         // returns 0.
         if (bytes.length != 0 && length > 0 && offset >= 0 && offset < bytes.length) {
            if (offset + length > bytes.length) {
               length = bytes.length - offset;
            }

            // Example: a fresh stream asked for 5 writes both mark bytes, asks the parent for 3
            // and returns 3 + 2.
            if (this.bomBytesSent < 2) {
               int bomStart = this.bomBytesSent;
               bytes[offset++] = xmlBOM[this.bomBytesSent++];
               --length;
               // A one-byte request is satisfied by the first mark byte alone.
               if (length == 0) {
                  result = 1;
                  return result;
               }

               if (this.bomBytesSent < 2) {
                  bytes[offset++] = xmlBOM[this.bomBytesSent++];
                  --length;
               }

               if (length == 0) {
                  result = this.bomBytesSent - bomStart;
                  return result;
               }

               result = super.readBytesInternal(bytes, offset, length) + (this.bomBytesSent - bomStart);
               return result;
            } else {
               result = super.readBytesInternal(bytes, offset, length);
            }
         } else {
            result = 0;
         }
      } else {
         result = -1;
      }

      return result;
   }

   public void reset() throws IOException {
      this.checkClosed();
      this.bomBytesSent = this.markBOMBytesSent;
      super.reset();
   }

   public long skip(long count) throws IOException {
      long skipped = 0L;
      this.checkClosed();
      if (count <= 0L) {
         return skipped;
      } else {
         // The mark bytes count toward count. Example: skip(5) from the start passes both mark
         // bytes, then skips 3 data bytes, returning 5 if enough data remains.
         if (this.bomBytesSent < 2 && !this.isNull() && this.totalLength != 0) {
            long bomStart = this.bomBytesSent;
            ++this.bomBytesSent;
            --count;
            if (0L == count) {
               skipped = 1L;
               return skipped;
            }

            if (this.bomBytesSent < 2) {
               ++this.bomBytesSent;
               --count;
            }

            if (0L == count) {
               skipped = this.bomBytesSent - bomStart;
               return skipped;
            }

            skipped = (this.bomBytesSent - bomStart) + super.skip(count);
         } else {
            skipped = super.skip(count);
         }

         return skipped;
      }
   }
}
