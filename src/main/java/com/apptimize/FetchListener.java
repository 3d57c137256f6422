/*
 * onFetched reports the URL and the set of servers from its config; onFailed reports only the URL.
 */
package com.apptimize;

import java.util.Set;

/**
 * Told how one config fetch ended: the fetched URL with the servers its config names, or a failure.
 */
interface FetchListener {
    void onFetched(String url, Set<String> servers);

    void onFailed(String url);
}
