package app.links;

/**
 * What a link points at.
 */
public interface Target {
    int level();

    boolean isEnabled();

    String name();
}
