/*
 * Base for parsers that turn an input stream into a T, carrying fetch metadata (url, etag,
 * checksum, version) that starts null, plus a fixed owner.
 */
package com.apptimize;

import java.io.InputStream;

abstract class StreamParser<T> {
    public String url;
    public String etag;
    public String checksum;
    public String version;
    final ConfigFetcher owner;

    public abstract T parse(InputStream inputStream);

    StreamParser(ConfigFetcher owner) {
        this.owner = owner;
        this.url = null;
        this.etag = null;
        this.checksum = null;
        this.version = null;
    }
}
