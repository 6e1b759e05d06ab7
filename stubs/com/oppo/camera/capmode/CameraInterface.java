// Stand-in for the camera app's interface to its camera: just the members that GifCapMode calls.
package com.oppo.camera.capmode;

import android.hardware.Camera;
import android.net.Uri;

public interface CameraInterface {
    String getProjectName();

    int getCurrentOrientation();

    boolean isQualPlatform();

    boolean isMtkPlatform();

    void setBurstCaptureEnable(boolean enable);

    void captureProcess(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postView,
            Camera.PictureCallback jpeg);

    void playShutterSound();

    String generateImageName(long dateTaken, String extension);

    Uri addExistImageToMediaStore(String path, long dateTaken, int width, int height);

    void startPreview();

    void startFaceDetection();

    void startRotateCamera();
}
