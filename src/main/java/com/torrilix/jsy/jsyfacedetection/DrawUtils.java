package com.torrilix.jsy.jsyfacedetection;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 把预览帧中的人脸框画到透明图层上
 */
public class DrawUtils {
    /** The id of the front camera, whose preview is shown mirrored. */
    private static final int FRONT_CAMERA_ID = 1;

    /**
     * Maps a box from preview-frame coordinates onto the overlay canvas. As the camera shows the
     * frame, the front camera's box is first mirrored left to right in the frame, then turned
     * clockwise by the display orientation, then scaled to the canvas.
     */
    public static Rect adjustRect(Rect rect, int previewWidth, int previewHeight, int canvasWidth,
            int canvasHeight, int cameraOrientation, int cameraId) {
        // Copy, so the caller's box is never changed.
        Rect adjusted = new Rect(rect);
        int width = previewWidth;
        int height = previewHeight;
        if (cameraId == FRONT_CAMERA_ID) {
            // Mirrors the untouched original, e.g. (10, 20, 50, 80) in a 320-wide frame becomes
            // (270, 20, 310, 80).
            adjusted.set(width - rect.right, rect.top, width - rect.left, rect.bottom);
        }
        // Each quarter turn clockwise takes (x, y) in a width x height frame to (height - y, x).
        for (int turns = cameraOrientation / 90 % 4; turns > 0; turns--) {
            adjusted.set(height - adjusted.bottom, adjusted.left, height - adjusted.top, adjusted.right);
            // After each turn the frame's sides swap, and the next turn and the scaling must use
            // the turned size: 320 x 240 becomes 240 x 320.
            int turnedWidth = height;
            height = width;
            width = turnedWidth;
        }
        // Multiplying before dividing keeps truncation under one pixel, e.g. 160 * 480 / 240 =
        // 320.
        return new Rect(adjusted.left * canvasWidth / width, adjusted.top * canvasHeight / height,
                adjusted.right * canvasWidth / width, adjusted.bottom * canvasHeight / height);
    }

    /** Strokes the box's outline in the given colour and line width. */
    public static void drawFaceRect(Canvas canvas, Rect rect, int color, int thickness) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(thickness);
        canvas.drawRect(rect, paint);
    }
}
