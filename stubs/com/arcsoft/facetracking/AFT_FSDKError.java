/*
 * Stand-in for the result type of the ArcSoft face-tracking SDK, a native library that no package
 * registry serves. Only the members that the app calls.
 */
package com.arcsoft.facetracking;

public class AFT_FSDKError {
    private final int code;

    public AFT_FSDKError(int code) {
        this.code = code;
    }

    /** 0 on success, else the reason of the failure. */
    public int getCode() {
        return code;
    }
}
