/*
 * Wraps the platform MediaSessionManager.RemoteUserInfo, which is available from API 28, built
 * from a package name, pid and uid. Equality and hashing forward to that platform object, so two
 * wrappers match exactly when the platform records match.
 */
package app.compat;

import android.media.session.MediaSessionManager;

import androidx.core.util.ObjectsCompat;

public final class RemoteUserInfoApi28 implements UserInfo {
    public final MediaSessionManager.RemoteUserInfo platformUserInfo;

    public RemoteUserInfoApi28(String packageName, int pid, int uid) {
        this.platformUserInfo = new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteUserInfoApi28)) {
            return false;
        }
        return this.platformUserInfo.equals(((RemoteUserInfoApi28) obj).platformUserInfo);
    }

    public int hashCode() {
        // Hashes the single platform field, which stays consistent with equals.
        return ObjectsCompat.hash(this.platformUserInfo);
    }
}
