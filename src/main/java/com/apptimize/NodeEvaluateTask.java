/*
 * Defers a call to applyState on one ViewNode, held alongside a NodeListener.
 */
package com.apptimize;

class NodeEvaluateTask extends Counter {
    final ViewNode node;
    final NodeListener listener;

    NodeEvaluateTask(NodeListener listener, ViewNode node) {
        this.listener = listener;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.applyState();
    }
}
