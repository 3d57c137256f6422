/*
 * As a Counter it can be handed to an executor; run passes the task itself to the queue's read.
 */
package com.apptimize;

/**
 * The background task that connects an EventQueue and reads what the dashboard sends.
 */
class ChannelReadTask extends Counter {
    final EventQueue queue;

    ChannelReadTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        queue.read(this);
    }
}
