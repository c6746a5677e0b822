package app.common;

/**
 * Marks a compat implementation.
 */
public interface CompatBase {
}
