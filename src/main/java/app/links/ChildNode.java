/*
 * Abstract CHILD-kind node that refuses rebinding to a graph and resolves a child position through
 * its group, rebuilt via withGroup.
 */
package app.links;

import app.model.Group;
import app.model.Style;

public abstract class ChildNode extends Node {


    public ChildNode(Style style, Group group) {
        super(NodeKind.CHILD, style, group);
    }

    @Override
    public final Node withGraph(Graph g) { throw new RuntimeException("unsupported");
    }

    @Override
    public final Node childAt(int position){return withGroup(this.group().childAt(position));}
}
