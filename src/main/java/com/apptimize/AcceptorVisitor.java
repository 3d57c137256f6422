/*
 * Maps one user to a fixed bucket for each seed, so the same user lands in the same bucket every
 * time the experiment tree is walked; matching itself is left to the Matchable handed to the
 * parent visitor.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Walks the experiment tree for one user, whose app key and user id place them in a bucket.
 */
class AcceptorVisitor extends CollectVisitor {
    private final String apiKey;
    private final String userId;

    AcceptorVisitor(String apiKey, String userId, Matchable visitor) {
        super(visitor);
        this.apiKey = apiKey;
        this.userId = userId;
    }

    /** The user's bucket, 0 to 99, for what the seed names; the same on every run. */
    int bucket(String seed) {
        CRC32 crc = new CRC32();
        // The slashes keep the parts apart, so key "ab" with user "c" hashes differently from key
        // "a" with user "bc"; a null key or id becomes the text "null".
        crc.update((apiKey + '/' + userId + '/' + seed).getBytes(StandardCharsets.UTF_8));
        // getValue is the unsigned 32-bit checksum held in a long, so the remainder is never
        // negative; a checksum of 1234 gives bucket 34.
        return (int) (crc.getValue() % 100);
    }
}
