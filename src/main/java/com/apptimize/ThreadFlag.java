/*
 * A per-thread Boolean that reads false on each thread until set, and keeps a reference to an
 * SdkContext.
 */
package com.apptimize;

class ThreadFlag extends ThreadLocal<Boolean> {
    final SdkContext sdkContext;

    ThreadFlag(SdkContext sdkContext) {
        super();
        this.sdkContext = sdkContext;
    }

    @Override
    protected Boolean initialValue() {
        return false;
    }

}
