/*
 * Converts between three bytes and four Base64 characters using shared tables built once when the
 * class loads. Decoding looks each character up in a 128-entry table that is indexed by the byte's
 * value. Padding with '=' marks a block that carries fewer bytes.
 */
package com.apptimize;

/**
 * The block steps of Base64 (standard alphabet) that {@link Base64OutputStream} uses: three bytes to
 * four characters and back, and the table from character to value.
 */
final class Base64Codec {
    private static final byte EQUALS_SIGN = (byte) '=';
    static final byte WHITE_SPACE = -5;
    private static final byte INVALID = -9;

    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    private static final byte[] DECODABET = new byte[128];

    static {
        // Everything starts as invalid, and then the alphabet, '=' and white space overwrite their
        // own entries.
        java.util.Arrays.fill(DECODABET, INVALID);
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODABET[ALPHABET[i]] = (byte) i;
        }
        DECODABET[EQUALS_SIGN] = -1;
        for (char c : " \t\n\r\f".toCharArray()) {
            DECODABET[c] = WHITE_SPACE;
        }
    }

    /** The value of each 7-bit character: 0-63, -1 for '=', -5 for white space, -9 if invalid. */
    static byte[] decodabetFor(int options) {
        // Options are ignored, and the shared array itself is returned.
        return DECODABET;
    }

    /** Encodes the first numSigBytes (1-3) bytes of source into b4, padding with '='. */
    static byte[] encode3to4(byte[] b4, byte[] source, int numSigBytes, int options) {
        // Packs up to three bytes into 24 bits, which then split into four 6-bit indexes; for "Ma"
        // with two bytes, 0x4D6100 gives 19, 22 and 4, so the output is "TWE=".
        int bits = (numSigBytes > 0 ? (source[0] & 0xff) << 16 : 0)
                | (numSigBytes > 1 ? (source[1] & 0xff) << 8 : 0)
                | (numSigBytes > 2 ? source[2] & 0xff : 0);
        b4[0] = ALPHABET[(bits >>> 18) & 63];
        b4[1] = ALPHABET[(bits >>> 12) & 63];
        b4[2] = numSigBytes > 1 ? ALPHABET[(bits >>> 6) & 63] : EQUALS_SIGN;
        b4[3] = numSigBytes > 2 ? ALPHABET[bits & 63] : EQUALS_SIGN;
        return b4;
    }

    /** Decodes four characters at srcOffset into dest at destOffset; returns the number of bytes (1-3). */
    static int decode4to3(byte[] source, int srcOffset, byte[] dest, int destOffset, int options) {
        // Only alphabet characters and '=' may be passed, since bytes 128 or above index the table
        // negatively.
        int bits = (DECODABET[source[srcOffset]] & 63) << 18
                | (DECODABET[source[srcOffset + 1]] & 63) << 12;
        // The first two characters give the first byte: 'T'=19 and 'W'=22 give 19<<2 | 22>>4 = 77,
        // which is 'M'.
        dest[destOffset] = (byte) (bits >>> 16);
        if (source[srcOffset + 2] == EQUALS_SIGN) {
            // With '=' third, only one byte is produced and the fourth character is never read.
            return 1;
        }
        bits |= (DECODABET[source[srcOffset + 2]] & 63) << 6;
        // For "TWE=", the low eight bits here give 97, which is 'a', and the '=' that follows
        // stops decoding at two bytes.
        dest[destOffset + 1] = (byte) (bits >>> 8);
        if (source[srcOffset + 3] == EQUALS_SIGN) {
            return 2;
        }
        bits |= DECODABET[source[srcOffset + 3]] & 63;
        dest[destOffset + 2] = (byte) bits;
        return 3;
    }
}
