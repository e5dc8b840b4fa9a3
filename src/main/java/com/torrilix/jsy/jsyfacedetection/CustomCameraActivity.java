/*
 * Runs a full-screen camera screen that tracks faces on each preview frame and saves one photo.
 * surfaceCreated opens camera 1, picks a preview size whose shape is close to the screen's, and
 * routes every preview frame through getFtfaces. getFtfaces runs the tracking engine, shows or
 * hides the shutter, and redraws face boxes on a transparent overlay surface. The shutter writes a
 * rotated JPEG to the app's external files directory and switches to confirm and redo buttons.
 * Redo restarts the preview on the camera kept in cameraInPictureTaken, and confirm finishes with
 * result code 100.
 */
package com.torrilix.jsy.jsyfacedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.facetracking.AFT_FSDKEngine;
import com.arcsoft.facetracking.AFT_FSDKFace;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CustomCameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    private ImageView img_face_back;
    private SurfaceView surfaceView;
    private SurfaceView surface_rect;
    private ImageView cancelBtn;
    private ImageView okBtn;
    private Camera camera;
    /**
     * Camera that took the last photo. It is set in the picture callback, and surfaceCreated
     * replaces it with the newly opened camera once a photo exists, so redo restarts a live
     * camera.
     */
    private Camera cameraInPictureTaken;
    private ImageView shutterBtn;
    private TextView tipsTextView;
    private TextView textView_bottom_tips;
    private RelativeLayout relativeLayout_zoom;
    /**
     * Stops a second tap from calling takePicture while a capture is still running; it is set back
     * to true once the photo has been written.
     */
    private Boolean safeToTakePicture = true;
    private LinearLayout linearLayout_sureAndRedo;
    private AFT_FSDKEngine ftEngine;
    /**
     * Set in surfaceCreated before the frame callback is attached. getFtfaces and drawFaceRect use
     * it as the frame dimensions, so it must match the frames the camera delivers.
     */
    private Camera.Size previewSize;
    private String appId = "YOUR_APP_ID";
    private String secretKey ="YOUR_SDK_KEY";

    /**
     * Requests a title-less full-screen window before setContentView, since window features must
     * be requested before content is added. It then wires the views and initialises the tracking
     * engine once for this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_custom_camera);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceView.getHolder().addCallback(this);
        relativeLayout_zoom = (RelativeLayout) findViewById(R.id.relativeLayout_zoom);
        tipsTextView = (TextView) findViewById(R.id.tipsTxt);
        shutterBtn = (ImageView) findViewById(R.id.shutterBtn);
        cancelBtn = (ImageView) findViewById(R.id.cancelBtn);
        okBtn = (ImageView) findViewById(R.id.okBtn);
        textView_bottom_tips = (TextView) findViewById(R.id.textView_bottom_tips);
        linearLayout_sureAndRedo = (LinearLayout) findViewById(R.id.linearLayout_sureAndRedo);
        //透明的绘画图层
        surface_rect = (SurfaceView) findViewById(R.id.surface_rect);
        // The layer sits above the preview surface and uses a transparent format, so only the
        // drawn face boxes cover the camera image.
        surface_rect.setZOrderOnTop(true);
        surface_rect.getHolder().setFormat(PixelFormat.TRANSPARENT);
        img_face_back = (ImageView) findViewById(R.id.img_face_back);
        img_face_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initFtEngine();
    }

    private void initFtEngine(){
        ftEngine = new AFT_FSDKEngine();
        // 初始化人脸跟踪引擎
        int ftInitErrorCode = ftEngine.AFT_FSDK_InitialFaceEngine(appId, secretKey, 5, 16, 5).getCode();
        // A nonzero code is only logged; the activity carries on, and each later detection call
        // reports its own code.
        if (ftInitErrorCode!= 0) {
            Log.d("FT初始化失败，errorcode：", ftInitErrorCode + "");
        }
    }

    /**
     * Attaches the button listeners. The shutter uses the camera opened in surfaceCreated, and the
     * redo button uses the camera saved by the picture callback.
     */
    @Override
    protected void onStart() {
        super.onStart();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // takePicture leaves the preview stopped, so redo restarts it. It also re-attaches
                // the frame callback so that detection and shutter toggling resume.
                cameraInPictureTaken.stopPreview();
                cameraInPictureTaken.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] bytes, Camera camera) {
                        //调用获取FT人脸框的方法
                        getFtfaces(bytes);
                    }
                });
                cameraInPictureTaken.startPreview();
                //重新拍摄
                linearLayout_sureAndRedo.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.GONE);
                okBtn.setVisibility(View.GONE);
                textView_bottom_tips.setVisibility(View.VISIBLE);
                relativeLayout_zoom.setVisibility(View.VISIBLE);
                shutterBtn.setVisibility(View.VISIBLE);
                shutterBtn.setEnabled(true);
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 100 tells the caller a photo was saved; the file is already written
                // by the time this button is visible.
                setResult(100);
                CustomCameraActivity.this.finish();
            }
        });

        shutterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (safeToTakePicture) {
                    safeToTakePicture = false;
                    // Only the JPEG callback is passed, with the shutter and raw callbacks null,
                    // so bytes holds compressed JPEG data that BitmapFactory can decode.
                    camera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] bytes, Camera camera) {
                            // These settings stay on the camera that redo later reuses: an NV21
                            // preview, matching the format code passed to the tracking engine, and
                            // a 1920x1080 picture size.
                            Camera.Parameters parameters = camera.getParameters();
                            parameters.setPreviewFormat(ImageFormat.NV21);
                            parameters.setPictureSize(1920, 1080);
                            camera.setParameters(parameters);
                            try {
                                //创建一个文件
                                String sdcardPath = CustomCameraActivity.this.getExternalFilesDir(null).getPath();
                                String imgFullname = "/myface.jpeg";
                                // Writes to a fixed name in the app-specific external files
                                // directory, so each capture overwrites the previous myface.jpeg.
                                FileOutputStream fileOutputStream = new FileOutputStream(sdcardPath + imgFullname);//文件流
                                //将byte数组转换为bitmap
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                //生成相片需要顺时针旋转270度
                                Bitmap rBitmap = rotateBitmapByDegree(bitmap, 270);
                                //压缩
                                rBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);//将bitmap压缩后写入fileOutputStream
                                //写入文件
                                fileOutputStream.flush();
                                // The stream is closed before the UI switches, so the file is
                                // complete by the time the confirm button appears.
                                fileOutputStream.close();
                                // Kept so the redo button can restart the preview on this camera.
                                cameraInPictureTaken = camera;
                                //拍照完成，显示确定，还原按钮删掉拍张按钮
                                linearLayout_sureAndRedo.setVisibility(View.VISIBLE);
                                cancelBtn.setVisibility(View.VISIBLE);
                                okBtn.setVisibility(View.VISIBLE);
                                textView_bottom_tips.setVisibility(View.INVISIBLE);
                                relativeLayout_zoom.setVisibility(View.INVISIBLE);
                                //拍照按钮消失
                                shutterBtn.setVisibility(View.GONE);
                                shutterBtn.setEnabled(false);
                                safeToTakePicture = true;
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Runs once the preview surface exists. The camera is opened here and released in
     * surfaceDestroyed, so leaving the activity and returning reopens it. Any exception, including
     * a null size from getPreviewSize, is printed and leaves the preview off.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            camera = Camera.open(1);
            // The camera of a photo is released with the surface, so redo turns to the one opened again.
            if (cameraInPictureTaken != null) {
                cameraInPictureTaken = camera;
            }
            Camera.Parameters parameters = camera.getParameters();
            //获取屏幕预览尺寸
            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            // screenProportion is width over height: a portrait 1080x1920 screen gives 0.5625,
            // which getPreviewSize compares with each size's height over width.
            int screenWidth = getScreenWidth(this);
            int screenHeight = getScreenHeight(this);
            float screenProportion = (float) screenWidth / screenHeight;
            previewSize = getPreviewSize(supportedPreviewSizes, screenProportion);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            //设置预览大小
            camera.setParameters(parameters);
            //设置屏幕显示方向
            camera.setDisplayOrientation(90);
            // The frame callback is attached before startPreview, so the first frame delivered
            // already goes through detection.
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] bytes, Camera camera) {
                    //调用获取FT人脸框的方法
                    getFtfaces(bytes);
                }
            });
            //开始预览
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    /**
     * The callback is cleared before stopPreview and release so no frame reaches getFtfaces after
     * the camera is freed. Setting camera to null makes the check skip a second release.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 调用FT获取人脸信息
     *
     * @param bytes 相机获取的数据
     * @return 检测到的人脸列表
     */
    public List<AFT_FSDKFace> getFtfaces(byte[] bytes) {
        //所有检测到人脸的信息保存在此
        List<AFT_FSDKFace> ftFaceList = new ArrayList<>();
        // 2050: NV21 图像格式
        int ftCode = ftEngine.AFT_FSDK_FaceFeatureDetect(bytes, previewSize.width, previewSize.height, 2050, ftFaceList).getCode();

        // Called for every preview frame with NV21 data of previewSize dimensions. An empty face
        // list hides the shutter and shows the prompt, so the shutter is shown only while at least
        // one face is tracked. The error code is logged after the UI update, and boxes are redrawn
        // even when detection fails.
        if (ftFaceList.size() == 0) {
            tipsTextView.setText("请正对人脸区域，开始人脸采集");
            shutterBtn.setVisibility(View.GONE);
        }else{
            tipsTextView.setText("");
            shutterBtn.setVisibility(View.VISIBLE);
        }

        if (ftCode != 0) {
            Log.d("FaceTrackService", "AFT_FSDK_FaceFeatureDetect: errorcode " + ftCode);
        }
        drawFaceRect(ftFaceList);

        return ftFaceList;

    }
