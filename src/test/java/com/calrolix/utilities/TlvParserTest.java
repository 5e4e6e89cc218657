/*
 * Checks TlvParser on nested BER-TLV data and the ByteArray hex and big-endian helpers. walk
 * subclasses TlvParser, records each element as tag and length, and parses a constructed element's
 * value again from inside the callback, so nested elements are listed right after their parent.
 */
package com.calrolix.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TlvParserTest {

    /** Collects "tag:length" of each element, descending into constructed ones. */
    private static List<String> walk(byte[] buffer) {
        final List<String> seen = new ArrayList<>();
        new TlvParser() {
            @Override
            public void onElement(int tag, int len, byte[] buf, int offset) {
                seen.add(Integer.toHexString(tag).toUpperCase() + ":" + len);
                // The constructed bit 0x20 sits in the first tag byte, so a two-byte tag is
                // shifted down first: A5 has it and is descended into, while 84, 9F, 5A and 50 do
                // not.
                if (((tag > 0xFF ? tag >> 8 : tag) & 0x20) != 0) {
                    parse(buf, offset, len);
                }
            }
        }.parse(buffer, 0, buffer.length);
        return seen;
    }

    @Test
    public void walksNestedElementsWithOneTwoAndThreeByteLengths() {
        // 84 01 AA, A5 82 xxxx { 9F02 82 0100 <256 bytes>, 5A 81 C8 <200 bytes> }, 50 01 BB
        String inner = "9F02820100" + "00".repeat(256) + "5A81C8" + "00".repeat(200);
        // The A5 length uses the 82 form with two bytes: inner is 5 + 256 + 3 + 200 = 464 bytes,
        // written as 01D0.
        byte[] buffer = ByteArray.hexStrToBytes("8401AA" + "A582" + String.format("%04X", inner.length() / 2)
                + inner + "5001BB");
        assertEquals(List.of("84:1", "A5:" + inner.length() / 2, "9F02:256", "5A:200", "50:1"), walk(buffer));
    }

    @Test
    public void byteArrayHexAndBigEndianHelpers() {
        // An odd-length string is read as if it had a leading zero.
        assertArrayEquals(new byte[] { 0x0A, (byte) 0xBC }, ByteArray.hexStrToBytes("abc"));
        assertEquals("0A FF", ByteArray.bytesToHexString(new byte[] { 0x0A, (byte) 0xFF }));
        byte[] b = new byte[8];
        // putShortBE returns the number of bytes it wrote.
        assertEquals(2, ByteArray.putShortBE(0xFEDC, b, 0));
        assertEquals(0xFEDC, ByteArray.getShortBE(b, 0));
        ByteArray.putIntBE(0x89ABCDEF, b, 2);
        assertEquals("FE DC 89 AB CD EF 00 00", ByteArray.bytesToHexString(b));
        // getIntBE takes an offset and byte count; 0x89ABCDEF is negative as an int and comes back
        // unchanged.
        assertEquals(0x89ABCDEF, ByteArray.getIntBE(b, 2, 4));
        ByteArray.putLongBE(0x8000000000000001L, b, 0);
        assertEquals(0x8000000000000001L, ByteArray.getLongBE(b, 0, 8));
    }
}
