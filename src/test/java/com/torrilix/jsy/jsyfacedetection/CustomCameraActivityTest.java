/*
 * Drives the camera screen under Robolectric as a device would, through two shadows: DeviceCamera
 * records the opened camera, takes a real JPEG and refuses use after release, while
 * DeviceSurfaceView gives each view one holder whose bitmap keeps its pixels between frames. Each
 * test launches the activity from the app's launch intent, then plays the surface's lifecycle
 * itself by calling the holder's callbacks, since surfaceCreated opens the camera and starts the
 * preview and surfaceDestroyed releases it. Preview frames are pushed in by hand, and the views'
 * visibility, the overlay's pixels, the logs, the saved photo and the activity's result are
 * checked.
 */
package com.torrilix.jsy.jsyfacedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.arcsoft.facetracking.AFT_FSDKFace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CustomCameraActivityTest.DeviceCamera.class, CustomCameraActivityTest.DeviceSurfaceView.class})
public class CustomCameraActivityTest {
    // The text tipsTxt must show after frames in which the engine finds no face.
    private static final String PROMPT = "请正对人脸区域，开始人脸采集";

    /**
     * As a device's camera: the shot is a real 40 x 30 JPEG, the preview stops for it, and a released
     * camera can't be used.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static, so it holds the camera from the latest open(int) of any test; createSurface
         * reads it right after the surface callbacks open one.
         */
        static Camera opened;
        /**
         * The Camera this shadow belongs to, handed back to the picture callback as a device
         * would.
         */
        @RealObject Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            return opened = ShadowCamera.open(cameraId);
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // Goes through the checked stopPreview below, so a shot on a released camera throws,
            // and after a shot the activity must restart the preview itself.
            stopPreview();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank 40 x 30 bitmap as JPEG at quality 90, so the saved photo's size shows
            // whether the activity turned it; the shutter and raw callbacks are never called.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }

