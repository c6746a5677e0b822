/*
 * Picks a user-info implementation once per device based on the SDK level, passing it the same
 * package name, pid and uid. equals and hashCode forward to the chosen implementation.
 */
package app.compat;

import android.os.Build;

public final class RemoteUserInfoCompat {
    public UserInfo userInfoImpl;

    public RemoteUserInfoCompat(String packageName, int pid, int uid) {
        // From API 28 the platform record is used; older devices fall back to LegacyUserInfo.
        if (Build.VERSION.SDK_INT >= 28) {
            this.userInfoImpl = new RemoteUserInfoApi28(packageName, pid, uid);
        } else {
            this.userInfoImpl = new LegacyUserInfo(packageName, pid, uid);
        }
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteUserInfoCompat)) {
            return false;
        }
        return this.userInfoImpl.equals(((RemoteUserInfoCompat) obj).userInfoImpl);
    }

    public int hashCode() {
        return this.userInfoImpl.hashCode();
    }
}
