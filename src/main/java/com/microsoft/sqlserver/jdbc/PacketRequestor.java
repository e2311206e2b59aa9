/*
 * Holds a packet type code with two flags: whether a matching packet is consumed (bEatPacket) and
 * whether one was found (bFound). Every constructor with arguments and each setType clear bFound,
 * and the single-argument forms set bEatPacket to true. None of them touch
 * bDONEINPROCUnconditional.
 */
package com.microsoft.sqlserver.jdbc;

import java.io.Serializable;

final class PacketRequestor implements Serializable {
   public int nPacketType = 0;
   public boolean bEatPacket = true;
   public boolean bFound = false;
   public boolean bDONEINPROCUnconditional;

   public PacketRequestor() {
   }

   public PacketRequestor(byte nPacketType) {
      this.nPacketType = nPacketType;
      this.bEatPacket = true;
      this.bFound = false;
   }

   public PacketRequestor(byte nPacketType, boolean bEatPacket) {
      this.nPacketType = nPacketType;
      this.bEatPacket = bEatPacket;
      this.bFound = false;
   }

   /**
    * Lets one object be reused for a new type by clearing any earlier bFound.
    */
   public void setType(byte nPacketType) {
      this.nPacketType = nPacketType;
      this.bEatPacket = true;
      this.bFound = false;
   }

   public void setType(byte nPacketType, boolean bEatPacket) {
      this.nPacketType = nPacketType;
      this.bEatPacket = bEatPacket;
      this.bFound = false;
   }
}
