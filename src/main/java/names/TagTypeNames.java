/*
 * Maps a numeric tag type code to its TagType constant's name.
 */
package names;

import com.dranozo.entity.Tag;

public final class TagTypeNames {
    public static String nameOf(int code) {
        return Tag.TagType.valueOf(code).name();
    }
}
