/*
 * Holds a graph's node list. copy makes a new list holding the same Node objects, so the nodes are
 * shared between both graphs.
 */
package app.links;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of a graph.
 */
public class Graph {
    public final List<Node> nodes = new ArrayList<>();

    public Graph copy() {
        Graph g = new Graph();
        g.nodes.addAll(nodes);
        return g;
    }
}
