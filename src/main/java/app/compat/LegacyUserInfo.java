/*
 * A value object for a media-session caller. Equality and hash both cover package name, pid and
 * uid, so it can serve as a map or set key.
 */
package app.compat;

import androidx.core.util.ObjectsCompat;

public final class LegacyUserInfo implements UserInfo {
    public final String packageName;
    public final int pid;
    public final int uid;

    public LegacyUserInfo(String packageName, int pid, int uid) {
        this.packageName = packageName;
        this.pid = pid;
        this.uid = uid;
    }

    public boolean equals(Object obj) {
        // Only another LegacyUserInfo can be equal; any other UserInfo type gives false here.
        if (!(obj instanceof LegacyUserInfo)) {
            return false;
        }
        LegacyUserInfo other = (LegacyUserInfo) obj;
        return packageName.equals(other.packageName) && pid == other.pid && uid == other.uid;
    }

    public int hashCode() {
        return ObjectsCompat.hash(packageName, pid, uid);
    }
}
