/*
 * Converts between long values and big-endian byte arrays. The two static helpers do all the work.
 * Each constructor fills only one of the two fields: the value when built from bytes, or the bytes
 * when built from a long.
 */
package de.landavik.utils;

public class Bytes {

	private long value;

	private byte[] bytes;

	public long getValue() { return(value); }

	public byte[] getBytes() { return(bytes); }

	public static long byteArrayToLong(byte[] bytes, int offset, int len) {

		long result = 0;

		for (int i=offset; i<(offset+len); i++)
			result += (long)(bytes[i] & 0xFF) << (((len-i+offset)-1)*8);

		return(result);

	}

	public static byte[] longToByteArray(long value, int minSize) {

		// -1 means: as many bytes as the value's significant bits need
		if (minSize == -1)
			minSize = (64 - Long.numberOfLeadingZeros(value) + 7) / 8;

		// For 258, 55 leading zeros give (9+7)/8 = 2 bytes. A value of 0 gives an empty array, and
		// any negative value gives 8 bytes.
		byte[] result = new byte[minSize];

		for (int i=0; i<result.length; i++) {
			result[i] = (byte)(value >> ((minSize-i-1)*8));
			result[i] &= 0xFF;
		}

		return(result);

	}

	public Bytes(byte[] bytes) {
		this(bytes, 0, bytes.length);
	}

	public Bytes(byte[] bytes, int offset, int len) {
		value = byteArrayToLong(bytes, offset, len);
	}

	public Bytes(long value) {
		bytes = longToByteArray(value, -1);
	}

	public Bytes(long value, int minSize) {
		bytes = longToByteArray(value, minSize);
	}

}
