package com.telmerex.ble.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Walks the length-type-value fields of BLE advertisement data to find a 128-bit service UUID.
 */
public final class AdvertisementParser {
    /**
     * Attribute to represent a buffer for the bytes.
     */
    private ByteBuffer buffer = null;

    /**
     * Attribute to represent the service offset.
     */
    private int serviceOffset = 0x7FFF;

    /**
     * Attribute to represent the UUID length.
     */
    private int uuidLength = 0x7FFF;

    /** Analyzes the advertisement.
     * @param input the input data
     */
    public final void parse(final byte[] input) {

        // Resets the UUID position on each parse; uuidLength keeps its old value, but
        // hasServiceUuid checks the offset first.
        serviceOffset = 0x7FFF;
        // create bytebuffer from input
        this.buffer = ByteBuffer.allocateDirect(input.length);
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);

        this.buffer.put(input);
        this.buffer.flip();
        while (this.buffer.hasRemaining()) {
            if (this.buffer.remaining() < 2) {
                return;
            }
            // The length byte is signed and counts the type byte, so a length of 0 or a negative
            // length ends parsing.
            final byte length = this.buffer.get();
            final byte type = this.buffer.get();
            final int position = this.buffer.position();
            final int nextPosition = position + length - 1;
            // A field running past the end of the data stops parsing, and fields already found are
            // kept.
            if (nextPosition < position || nextPosition > this.buffer.limit()) {
                return;
            }
            // 7 means UUID128. but also 0 is some kind of termination
            if (type == 0x07) {
                this.serviceOffset = position;
                // Only the last UUID128 field found is kept.
                this.uuidLength = length - 1;
            } else {
                if (type == 0x01) {
                    //field with flags
                    //do nothing
                } else {
                    if (type == 0) {
                        return;
                    }
                }
            }
            this.buffer.position(nextPosition);
        }
    }

    /**
     * @return true if a UUID was found.
     */
    public final boolean hasServiceUuid() {

        if (this.serviceOffset == 0x7FFF) {
            return false;
        }

        // Sixteen bytes is the size of a full 128-bit UUID.
        if (this.uuidLength != 16) {
            return false;
        }

        if (this.buffer == null) {
            return false;
        }

        return true;
    }

    /**
     * @return the uuid
     */
    public final UUID getServiceUuid() {

        if (!this.hasServiceUuid()) {
            return null;
        }

        this.buffer.position(this.serviceOffset);

        // Advertisements carry UUIDs little endian, so the low 64 bits come first.
        final long lsb = this.buffer.getLong();
        final long msb = this.buffer.getLong();
        return new UUID(msb, lsb);
    }
}
