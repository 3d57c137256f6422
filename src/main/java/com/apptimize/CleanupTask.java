/*
 * Makes sure the uploader's handler exists, then has the uploader load its state, in that order.
 */
package com.apptimize;

class CleanupTask
        extends Counter
{
    final BatchUploader uploader;

    CleanupTask(BatchUploader uploader)
    {
        this.uploader = uploader;
    }

    @Override
    public void run()
    {
        uploader.ensureHandler();
        uploader.loadState();
    }
}
