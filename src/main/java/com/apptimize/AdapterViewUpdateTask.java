/*
 * Defers a refresh of one AdapterViewNode, held alongside an AdapterListener; running the task
 * calls refresh on that node.
 */
package com.apptimize;

class AdapterViewUpdateTask extends Counter {
    final AdapterViewNode adapterViewNode;
    final AdapterListener listener;

    AdapterViewUpdateTask(AdapterListener listener, AdapterViewNode adapterViewNode) {
        this.listener = listener;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
