/*
 * An abstract node with a fixed kind, style and group, plus a mutable level and enabled flag.
 * Subclasses supply copies rebuilt through withGraph and withGroup, child lookup and a label.
 */
package app.links;

import app.model.Group;
import app.model.Style;

/**
 * A node of a graph: its kind, style and group.
 */
public abstract class Node {
    public final NodeKind kind;
    public final Style style;
    public final Group group;
    /**
     * level starts at 0 and enabled starts at true; both are public and can change after
     * construction.
     */
    public int level;
    public boolean enabled = true;

    public Node(NodeKind kind, Style style, Group group) {
        this.kind = kind;
        this.style = style;
        this.group = group;
    }

    public Group group() {
        return group;
    }

    public Style style() {
        return style;
    }

    public int level() {
        return level;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public abstract Node withGraph(Graph graph);

    public abstract Node withGroup(Group group);

    public abstract Node childAt(int position);

    public abstract String label();
}
