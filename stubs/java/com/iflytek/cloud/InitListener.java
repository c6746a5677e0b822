/*
 * Stand-in for the iFlytek speech SDK's InitListener (no registry serves the SDK): told the
 * recogniser's init code, 0 when it is ready.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
