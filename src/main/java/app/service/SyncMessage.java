package app.service;

/**
 * The outcome of a sync as Sync reads it: code 0 no data changed, 1 success, 5 with success false
 * the server is still processing, -5 verification failed; other codes are errors.
 */
public class SyncMessage {
    public int code;
    public boolean success;
    public String message;

    public SyncMessage(int code, boolean success, String message) {
        this.code = code;
        this.success = success;
        this.message = message;
    }
}
