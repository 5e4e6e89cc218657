package com.calrolix.utilities;

import java.util.Calendar;
import java.util.Date;

/**
 * Useful functions to handle byte arrays.
 */
public class ByteArray {

	// -------------------------------------------------------------------------

	/**
	 * Compares both array maintaining the index.
	 */
	public static boolean arrayCompare(byte[] source1, int pos1, byte[] source2, int pos2, int len) {
		for (int i = 0; i < len; i++) {
			if (source1[pos1 + i] != source2[pos2 + i]) {
				return false;
			}
		}
		return true;
	}

	// -------------------------------------------------------------------------

	/**
	 * Compares both array maintaining the index.
	 */
	public static boolean arrayCompare(byte[] a, byte[] b)
	{
		if (a.length != b.length) return false;
		return arrayCompare(a, 0, b, 0, a.length);
	}

	// -------------------------------------------------------------------------

	/**
	 * Converts a number to a binary coded decimal byte.
	 */
	public static final byte byteToBcd(final int val) {
		if (val > 99) {
			// -- illegal BCD value
			throw new IllegalArgumentException("Illegal BCD value.");
		}
		// 42 gives 0x42. Only values above 99 are rejected.
		return (byte) (((val / 10) << 4) + (val % 10));
	}

	// -------------------------------------------------------------------------

	/**
	 * Produces a printable format for the supplied byte array.
	 * 
	 */
	public static final String bytesToHexString(byte[] bytes) { 
		// For example, {0x0A, 0xFF} gives "0A FF". The delimiter goes only between bytes.
		return bytesToHexString(bytes, 0, bytes.length, " ");
	}

	// -------------------------------------------------------------------------

	/**
	 * Produces a printable format for the supplied byte array.
	 * 
	 */
	public static final String bytesToHexString(byte[] bytes, int offset, int length, String delim) {
		StringBuffer sb = new StringBuffer();
		String hex;
		for (int i = 0; i < length; i++) {
			hex = Integer.toHexString(bytes[offset + i] & 0xff).toUpperCase();
			if (hex.length() == 1) sb.append("0");
			sb.append(hex);
			if (i < length - 1) sb.append(delim);
		}
		return sb.toString();
	}

	// -------------------------------------------------------------------------

	/**
	 * Produces a printable format for the supplied byte array.
	 * 
	 */
	public static final String bytesToHexString(byte[] bytes, String delim) {
		return bytesToHexString(bytes, 0, bytes.length, delim);
	}

	// -------------------------------------------------------------------------

	/**
	 * Writes a date as Binary Coded Decimal YYMMDD and returns the next offset.
	 */
	public static final int dateToBcd(final Date date, byte[] buffer, final int pos) {
		// Writes three bytes and returns pos + 3. The year is stored minus 2000, so a year past
		// 2099 makes byteToBcd throw.
		int i = pos;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// year
		buffer[i++] = byteToBcd(cal.get(Calendar.YEAR) - 2000);
		// month
		buffer[i++] = byteToBcd(cal.get(Calendar.MONTH) + 1);
		// day
		buffer[i++] = byteToBcd(cal.get(Calendar.DATE));
		cal = null;
		return i;
	}

	// -------------------------------------------------------------------------

	public static int getIntBE(byte[] buffer, int offset, int len) {
		int val = 0;
		// Only the last 4 bytes survive when len is above 4. Earlier bytes shift out.
		for (int i = 0; i < len; i++) {
			val = (val << 8) + (buffer[offset + i] & 0xFF);
		}
		return val;
	}

	// -------------------------------------------------------------------------

	public static long getLongBE(byte[] buffer, int offset, int len) {
		long val = 0;
		for (int i = 0; i < len; i++) {
			val = (val << 8) + (buffer[offset + i] & 0xFFL);
		}
		return val;
	}

	// -------------------------------------------------------------------------

	/**
	 * Returns the short value in big endian format starting at offset.
	 * 
	 */
	public static final int getShortBE(byte[] buffer, int offset) {
		// Bytes 0x12 0x34 give 0x1234. The result is always in the range 0 to 65535.
		return ((((buffer[offset]) << 8) & 0xff00) + ((buffer[offset + 1]) & 0xff));
	}

	// -------------------------------------------------------------------------

	public static byte[] hexStrToBytes(String hexin) {
		int pos = 0;
		int bcode;
		int len = hexin.length();
		byte[] in = hexin.getBytes();
		// an odd-length string gets a leading zero nibble
		int phase = len % 2;
		// An odd length gets a leading zero nibble. "ABC" gives {0x0A, 0xBC}.
		byte[] out = new byte[(len / 2) + phase];
		byte ret;
		for (int i = 0; i < len; i++) {
			if ((in[i] >= '0') && (in[i] <= '9')) {
				bcode = in[i] - '0';
				ret = (byte) bcode;
			}
			else if ((in[i] >= 'a') && (in[i] <= 'f')) {
				bcode = in[i] - 'a';
				bcode += 10;
				ret = (byte) bcode;
			}
			else if ((in[i] >= 'A') && (in[i] <= 'F')) {
				bcode = in[i] - 'A';
				bcode += 10;
				ret = (byte) bcode;
			}
			else {
				// Any character that is not hex counts as a zero nibble.
				ret = 0;
			}

			if ((phase % 2) == 1) {
				out[pos] = (byte) (ret | (out[pos] << 4));
				pos++;
			}
			else {
				out[pos] = ret;
			}
			phase++;
		}
		return out;
	}

	// -------------------------------------------------------------------------

	/**
	 * Overwrites 4 values to the buffer
	 */
	public static final void overwriteBuffer(byte[] buffer)
	{
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) 0xAA;
			buffer[i] = (byte) 0x55;
			buffer[i] = (byte) 0x00;
			buffer[i] = (byte) 0xFF;
		}
		return;
	}

	// -------------------------------------------------------------------------

	public static void putIntBE (int value, byte[] buffer, int offset)
	{
		for (int i=0; i < 4; i++) {
			// 0x12345678 is written as 12 34 56 78 at offset..offset+3.
			buffer[offset++] = (byte) (value >> ((24 - (i << 3))));
		}
		return;
	}

	// -------------------------------------------------------------------------

	public static void putLongBE(long value, byte[] buffer, int offset) {
		for (int i=0; i < 8; i++) {
			buffer[offset++] = (byte) ((value >> ((56 - (i << 3))) & 0xFF));
		}
		return;
	}

	// -------------------------------------------------------------------------

	/**
	 * Writes the short in big endian format into the buffer at offset.
	 * @return offset incremented by sizeof(short)
	 */
	public static final int putShortBE(int value, byte[] buffer, int offset)
	{
		// Only the low 16 bits are written. Returns offset + 2.
		buffer[offset++] = (byte) (value >> 8);
		buffer[offset++] = (byte) (0xFF & value);
		return offset;
	}

	// -------------------------------------------------------------------------

	public static byte[] trimBuffer(final byte[] buf, final int len)
	{
		// Copies the first len bytes. len must not exceed buf.length.
		byte[] ret = new byte[len];
		System.arraycopy(buf, 0, ret, 0, len);
		return ret;
	}
}
