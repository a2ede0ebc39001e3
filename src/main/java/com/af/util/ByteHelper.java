/*
 * Reads fixed-width big-endian numbers from a stream: 32-bit integers, the low half of 64-bit
 * values, and doubles rebuilt from their sign, exponent and mantissa bits. Each call wraps the
 * stream in a new DataInputStream and uses readFully, so it blocks until every byte arrives.
 */
package com.af.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteHelper {
    // Reads a big-endian 32-bit integer.
    public static int getInteger(InputStream reader) throws IOException {
        byte[] b = new byte[4];
        new DataInputStream(reader).readFully(b);
        // b[0] is not masked, so its sign carries into the result; bytes FF FF FF FE give -2.
        return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
    }

    // Reads 8 bytes and returns the low 32 bits as a big-endian integer.
    public static int getInteger8(InputStream reader) throws IOException {
        byte[] b = new byte[8];
        new DataInputStream(reader).readFully(b);
        // The first four bytes are read and dropped.
        return (b[4] << 24) + ((b[5] & 0xFF) << 16) + ((b[6] & 0xFF) << 8) + (b[7] & 0xFF);
    }

    // Decodes a big-endian IEEE 754 double by hand.
    public static double getDouble(InputStream reader) throws Exception {
        byte[] b = new byte[8];
        new DataInputStream(reader).readFully(b);

        // The 11 exponent bits span b[0] and b[1]; bytes 3F F0 give 1023, which becomes 0 below
        // and yields 1.0.
        int exp = ((b[0] & 0x7F) << 4) + ((b[1] & 0xF0) >> 4);
        exp -= 1023;
        long manLong = ((long)(b[1] & 0xF)) << 48;
        manLong += (((long)(b[2] & 0xFF)) << 40);
        manLong += (((long)(b[3] & 0xFF)) << 32);
        manLong += (((long)(b[4] & 0xFF)) << 24);
        manLong += (((long)(b[5] & 0xFF)) << 16);
        manLong += (((long)(b[6] & 0xFF)) << 8);
        manLong += ((long)(b[7] & 0xFF));

        double man = 1 + (manLong / Math.pow(2, 52));
        int sign = (b[0] & 0x80) == 0x0 ? 1 : -1;

        // All-ones exponent bits give 1024 here; a zero fraction leaves man at exactly 1.
        if (exp == 1024 && man == 1) {
            return sign == 1 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
        }
        if (exp == 1024 && man != 0) {
            return Double.NaN;
        }
        if (exp == -1023) {
            return sign * Double.MIN_NORMAL * (man - 1);
        }
        return sign * Math.pow(2, exp) * man;
    }
}
