// Stand-in for the camera app and its camera device: runs a capture mode over Robolectric's Camera.open(),
// delivers JPEG frames from a folder, keeps the UI's state for callers to read, and is the mode's parameter manager.
package com.oppo.camera;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.oppo.camera.capmode.CameraInterface;
import com.oppo.camera.ui.CameraUIInterface;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CameraHost implements CameraInterface, CameraUIInterface {
    public final Activity activity;
    public final Camera camera = Camera.open();
    public int orientation;
    public boolean burstCapture = false;
    public boolean previewing = false;
    public boolean faceDetecting = false;
    public boolean rotateCameraStarted = false;
    public boolean viewsEnabled = true;
    public boolean modeMenuUp = false;
    public Drawable shutterImage = null;
    public final Map<String, String> disabledOptions = new HashMap<String, String>();

    private final String mPlatform;
    private final File mFrames;
    private final File mImages;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final MediaActionSound mSound = new MediaActionSound();
    private int mNextFrame = 0;

    /** platform: qcom, mtk or other; frames: a folder of JPEG frames; images: where images are stored. */
    public CameraHost(Activity activity, String platform, int orientation, File frames, File images) {
        this.activity = activity;
        mPlatform = platform;
        this.orientation = orientation;
        mFrames = frames;
        mImages = images;
        images.mkdirs();
    }

    public String getProjectName() {
        return Build.PRODUCT;
    }

    public int getCurrentOrientation() {
        return orientation;
    }

    public boolean isQualPlatform() {
        return "qcom".equals(mPlatform);
    }

    public boolean isMtkPlatform() {
        return "mtk".equals(mPlatform);
    }

    public void setBurstCaptureEnable(boolean enable) {
        burstCapture = enable;
    }

    public void setCaptureMode(String mode) {
        setParameter("capture-mode", mode);
    }

    public void set(String key, int value) {
        setParameter(key, String.valueOf(value));
    }

    public void setFlashMode(String mode) {
        setParameter("flash-mode", mode);
    }

    private void setParameter(String key, String value) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.set(key, value);
        camera.setParameters(parameters);
    }

    /** Takes a picture 100 ms later; in continuous-shot mode goes on, up to burst-num, until preview starts again. */
    public void captureProcess(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postView, Camera.PictureCallback jpeg) {
        previewing = false;
        takePicture(shutter, jpeg, 1);
    }

    private void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback jpeg, int shot) {
        mHandler.postDelayed(() -> {
            if (previewing) {
                return;
            }
            shutter.onShutter();
            jpeg.onPictureTaken(nextFrame(), camera);
            Camera.Parameters parameters = camera.getParameters();
            if ("continuousshot".equals(parameters.get("capture-mode")) && shot < parameters.getInt("burst-num")) {
                takePicture(shutter, jpeg, shot + 1);
            }
        }, 100);
    }

    /** The next frame file's bytes in name order, cycling; an empty file is a failed capture: null. */
    private byte[] nextFrame() {
        File[] files = mFrames.listFiles();
        Arrays.sort(files);
        try {
            byte[] data = Files.readAllBytes(files[mNextFrame++ % files.length].toPath());
            return data.length == 0 ? null : data;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void playShutterSound() {
        mSound.play(MediaActionSound.SHUTTER_CLICK);
    }

    public String generateImageName(long dateTaken, String extension) {
        String name = new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss", Locale.US).format(new Date(dateTaken));
        return new File(mImages, name + "." + extension).getPath();
    }

    public Uri addExistImageToMediaStore(String path, long dateTaken, int width, int height) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public void startPreview() {
        camera.startPreview();
        previewing = true;
    }

    public void startFaceDetection() {
        faceDetecting = true;
    }

    public void startRotateCamera() {
        rotateCameraStarted = true;
    }

    public boolean isModeMenuPopUp() {
        return modeMenuUp;
    }

    public void disableCameraSettingMenuOption(String key, String forcedValue) {
        disabledOptions.put(key, forcedValue);
    }

    public void enableCameraSettingMenuOption(String key, String value) {
        disabledOptions.remove(key);
    }

    public void setShutterButtonImageAndListener(Drawable image, View.OnClickListener listener) {
        shutterImage = image;
    }

    public void resetShutterButton() {
        shutterImage = null;
    }

    public void enableCameraShutterButton(boolean enable, boolean animation) {
    }

    public void enableAllCameraView(boolean enable, boolean animation) {
        viewsEnabled = enable;
    }
}
