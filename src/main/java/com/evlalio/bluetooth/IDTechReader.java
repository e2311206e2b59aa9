/*
 * Declares, as one interface, the commands a reader implementation must accept: setters that take
 * a typed value, review calls with no arguments, and a second group that takes raw byte arrays.
 * Implementations supply the byte form of each setting.
 */
package com.evlalio.bluetooth;

/**
 * Configuration and review commands of an IDTech Bluetooth magnetic stripe reader.
 */
public interface IDTechReader {
	void postamble(String postamble);
	void preamble(String preamble);
	void review();
	void reviewFirmwareVersion();
	void reviewKSN();
	void reviewSecurityLevel();
	void reviewSerialNumber();
	void setDecodingMethod(int method);
	void setDefault();
	void setEncryption(int encryption);
	void setKeyManagementType(int type);
	void setMagneticTrack(int magneticTrack);
	void setMagneticTrackSeparator(char separator);
	void setMSRReading(int byteNumber);
	void setSentinelOnTrack2(int sentinel);
	void terminator(int terminator);
	/**
	 * trackPrefix and trackSuffix both take the track number first, then the text.
	 */
	void trackPrefix(int track, String prefix);
	void trackSuffix(int track, String suffix);
	/**
	 * Overloads the no-argument setDefault with a byte-array form, like the Review methods below.
	 */
	void setDefault(byte[] data);
	void setDecodingMethodReview(byte[] data);
	void setEncryptionReview(byte[] data);
	void setKeyManagementTypeReview(byte[] data);
	void setMagneticTrackReview(byte[] data);
	void setMagneticTrackSeparatorReview(byte[] data);
	void setTerminatorReview(byte[] data);
	void setTrackPrefixReview(byte[] data);
	void setTrackSuffixReview(byte[] data);
}
