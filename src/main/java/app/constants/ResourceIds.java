/*
 * Holds one integer constant, assigned once in a static initializer.
 */
package app.constants;

public final class ResourceIds {
  public static final int resourceId;
  static {
    resourceId = 2131296882;
  }
}
