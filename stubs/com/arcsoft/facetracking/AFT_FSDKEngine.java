/*
 * Stand-in for the ArcSoft face-tracking engine, a native library that no package registry serves.
 * Its init is a licence check of the app id and SDK key: this stand-in has no licence server behind
 * it, so it always refuses, and an engine that was never initialised finds no faces.
 */
package com.arcsoft.facetracking;

import java.util.List;

public class AFT_FSDKEngine {
    /** The engine's licence was refused. */
    public static final int MERR_NO_LICENSE = 0x7001;
    /** Detection was asked of an engine that is not initialised. */
    public static final int MERR_NOT_INITIALISED = 0x7002;

    public AFT_FSDKError AFT_FSDK_InitialFaceEngine(String appId, String sdkKey, int orientPriority,
            int scale, int maxFaceNumber) {
        return new AFT_FSDKError(MERR_NO_LICENSE);
    }

    public AFT_FSDKError AFT_FSDK_FaceFeatureDetect(byte[] data, int width, int height, int format,
            List<AFT_FSDKFace> faces) {
        return new AFT_FSDKError(MERR_NOT_INITIALISED);
    }

    public void AFT_FSDK_UninitialFaceEngine() {
    }
}
