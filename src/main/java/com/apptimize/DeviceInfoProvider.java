/*
 * StateListener whose prepare runs the completion task at once on the calling thread, because
 * nothing needs loading.
 */
package com.apptimize;

/**
 * The device's values for evaluation; they are ready for any config.
 */
class DeviceInfoProvider implements StateListener {
    final DeviceInfo deviceInfo;

    DeviceInfoProvider(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void prepare(Syncable item, Counter done) {
        done.run();
    }
}
