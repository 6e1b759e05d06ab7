package com.oppo.camera.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaActionSound;
import android.provider.MediaStore;

import com.oppo.camera.CameraHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaActionSound;

/** Taking a GIF through GifCapMode and the host stand-in, with frames made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifCaptureTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File frames;
    private File images;
    private CameraHost host;
    private GifCapMode mode;
    private ShadowContentResolver mediaStore;

    @Before
    public void setUp() throws IOException {
        frames = folder.newFolder("frames");
        images = folder.newFolder("images");
    }

    private void frame(String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(frames, name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void start(String platform) {
        host = GifCaptureExample.newHost(platform, 90, frames, images);
        mode = GifCaptureExample.enter(host);
        mediaStore = shadowOf(host.activity.getContentResolver());
    }

    private void snap() {
        mode.onBeforeSnapping();
        host.captureProcess(mode.getShutterCallback(), null, null, mode.getJpegCallback());
    }

    private File storedGif() throws InterruptedException {
        GifCaptureExample.runUntil(() -> !mediaStore.getInsertStatements().isEmpty());
        ContentValues row = mediaStore.getInsertStatements().get(0).getContentValues();
        return new File(images, row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    private static int gifFrames(File gif) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            return reader.getNumImages(true);
        }
    }

    @Test
    public void takesTenFramesIntoAStoredGif() throws Exception {
        frame("a.jpg", 480, 360, Color.RED);
        frame("b.jpg", 480, 360, Color.BLUE);
        start("qcom");
        snap();
        assertNotNull(host.shutterImage);
        assertFalse(host.viewsEnabled);

        File gif = storedGif();
        byte[] bytes = Files.readAllBytes(gif.toPath());
        assertEquals("GIF89a", new String(bytes, 0, 6, "US-ASCII"));
        assertEquals(480, (bytes[6] & 0xff) | (bytes[7] & 0xff) << 8);
        assertEquals(360, (bytes[8] & 0xff) | (bytes[9] & 0xff) << 8);
        assertEquals(10, gifFrames(gif));
        assertEquals(10, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        ContentValues row = mediaStore.getInsertStatements().get(0).getContentValues();
        assertEquals("image/gif", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(480, (int) row.getAsInteger(MediaStore.Images.Media.WIDTH));
        assertEquals(360, (int) row.getAsInteger(MediaStore.Images.Media.HEIGHT));
        List<String> broadcasts = new ArrayList<String>();
        for (Intent intent : shadowOf(host.activity.getApplication()).getBroadcastIntents()) {
            broadcasts.add(intent.getAction() + " " + intent.getData());
        }
        String uri = " " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1";
        assertEquals(Arrays.asList("android.hardware.action.NEW_PICTURE" + uri, "com.android.camera.NEW_PICTURE" + uri),
                broadcasts);
        assertTrue(host.previewing && host.faceDetecting && host.rotateCameraStarted && host.viewsEnabled);
        assertNull(host.shutterImage);
    }
}