/**
 * 在透明图层上绘制检测到的人脸框
 */
    private void drawFaceRect(List<AFT_FSDKFace> _faceList) {
        // Redraws the overlay from scratch on each frame: CLEAR mode wipes the previous boxes,
        // then one box is drawn per face in the list.
        int faceID = findFTMaxAreaFace(_faceList);

        if (surface_rect != null) {
            Canvas canvas = surface_rect.getHolder().lockCanvas();
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            if (_faceList.size() > 0) {
                for (AFT_FSDKFace aft_fsdkFace : _faceList) {
                    Rect rect = new Rect(aft_fsdkFace.getRect());
                    if (rect != null) {
                        // Maps the box from preview coordinates to canvas coordinates; 90 matches
                        // the display orientation set on the camera.
                        Rect adjustedRect = DrawUtils.adjustRect(rect, previewSize.width, previewSize.height,
                                canvas.getWidth(), canvas.getHeight(), 90, 1);
                        DrawUtils.drawFaceRect(canvas, adjustedRect, Color.WHITE, 2);
                    }
                }
            }
            
            // Posting releases the canvas lock taken above; each lockCanvas needs this matching
            // call.
            surface_rect.getHolder().unlockCanvasAndPost(canvas);
        }
    }


    /**
     * Returns -1 for an empty list; otherwise returns the index of the largest box by width times
     * height. On a tie the earlier face wins, and if every area is zero it returns 0. Areas 100,
     * 400, 400 give index 1.
     */
    public static int findFTMaxAreaFace(List<AFT_FSDKFace> ftfaces) {
        if (ftfaces.size() == 0) {
            return -1;
        } else {
            int maxAreaIndex = 0;
            int maxArea = 0;
            for (int i = 0; i < ftfaces.size(); i++) {
                int area = ftfaces.get(i).getRect().width() * ftfaces.get(i).getRect().height();
                if (area > maxArea) {
                    maxArea = area;
                    maxAreaIndex = i;
                }
            }
            return maxAreaIndex;
        }
    }

    /**
     * 将位图按指定角度旋转
     *
     * @param bmp               原位图
     * @param orientationDegree 旋转角度
     * @return 旋转后的位图
     */
    private Bitmap rotateBitmapByDegree(Bitmap bmp, int orientationDegree) {
        // A zero angle or a null bitmap returns the input unchanged. Otherwise the source is
        // recycled once a new bitmap is made, so callers must use only the returned one. For
        // example, a 270-degree turn makes a 1920x1080 image 1080x1920.
        if (orientationDegree == 0 || null == bmp) {
            return bmp;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientationDegree);
        Bitmap bmResult = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        if (bmResult == null) {
            bmResult = bmp;
        }
        if (bmResult != bmp && !bmp.isRecycled()) {
            bmp.recycle();
        }
        return bmResult;
    }

    /**
     * Releases the tracking engine created in onCreate; the camera is released separately in
     * surfaceDestroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ftEngine.AFT_FSDK_UninitialFaceEngine();
    }

    /**
     * 裁剪人脸，返回图片
     *
     * @param src       原图像数据
     * @param faceRect  人脸框
     * @param width     图宽
     * @param height    图高
     * @param Angle     人脸角度
     * @return 裁剪并旋转后的人脸图片，失败时为null
     */
    private Bitmap cropFace(byte[] src, Rect faceRect, int width, int height, int Angle) {
        // Compresses only the faceRect region of the NV21 frame to JPEG at quality 100, then
        // decodes it and rotates it by Angle. Any exception yields null, and the byte stream is
        // closed in finally on both paths.
        YuvImage yuvImage = new YuvImage(src, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            yuvImage.compressToJpeg(faceRect, 100, bos);
            byte[] bytes = bos.toByteArray();

            Bitmap faceBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            return rotateBitmapByDegree(faceBitmap, Angle);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Reads the default display's metrics in pixels for the current orientation; getScreenHeight
     * does the same for the height.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Returns the first supported size, in the camera's list order, whose ratio passes equalRate,
     * or null when none is within tolerance.
     */
    public Camera.Size getPreviewSize(List<Camera.Size> list, float th) {
        Camera.Size size = null;
        for (int i = 0; i < list.size(); i++) {
            size = list.get(i);
            if (equalRate(size, th)) {
                return size;
            }
        }
        return null;

    }

    /**
     * Compares the size's height over width with rate, allowing a difference of 0.1. For example,
     * 1280x720 gives 0.5625 and matches a 0.5625 screen, while 640x640 gives 1.0 and fails.
     */
    public boolean equalRate(Camera.Size s, float rate) {
        float r = (float) s.height / s.width;
        if (Math.abs(r - rate) <= 0.1) {
            return true;
        } else {
            return false;
        }
    }

}
