package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of nodes and its sub-groups.
 */
public class Group {
    public final List<Group> children = new ArrayList<>();

    public Group childAt(int position) {
        return children.get(position);
    }
}
