package com.telmerex.bleplugin;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Collection of data type conversion utilities.
 */
public class ByteUtils
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();


    /**
     * Converts a String in hexadecimal format into an int
     *
     * @param intString the String to convert
     * @return the converted integer value
     */
    public static int hexToInt(String intString)
    {
        // Only the first four decoded bytes count, and fewer than eight hex digits yield 0; for
        // example "0000002A" gives 42.
        byte[] longInBytes = ByteUtils.fromHex(intString);

        return ByteUtils.readIntSafe(longInBytes);
    }

    /**
     * Reads the first four bytes of the input as a big-endian int. Returns 0 if fewer than four bytes are given.
     *
     * @param input the byte array to copy from
     * @return the four byte number
     */
    public static int readIntSafe(byte[] input)
    {
        if (input.length >= 4)
        {
            // input[0] needs no mask because shifting it by 24 puts its sign bit in bit 31 anyway.
            // The other bytes must be masked so sign extension does not set the upper bits.
            return (input[0] << 24) |
                    ((input[1] & 0xff) << 16) |
                    ((input[2] & 0xff) << 8) |
                    ((input[3] & 0xff));
        }

        return 0;
    }

    /**
     * Converts a byte array to a hexadecimal string representation.
     *
     * @param input byte array to convert
     * @return hex string
     */
    public static String toHex(byte[] input)
    {
        char[] hexChars = new char[input.length * 2];
        // Each byte becomes two upper-case digits, high nibble first; for example 0xA5 gives "A5".
        for (int j = 0, v; j < input.length; j++)
        {
            // Masking maps a negative byte into 0..255 so both nibbles index the table correctly.
            v = input[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Converts a hexadecimal string into a byte array.
     *
     * @param input hex string
     * @return byte array
     */
    public static byte[] fromHex(String input)
    {
        // Expects an even number of hex digits, two characters per byte; for example "1F" gives
        // 31.
        byte[] b = new byte[(input.length()) / 2];
        for (int i = 0; i < input.length(); i = i + 2)
        {
            b[i / 2] = (byte) (Character
                    .digit(input.charAt(i), 16) * 16
                    + Character.digit(input.charAt(i + 1), 16));
        }
        return b;
    }

    /**
     * Interprets the first four bytes as a big-endian number.
     *
     * @param bytes input array
     * @return the 4 bytes interpreted as int32_t
     */
    public static int readInt(byte[] bytes)
    {
        // Needs at least four bytes and ignores any beyond them; for example {0, 0, 1, 2} gives
        // 258.
        return ((bytes[3] & 0xFF)) | (bytes[2] & 0xFF) << 8 | (bytes[1] & 0xFF) << 16 | (bytes[0] & 0xFF) << 24;
    }

    /**
     * Interprets the first two bytes as a big-endian number.
     *
     * @param bytes input array
     * @return the 2 bytes interpreted as int16_t
     */
    public static short readShort(byte[] bytes)
    {
        // The result keeps the sign of bytes[0]; for example {0xFF, 0xFE} gives -2.
        return (short) ((bytes[1] & 0xFF) | (bytes[0] & 0xFF) << 8);
    }

    /**
     * Returns md5 hash from the input using the java.security.MessageDigest class
     *
     * @param input bytes to hash
     * @return the MD5 digest
     */
    public static byte[] md5(byte[] input)
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            // Wrapped in the plugin exception with code -200, so callers need not handle a checked
            // exception.
            throw new PluginException(-200, "Unable to create MD5: " + e.getMessage());
        }
        digest.update(input);

        return digest.digest();
    }

    /**
     * Returns a base64 encoded string of the byte array
     *
     * @param data the array to encode
     * @return the base64 string
     */
    public static String base64Encode(byte[] data)
    {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
