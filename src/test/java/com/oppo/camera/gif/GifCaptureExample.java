/*
 * Runs one whole GIF capture from JPEG files given on the command line and prints where the result
 * went. Also holds the helpers that the other test classes share to set up a host, enter the mode,
 * snap and wait for the stored GIF. The calls go in the order newHost, enter, snap, then
 * storedGif, which polls the MediaStore inserts the host records. takeGif asserts nothing; it
 * fails only when a step throws or no GIF is stored in time.
 */
package com.oppo.camera.gif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;

import com.oppo.camera.CameraHost;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The start: does the host's part and takes one GIF from the JPEG frames in -Dframes=DIR
 * (-Dplatform=qcom|mtk|other, -Dorientation=degrees, -Dout=DIR for the images).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifCaptureExample {
    @Test
    public void takeGif() throws Exception {
        File out = new File(System.getProperty("out", "target/images"));
        // Without -Dframes, System.getProperty gives null and new File(null) throws a
        // NullPointerException before any capture starts.
        CameraHost host = newHost(System.getProperty("platform", "qcom"), Integer.getInteger("orientation", 90),
                new File(System.getProperty("frames")), out);
        GifCapMode mode = enter(host);
        snap(host, mode);
        File gif = storedGif(host, out);
        System.out.println("GIF: " + gif.getAbsolutePath() + ", " + gif.length() + " bytes");
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            System.out.println("broadcast: " + intent.getAction() + " " + intent.getData());
        }
    }

    static CameraHost newHost(String platform, int orientation, File frames, File images) {
        // setup() takes the activity through create, start and resume, so its content view exists
        // to hold the mode's bar.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new CameraHost(activity, platform, orientation, frames, images);
    }

    /** The host's part up to the mode's preview: the mode made, entered, its picture size on the camera, resumed. */
    static GifCapMode enter(CameraHost host) {
        GifCapMode mode = new GifCapMode(host.activity, host, host);
        mode.onInitCameraMode();
        mode.onBeforePreview();
        // getPictureSize gives width x height, such as "480x360", once onBeforePreview has run;
        // the size is put on the camera before onResume.
        String[] size = mode.getPictureSize().split("x");
        Camera.Parameters parameters = host.camera.getParameters();
        parameters.setPictureSize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        host.camera.setParameters(parameters);
        mode.onResume();
        return mode;
    }

    static void snap(CameraHost host, GifCapMode mode) {
        mode.onBeforeSnapping();
        // The raw and postview callbacks are passed as null; the host uses only the shutter and
        // JPEG callbacks.
        host.captureProcess(mode.getShutterCallback(), null, null, mode.getJpegCallback());
    }

    /** Runs the main looper, 100 ms at a time, while the encoder works, until the GIF is in the MediaStore. */
    static File storedGif(CameraHost host, File images) throws InterruptedException {
        ShadowContentResolver mediaStore = shadowOf(host.activity.getContentResolver());
        // Allows at most 6000 rounds, or 600 s of looper time. The real 10 ms sleep gives
        // wall-clock time to work outside the main looper, which idleFor does not advance.
        for (int i = 0; i < 6000 && mediaStore.getInsertStatements().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // If no row was inserted in time, get(0) throws IndexOutOfBoundsException and the test
        // fails here.
        ContentValues row = mediaStore.getInsertStatements().get(0).getContentValues();
        // The display name is a bare file name, so it is resolved against the images folder that
        // the host names its files in.
        return new File(images, row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }
}
