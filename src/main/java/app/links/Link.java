/*
 * The base of nodes of kind LINK, which also keep the graph they belong to.
 */
package app.links;

import app.model.Group;
import app.model.Style;

/**
 * A node that belongs to a graph.
 */
public abstract class Link extends Node {
    public final Graph graph;

    public Link(Graph graph, Style style, Group group) {
        super(NodeKind.LINK, style, group);
        this.graph = graph;
    }

    public Graph graph() {
        return graph;
    }

    @Override
    public Node childAt(int position) {
        // A child is the group's child at that position, rebuilt through the subclass's withGroup.
        // A position outside the children list throws from List.get.
        return withGroup(group().childAt(position));
    }
}
