/*
 * Holds four fixed integer resource ids that each differ by one, assigned once in a static
 * initializer.
 */
package app.resources2;

public final class GroupResIds {
    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;
    public static final int fourthId;

    static {
        firstId = 2131099696;
        secondId = 2131099697;
        thirdId = 2131099698;
        fourthId = 2131099699;
    }
}
