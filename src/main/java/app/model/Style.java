package app.model;

/**
 * How a node is drawn.
 */
public class Style {
}
