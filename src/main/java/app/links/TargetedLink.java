/*
 * Link tied to a required Target, which supplies the label and the target side of level
 * comparisons; the with-methods build new links rather than changing this one.
 */
package app.links;

import java.util.Objects;

import app.model.Group;
import app.model.Style;

public final class TargetedLink extends Link {
    public Target target;

    public TargetedLink(Graph graph, Style style, Group group, Target target) {
        super(graph, style, group);
        Objects.requireNonNull(target, "target == null");
        this.target = target;
    }

    public Target getTarget() {
        return target;
    }

    public int targetLevel() {
        return this.target.level();
    }

    public int levelGap() {
        // Positive when the target sits above this link, e.g. target level 5 and link level 2 give
        // 3.
        return this.target.level() - this.level();
    }

    public boolean isBothEnabled() {
        return this.isEnabled() && this.target.isEnabled();
    }

    public TargetedLink withTarget(Target target) {
        // The new link is built on graph().copy() rather than on this link's own graph.
        Graph gr = this.graph().copy();
        TargetedLink ret = new TargetedLink(gr, this.style(), this.group(), target);
        return ret;
    }

    @Override
    public String label() {
        if (target == null) return "????";
        return target.name();
    }

    @Override
    public Node withGraph(Graph graph) {
        return new TargetedLink(graph, style(), group(), target);
    }

    @Override
    public Node withGroup(Group group) {
        return new TargetedLink(graph(), style(), group, target);
    }
}
