/*
 * Checks the Bytes helper's unsigned big-endian conversions between byte runs and longs: reading a
 * slice of an array, sizing an array to fit a value, and writing into a fixed width that zero-pads
 * or keeps only the low bytes.
 */
package de.landavik.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BytesTest {

    @Test
    void readsUnsignedBigEndianNumbers() {
        // The slice at offset 1, length 4 is 0x80,0,0,1; the top byte must not sign-extend, so it
        // reads as 0x80000001, not a negative number.
        byte[] bytes = { 9, (byte)0x80, 0, 0, 1, 7 };
        assertEquals(0x80000001L, Bytes.byteArrayToLong(bytes, 1, 4));
        // Five bytes 1,0,0,0,0 give 2^32, beyond int range.
        assertEquals(4294967296L, new Bytes(new byte[] { 1, 0, 0, 0, 0 }).getValue());
    }

    @Test
    void autoSizedWritesHoldEveryBitOfTheValue() {
        assertArrayEquals(new byte[] { 1 }, new Bytes(1).getBytes());
        // 256 is 0x100, so two bytes are needed.
        assertArrayEquals(new byte[] { 1, 0 }, new Bytes(256).getBytes());
        long large = 0x123456789AL;
        byte[] bytes = new Bytes(large).getBytes();
        assertEquals(5, bytes.length);
        assertEquals(large, Bytes.byteArrayToLong(bytes, 0, bytes.length));
        byte[] zero = new Bytes(0).getBytes();
        assertEquals(0, Bytes.byteArrayToLong(zero, 0, zero.length));
    }

    @Test
    void fixedSizeWritesPadOrDropHighBytes() {
        assertArrayEquals(new byte[] { 0, 0, 1, 2 }, Bytes.longToByteArray(0x0102, 4));
        // Width 2 keeps only the low bytes 3,4 of 0x01020304.
        assertArrayEquals(new byte[] { 3, 4 }, new Bytes(0x01020304L, 2).getBytes());
    }
}
