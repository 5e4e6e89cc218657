package com.calrolix.utilities;

/**
 * Writes BER-TLV tags.
 */
public final class TlvWriter {

	/**
	 * Writes a tag of one byte (up to 0xFF) or two bytes at <code>offset</code>.
	 * @return the offset after the tag
	 */
	public static int writeTag(int tag, byte[] buffer, int offset) {
		// Any bit above the low byte makes two bytes: 0x9F26 writes 9F 26, 0x84 writes 84. Bits
		// above 16 are dropped.
		if ((tag & ~0xFF) != 0) {
			buffer[offset++] = (byte) (tag >> 8);
		}
		buffer[offset++] = (byte) tag;
		return offset;
	}
}
