/*
 * Holds one integer constant named as a string identifier.
 */
package app.resources;

public final class StringIds {
    public static final int stringId = 0x7f100061;
}
