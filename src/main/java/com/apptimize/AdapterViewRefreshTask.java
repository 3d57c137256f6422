/*
 * Defers a refresh of one AdapterViewNode, held alongside an AdapterViewController; running the
 * task calls refresh on the node.
 */
package com.apptimize;

class AdapterViewRefreshTask extends Counter {
    final AdapterViewNode adapterViewNode;
    final AdapterViewController controller;

    AdapterViewRefreshTask(AdapterViewController controller, AdapterViewNode adapterViewNode) {
        this.controller = controller;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
