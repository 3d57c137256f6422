/*
 * Lets a walk visit a node through accept and descend through its children.
 */
package com.apptimize;

import java.util.List;

/**
 * A node of the experiment tree: it hands itself to a visitor and lists its children.
 */
public interface Node {
    boolean accept(Matchable matchable);

    List<Node> getChildren();
}
