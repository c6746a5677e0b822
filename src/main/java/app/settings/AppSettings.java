package app.settings;

import java.io.PrintStream;

import names.TagTypeNames;

/**
 * Mutable settings holder. Fields are public and default to enabled, level 13, and no debug
 * output.
 */
public final class AppSettings {

    public boolean enabled = true;

    public int level = 13;

    public boolean debug = false;

    public AppSettings() {
        PrintStream err = System.err;
    }

    /** Check if current level is at least the given level */
    public boolean isLevelAtLeast(int minLevel) {
        // Inclusive comparison: with the default level 13, isLevelAtLeast(13) is true.
        return this.level >= minLevel;
    }

    /** Get the current level name */
    public String getLevelName() {
        return TagTypeNames.nameOf(level);
    }
}
