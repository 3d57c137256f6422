/*
 * Defers a flush of a CacheManager; running the task calls flush on the manager it holds.
 */
package com.apptimize;

class FlushTask4 extends Counter {
    final CacheManager cacheManager;

    FlushTask4(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public void run() {
        this.cacheManager.flush();
    }
}
