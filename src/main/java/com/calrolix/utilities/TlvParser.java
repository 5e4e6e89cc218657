package com.calrolix.utilities;

/**
 * BER-TLV parser. Can be used to extract values from a TLV buffer.
 */
public abstract class TlvParser {

	// -------------------------------------------------------------------------

	/**
	 * Gets the size of the length field starting at <code>offset</code>
	 */
	public static int getLengthSize(byte[] buffer, int offset) {
		final int len1 = buffer[offset] & 0xFF;
		if (len1 < 0x80) {
			return 1;
		}
		else if (len1 == 0x81) {
			return 2;
		}
		else if (len1 == 0x82) {
			return 3;
		}
		else if (len1 == 0x83) {
			return 4;
		}
		else if (len1 == 0x84) {
			return 5;
		}
		else {
			// Any other first byte at or above 0x80 (0x80, or 0x85 to 0xFF) counts as a one-byte
			// field. readLength then returns that byte itself.
			return 1;
		}
	}

	// -------------------------------------------------------------------------

	/**
	 * Reads the value of the length field starting at <code>offset</code>
	 */
	public static int readLength(byte[] buffer, int offset) {
		final int len1 = buffer[offset] & 0xFF;
		if (len1 < 0x80) {
			return len1;
		}
		else if (len1 == 0x81) {
			return buffer[offset + 1] & 0xFF;
		}
		else if (len1 == 0x82) {
			// For example, 82 01 00 gives 256, and getLengthSize gives 3.
			return ByteArray.getShortBE(buffer, offset + 1);
		}
		else if (len1 == 0x83) {
			return (ByteArray.getShortBE(buffer, offset + 1) << 8) + (buffer[offset + 3] & 0xFF);
		}
		else if (len1 == 0x84) {
			return (ByteArray.getShortBE(buffer, offset + 1) << 16) + ByteArray.getShortBE(buffer, offset + 3);
		}
		else {
			return len1;
		}
	}

	// -------------------------------------------------------------------------

	/**
	 * Implement this method to get the results of the parsing process
	 */
	public abstract void onElement (int tag, int len, byte[] buffer, int offset) ;

	// -------------------------------------------------------------------------

	/**
	 * Starts the parsing process
	 */
	public final void parse (byte[] buffer, int offset, int buflen) {
		int pos = offset;
		while (pos < offset + buflen) {
			int tag1 = buffer[pos++] & 0xFF;
			int tag = 0;
			int len = 0;
			// Low five bits all set means a two-byte tag. 9F 02 gives 0x9F02. Longer tags are not
			// handled.
			if ((tag1 & 0x1F) == 0x1F) {
				tag = (tag1 << 8) + (buffer[pos++] & 0xFF);
			}
			else {
				tag = tag1;
			}
			len = readLength(buffer, pos);
			pos += getLengthSize(buffer, pos);
			// offset points at the value. Constructed values are not descended into; the caller
			// can call parse again on them.
			onElement(tag, len, buffer, pos);
			pos += len;
		}
	}

}
