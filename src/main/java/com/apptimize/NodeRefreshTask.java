/*
 * Defers a call to refresh on one ViewNode, held alongside a NodeController.
 */
package com.apptimize;

class NodeRefreshTask extends Counter {
    final ViewNode node;
    final NodeController controller;

    NodeRefreshTask(NodeController controller, ViewNode node) {
        this.controller = controller;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.refresh();
    }
}
