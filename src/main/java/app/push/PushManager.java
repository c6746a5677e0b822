/*
 * The app's wrapper of its push service. No push SDK is named by the code or served by a registry
 * here, so init has nothing to start; it stays the one place where the service would be started
 * once the user has agreed to the terms.
 */
package app.push;

import android.content.Context;

public class PushManager {

    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public void init(Context context) {
    }
}
