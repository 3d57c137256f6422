/*
 * Looks up the store by name through the owner's host, restarts it and compares its checksum with
 * the service's while holding the store's own lock. On a mismatch it hands a log task, which reads
 * both checksums from this task, to the owner's executor.
 */
package com.apptimize;

/**
 * Runs two seconds after a client's store, reloaded on the service's notice, disagreed with the
 * service's checksum: it reloads the store again and reports the mismatch if they still disagree.
 */
class ResyncTask extends Counter {
    final ServiceMessenger2 owner;
    final String name;
    final long msgChecksum;
    final long myChecksum;

    ResyncTask(ServiceMessenger2 owner, String name, long msgChecksum, long myChecksum) {
        this.owner = owner;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        Lifecycle target = owner.host.getHandler(name).getTarget();
        synchronized (target) {
            target.start();
            if (target.checksum() != msgChecksum) {
                owner.executor.execute(new ChecksumMismatchLogTask(this));
            }
        }
    }
}
