/*
 * Stand-in for a face found by the ArcSoft face-tracking SDK, a native library that no package
 * registry serves. Only the members that the app calls.
 */
package com.arcsoft.facetracking;

import android.graphics.Rect;

public class AFT_FSDKFace {
    private final Rect rect;

    public AFT_FSDKFace(Rect rect) {
        this.rect = rect;
    }

    /** The face's box, in the coordinates of the frame it was found in. */
    public Rect getRect() {
        return rect;
    }
}
