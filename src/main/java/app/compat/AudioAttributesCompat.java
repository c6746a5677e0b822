/*
 * Wraps a platform AudioAttributes for API 21 and above. equals, hashCode and toString all forward
 * to the wrapped object, so two wrappers with equal attributes are equal whatever their
 * legacyStreamType.
 */
package app.compat;

import android.annotation.TargetApi;
import android.media.AudioAttributes;

@TargetApi(21)
public class AudioAttributesCompat implements AudioAttributesImpl {
    public AudioAttributes attributes;
    /**
     * Starts at -1 and takes no part in equality or hashing.
     */
    public int legacyStreamType = -1;

    public boolean equals(Object o) {
        if (!(o instanceof AudioAttributesCompat)) {
            return false;
        }
        // Throws NullPointerException when this wrapper's attributes were never set.
        return this.attributes.equals(((AudioAttributesCompat) o).attributes);
    }

    public int hashCode() {
        return this.attributes.hashCode();
    }

    public String toString() {
        return "AudioAttributesCompat: audioattributes=" + this.attributes;
    }
}
