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
        BatchUploader._access$100(uploader);
        BatchUploader._access$700(uploader);
    }
}
