/*
 * Writes the text's US-ASCII bytes through a Base64OutputStream into an in-memory buffer, and
 * returns the buffer's bytes once the stream is closed.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Turns an embedded payload of the hook engine (its dex and native code, kept as Base64 text)
 * into its bytes.
 */
final class BlobDecoder {
    static byte[] decode(String encoded) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = new Base64OutputStream(bytes, 0);
        out.write(encoded.getBytes("US-ASCII"));
        out.close();
        return bytes.toByteArray();
    }
}
