/*
 * Defers a call to updateChildren on one ViewNode, held alongside a NodeCollection.
 */
package com.apptimize;

class NodeUpdateTask extends Counter {
    final ViewNode node;
    final NodeCollection collection;

    NodeUpdateTask(NodeCollection collection, ViewNode node) {
        this.collection = collection;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.updateChildren();
    }
}
