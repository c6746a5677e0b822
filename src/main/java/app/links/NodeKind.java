/*
 * Tells a node's kind; Link passes LINK to the Node constructor.
 */
package app.links;

public enum NodeKind {
    CHILD,
    LINK
}
