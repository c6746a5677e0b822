/*
 * Holds four index constants, 0 to 3, and a four-element integer array; each index addresses one
 * entry of that array.
 */
package app.resources;

public final class ModeIds {
    public static final int indexFirst = 0;
    public static final int indexSecond = 1;
    public static final int indexThird = 2;
    public static final int indexFourth = 3;
    public static final int[] modeIconIds = {
    0x7f04007e,
    0x7f0400c1,
    0x7f04019f,
    0x7f0401ef,
    };
}
