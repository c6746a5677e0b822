/*
 * Callback interface that receives a single int value through onValue.
 */
package app.callback;

public interface ValueCallback {

    void onValue(int value);

}
