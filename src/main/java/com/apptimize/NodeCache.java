/*
 * Maps each screen key to its built RootNode and to the bindings put for it, in two maps of the
 * same kind.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The root nodes and bindings of the screens of one kind, by screen (weakly held when asked).
 */
class NodeCache<K> {
    private final Map<K, RootNode> nodes;
    private final Map<K, List<AttributeSet>> bindings;

    NodeCache(boolean weak) {
        // With weak set, both maps hold their keys weakly, so a screen's entries go once the
        // screen itself is no longer reachable.
        nodes = weak ? new WeakHashMap<K, RootNode>() : new HashMap<K, RootNode>();
        bindings = weak ? new WeakHashMap<K, List<AttributeSet>>() : new HashMap<K, List<AttributeSet>>();
    }

    RootNode getNode(K key) {
        return nodes.get(key);
    }

    void putNode(K key, RootNode node) {
        nodes.put(key, node);
    }

    /** The screen's bindings: those put for it, else those of its node. */
    List<AttributeSet> getBindings(K key) {
        List<AttributeSet> list = bindings.get(key);
        RootNode node = nodes.get(key);
        // Example: with no list put but a node present, this gives node.getBindings(); with
        // neither, it gives null.
        return list == null && node != null ? node.getBindings() : list;
    }

    void putBindings(K key, List<AttributeSet> list) {
        bindings.put(key, list);
    }

    List<RootNode> nodes() {
        // A copy, so callers may iterate over it while the cache changes.
        return new ArrayList<>(nodes.values());
    }

    Set<K> keys() {
        // The live key set of the node map, not a copy; screens with only bindings are not in it.
        return nodes.keySet();
    }

    /** Forgets the screen's node, so that it is built again from its current views. */
    void track(K key) {
        nodes.remove(key);
    }

    void remove(K key) {
        nodes.remove(key);
        bindings.remove(key);
    }
}
