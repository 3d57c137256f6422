/*
 * Reads the guid and cached key from its GuidRequestTask, and passes itself to the ResponseHandler
 * so the answer can reach that task.
 */
package com.apptimize;

/**
 * Asks the server's developer-device check for the app key and this device; {@link ResponseHandler} takes the answer.
 */
class RequestTask extends Counter {
    final GuidRequestTask task;

    RequestTask(GuidRequestTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.apiClient.checkDevice(task.guid, task.check.cachedKey, new ResponseHandler(this));
    }
}
