/*
 * Pairs a Tag with flags for its tree row. TagTree sets expanded from its filter string while
 * building nodes, and the adapter reads it to choose the arrow and folder icons.
 */
package app.tag.ui;

import com.dranozo.entity.Tag;

public class TagNode{
    public Tag tag;
    public boolean selected = false;
    public boolean expanded = false;

    public Tag getTag() {
        return tag;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    //region 构造函数
    /**
     * 构造函数
     */
    public TagNode(Tag tag) {
        this.tag = tag;
    }
    //endregion
}
