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
import java.util.function.BooleanSupplier;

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
        CameraHost host = newHost(System.getProperty("platform", "qcom"), Integer.getInteger("orientation", 90),
                new File(System.getProperty("frames")), out);
        GifCapMode mode = enter(host);
        mode.onBeforeSnapping();
        host.captureProcess(mode.getShutterCallback(), null, null, mode.getJpegCallback());
        ShadowContentResolver mediaStore = shadowOf(host.activity.getContentResolver());
        runUntil(() -> !mediaStore.getInsertStatements().isEmpty());
        ContentValues row = mediaStore.getInsertStatements().get(0).getContentValues();
        File gif = new File(out, row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        System.out.println("GIF: " + gif.getAbsolutePath() + ", " + gif.length() + " bytes");
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            System.out.println("broadcast: " + intent.getAction() + " " + intent.getData());
        }
    }

    static CameraHost newHost(String platform, int orientation, File frames, File images) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new CameraHost(activity, platform, orientation, frames, images);
    }

    /** The host's part up to the mode's preview: the mode made, entered, its picture size on the camera, resumed. */
    static GifCapMode enter(CameraHost host) {
        GifCapMode mode = new GifCapMode(host.activity, host, host);
        mode.onInitCameraMode();
        mode.onBeforePreview();
        String[] size = mode.getPictureSize().split("x");
        Camera.Parameters parameters = host.camera.getParameters();
        parameters.setPictureSize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        host.camera.setParameters(parameters);
        mode.onResume();
        return mode;
    }

    /** Runs the main looper, 100 ms at a time, while the encoder works, until done or a minute has passed. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
