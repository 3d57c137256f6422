/*
 * Built as a RESPONSE event and filled through chained setters, each storing one long under its
 * key, for example new ResponseInfo().setServerTime(t).setFirstSequence(1).setLastSequence(9).
 */
package com.apptimize;

/**
 * Recorded after an upload: the server's time and the first and last sequence numbers of the batch.
 */
class ResponseInfo extends DataEvent {
    ResponseInfo() {
        super(EventType2.RESPONSE);
    }

    ResponseInfo setServerTime(long time) {
        put("serverTime", time);
        return this;
    }

    ResponseInfo setFirstSequence(long sequence) {
        put("firstSequence", sequence);
        return this;
    }

    ResponseInfo setLastSequence(long sequence) {
        put("lastSequence", sequence);
        return this;
    }
}
