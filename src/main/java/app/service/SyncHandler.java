package app.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives a sync's outcome on the main thread: a message with what 2 carries the result, 3 an
 * error, each as a SyncMessage.
 */
public abstract class SyncHandler extends Handler {

    public SyncHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 2) {
            onSyncResult((SyncMessage) msg.obj);
        } else if (msg.what == 3) {
            onSyncError((SyncMessage) msg.obj);
        }
    }

    public abstract void onSyncResult(SyncMessage message);

    public abstract void onSyncError(SyncMessage message);
}