        @Implementation
        @Override
        protected void stopPreview() {
            // A released camera can't be stopped again, so an activity that stops it after
            // releasing fails the test here.
            if (isReleased()) {
                throw new RuntimeException("Camera is being used after Camera.release() was called");
            }
            super.stopPreview();
        }
    }

    /** As a device's surface: the holder draws on a buffer that lasts from frame to frame. */
    @Implements(SurfaceView.class)
    public static class DeviceSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per view, returned by both getters, so the test reads the same buffer and
         * post count that the activity's callbacks and drawing use.
         */
        final Holder holder = new Holder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }

        class Holder extends FakeSurfaceHolder {
            /**
             * Kept for the view's lifetime, so a box drawn in one frame stays unless the activity
             * clears it; 320 x 470 puts its centre at (160, 235).
             */
            final Bitmap buffer = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
            int posts;

            @Override
            public Canvas lockCanvas() {
                // Each lock wraps the same buffer in a new Canvas.
                return new Canvas(buffer);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // Counts posts only; nothing is copied, so the buffer holds whatever the last
                // canvas drew.
                posts++;
            }
        }
    }

    private static CustomCameraActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checks that the launcher would open this activity, not just that it can be built.
        assertEquals(CustomCameraActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible; it fires none of
        // the surface's callbacks.
        return Robolectric.buildActivity(CustomCameraActivity.class, intent).setup().get();
    }

    private static DeviceSurfaceView.Holder holder(Activity activity, int id) {
        return ((DeviceSurfaceView) Shadow.extract(activity.findViewById(id))).holder;
    }

    // Fires surfaceCreated on every callback the activity registered, as a device does when the
    // surface appears, then returns the shadow of the camera that call opened.
    private static DeviceCamera createSurface(CustomCameraActivity activity) {
        for (SurfaceHolder.Callback callback : holder(activity, R.id.surfaceView).getCallbacks()) {
            callback.surfaceCreated(holder(activity, R.id.surfaceView));
        }
        return Shadow.extract(DeviceCamera.opened);
    }

    // Fires surfaceDestroyed on every callback, which the activity answers by releasing the
    // camera.
    private static void destroySurface(CustomCameraActivity activity) {
        for (SurfaceHolder.Callback callback : holder(activity, R.id.surfaceView).getCallbacks()) {
            callback.surfaceDestroyed(holder(activity, R.id.surfaceView));
        }
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void opensFullScreenWithItsViewsAndBackClosesIt() {
        CustomCameraActivity activity = launch();
        assertNull(activity.getSupportActionBar());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        for (int id : new int[] {R.id.surfaceView, R.id.surface_rect, R.id.relativeLayout_zoom, R.id.tipsTxt,
                R.id.textView_bottom_tips, R.id.shutterBtn, R.id.img_face_back}) {
            assertEquals(View.VISIBLE, visibility(activity, id));
        }
        // The confirm and redo controls stay hidden until a photo is taken.
        for (int id : new int[] {R.id.linearLayout_sureAndRedo, R.id.cancelBtn, R.id.okBtn}) {
            assertEquals(View.GONE, visibility(activity, id));
        }
        activity.findViewById(R.id.img_face_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewRunsWhileTheSurfaceLives() {
        CustomCameraActivity activity = launch();
        DeviceCamera camera = createSurface(activity);
        // Id 1, the front camera, with a 320 x 240 preview turned 90 degrees and shown on the
        // surface's holder.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera.Size size = DeviceCamera.opened.getParameters().getPreviewSize();
        assertEquals(320, size.width);
        assertEquals(240, size.height);
        assertEquals(90, camera.getDisplayOrientation());
        assertSame(holder(activity, R.id.surfaceView), camera.getPreviewDisplay());
        assertTrue(camera.isPreviewing());
        destroySurface(activity);
        assertTrue(camera.isReleased());
        // A second destroy must not touch the released camera, else the checked stopPreview
        // throws.
        destroySurface(activity);
    }

    @Test
    @Config(qualifiers = "w320dp-h900dp")
    public void noPreviewSizeOfTheScreenRatioSkipsThePreview() {
        CustomCameraActivity activity = launch();
        // On this narrow, tall screen no preview size comes within a tenth of the screen ratio, so
        // the preview is not started, yet the activity stays open and still releases the camera.
        DeviceCamera camera = createSurface(activity);
        assertFalse(camera.isPreviewing());
        assertFalse(activity.isFinishing());
        destroySurface(activity);
        assertTrue(camera.isReleased());
    }

    @Test
    public void eachFrameAsksTheEngineShowsThePromptAndClearsTheOverlay() {
        CustomCameraActivity activity = launch();
        DeviceCamera camera = createSurface(activity);
        DeviceSurfaceView.Holder overlay = holder(activity, R.id.surface_rect);
        // Painted red first, so the transparent centre pixel below proves the frames clear the
        // overlay.
        overlay.buffer.eraseColor(Color.RED);
        for (int frame = 0; frame < 3; frame++) {
            // 320 x 240 at 1.5 bytes per pixel, the size of one NV21 preview frame: 115200 bytes.
            camera.invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        }
        assertEquals(PROMPT, ((TextView) activity.findViewById(R.id.tipsTxt)).getText().toString());
        // With no face found, the shutter is hidden.
        assertEquals(View.GONE, visibility(activity, R.id.shutterBtn));
        // One post per frame.
        assertEquals(3, overlay.posts);
        assertEquals(Color.TRANSPARENT, overlay.buffer.getPixel(160, 235));
        // One log under the init tag however many frames arrive, and one under FaceTrackService
        // for each of the three frames.
        assertEquals(1, ShadowLog.getLogsForTag("FT初始化失败，errorcode：").size());
        assertEquals(3, ShadowLog.getLogsForTag("FaceTrackService").size());
    }

    @Test
    public void previewSizeIsTheFirstInListOrderWithinATenthOfTheScreenRatio() {
        CustomCameraActivity activity = launch();
        Camera camera = Camera.open(1);
        Camera.Size wide = camera.new Size(1280, 720);
        Camera.Size first = camera.new Size(640, 480);
        Camera.Size closer = camera.new Size(480, 320);
        // Ratios are short side over long: 1280 x 720 gives 0.5625, 0.1175 from 0.68 and out of
        // range; 640 x 480 gives 0.75, 0.07 away, and is taken though 480 x 320 at 0.667 is
        // closer, since the first in list order wins.
        assertSame(first, activity.getPreviewSize(Arrays.asList(wide, first, closer), 0.68f));
        // At 0.4 the nearest, 0.5625, is 0.1625 away, so no size is returned.
        assertNull(activity.getPreviewSize(Arrays.asList(wide, first, closer), 0.4f));
    }

    @Test
    public void largestFaceIsFoundAndTheEarlierWinsATie() {
        assertEquals(-1, CustomCameraActivity.findFTMaxAreaFace(Collections.<AFT_FSDKFace>emptyList()));
        // Areas 100, 400 and 400: the tie goes to index 1, the earlier; an empty list gives -1.
        assertEquals(1, CustomCameraActivity.findFTMaxAreaFace(Arrays.asList(
                new AFT_FSDKFace(new Rect(0, 0, 10, 10)), new AFT_FSDKFace(new Rect(0, 0, 20, 20)),
                new AFT_FSDKFace(new Rect(5, 5, 25, 25)))));
    }

    @Test
    public void faceBoxFromAFrontCameraTurnedNinetyLandsOnTheCanvas() {
        // Mirrored in the 320 x 240 frame, turned clockwise into 240 x 320, then doubled.
        assertEquals(new Rect(320, 540, 440, 620),
                DrawUtils.adjustRect(new Rect(10, 20, 50, 80), 320, 240, 480, 640, 90, 1));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        DrawUtils.drawFaceRect(new Canvas(bitmap), new Rect(10, 10, 90, 90), Color.GREEN, 2);
        // The 2-pixel stroke covers the left edge at x 10, while the inside at (50, 50) stays
        // unfilled.
        assertEquals(Color.GREEN, bitmap.getPixel(10, 50));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    }

    private static File shoot(CustomCameraActivity activity) {
        activity.findViewById(R.id.shutterBtn).performClick();
        // The path the activity writes its photo to, in its external files directory.
        return new File(activity.getExternalFilesDir(null), "myface.jpeg");
    }

    @Test
    public void shutterSavesThePhotoTurnedAndOffersConfirmAndRedo() {
        CustomCameraActivity activity = launch();
        createSurface(activity);
        Bitmap saved = BitmapFactory.decodeFile(shoot(activity).getPath());
        // The 40 x 30 shot comes back 30 x 40, turned a quarter turn before saving.
        assertEquals(30, saved.getWidth());
        assertEquals(40, saved.getHeight());
        for (int id : new int[] {R.id.linearLayout_sureAndRedo, R.id.cancelBtn, R.id.okBtn}) {
            assertEquals(View.VISIBLE, visibility(activity, id));
        }
        assertEquals(View.GONE, visibility(activity, R.id.shutterBtn));
        // INVISIBLE rather than GONE, so these views keep their space in the layout.
        assertEquals(View.INVISIBLE, visibility(activity, R.id.textView_bottom_tips));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.relativeLayout_zoom));
    }

    @Test
    public void redoRestartsThePreviewAndTheShootingControls() {
        CustomCameraActivity activity = launch();
        DeviceCamera camera = createSurface(activity);
        // Deleted so that the second shot below must write the file again for exists() to pass.
        shoot(activity).delete();
        activity.findViewById(R.id.cancelBtn).performClick();
        assertTrue(camera.isPreviewing());
        for (int id : new int[] {R.id.linearLayout_sureAndRedo, R.id.cancelBtn, R.id.okBtn}) {
            assertEquals(View.GONE, visibility(activity, id));
        }
        for (int id : new int[] {R.id.textView_bottom_tips, R.id.relativeLayout_zoom, R.id.shutterBtn}) {
            assertEquals(View.VISIBLE, visibility(activity, id));
        }
        assertTrue(shoot(activity).exists());
        // Away from the screen and back after a photo: the camera is released and opened again.
        destroySurface(activity);
        // A new camera is opened; the redo must restart the preview on it, not on the released
        // one, and its frames must still reach the engine.
        DeviceCamera reopened = createSurface(activity);
        activity.findViewById(R.id.cancelBtn).performClick();
        assertTrue(reopened.isPreviewing());
        reopened.invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        assertEquals(PROMPT, ((TextView) activity.findViewById(R.id.tipsTxt)).getText().toString());
    }

    @Test
    public void confirmReturnsResultCode100AndCloses() {
        CustomCameraActivity activity = launch();
        createSurface(activity);
        shoot(activity);
        activity.findViewById(R.id.okBtn).performClick();
        // 100 is the result code the caller receives when the photo is confirmed.
        assertEquals(100, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
