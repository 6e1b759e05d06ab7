/*
 * Takes GIFs end to end through GifCapMode and CameraHost from solid-colour JPEG frames written
 * into a temporary folder. Each stored file is read back with the JDK's GIF reader, and the host's
 * state is checked afterwards. The tests cover a full ten-frame capture, stopping, pausing and
 * leaving mid-capture, frames that are empty or of another size, and when the camera may switch.
 * Timing rests on the host posting each shot 100 ms ahead on the main looper, so idling n ms lets
 * roughly n/100 shots through.
 */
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
import android.view.View;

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
        // Fresh folders for each test: frames feeds the host's shots and images receives the GIF.
        frames = folder.newFolder("frames");
        images = folder.newFolder("images");
    }

    /**
     * Writes one solid-colour JPEG at quality 90; the host reads frames in name order, so the name
     * sets the frame's place in the cycle.
     */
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
        // Lets 200 ms of looper time pass after entering, before the test snaps.
        GifCapModeTest.idle(200);
        mediaStore = shadowOf(host.activity.getContentResolver());
    }

    private void snap() {
        GifCaptureExample.snap(host, mode);
    }

    private File storedGif() throws InterruptedException {
        return GifCaptureExample.storedGif(host, images);
    }

    private static int gifFrames(File gif) throws IOException {
        // Takes the first GIF reader the JDK registers; getNumImages(true) scans the whole stream,
        // so it counts every frame actually written.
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
        // Checked right after snap, before any looper time passes: the shutter image is already
        // set and all views are disabled.
        assertFalse(host.viewsEnabled);

        File gif = storedGif();
        byte[] bytes = Files.readAllBytes(gif.toPath());
        assertEquals("GIF89a", new String(bytes, 0, 6, "US-ASCII"));
        // Bytes 6 to 9 hold the logical screen width and height, little-endian: 480 is 0xE0 | 0x01
        // << 8 = 224 + 256, and 360 is 0x68 | 0x01 << 8 = 104 + 256.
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
        // Both broadcasts carry the URI returned for the GIF's row, which ends in /1 here.
        String uri = " " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1";
        assertEquals(Arrays.asList("android.hardware.action.NEW_PICTURE" + uri, "com.android.camera.NEW_PICTURE" + uri),
                broadcasts);
        // Once the GIF is stored, the mode has restarted preview, face detection and camera
        // rotation on the host, and has given back the views and the shutter button.
        assertTrue(host.previewing && host.faceDetecting && host.rotateCameraStarted && host.viewsEnabled);
        assertNull(host.shutterImage);
    }

    @Test
    public void stoppingEarlyStoresTheFramesTaken() throws Exception {
        frame("a.jpg", 480, 360, Color.RED);
        start("other");
        snap();
        GifCapModeTest.idle(500);
        int taken = GifCapModeTest.litSteps(GifCapModeTest.bar(host));
        // At 100 ms per shot, 500 ms of looper time lights between 2 and 9 steps, so the capture
        // is stopped midway.
        assertTrue(taken > 1 && taken < 10);
        assertTrue(mode.onStopTakePicture());
        assertNull(host.shutterImage);
        // The stored GIF holds exactly the frames taken before the stop.
        assertEquals(taken, gifFrames(storedGif()));
    }

    @Test
    public void pausingEndsTheCaptureAndResumingStoresIt() throws Exception {
        frame("a.jpg", 480, 360, Color.RED);
        start("qcom");
        snap();
        GifCapModeTest.idle(500);
        int taken = GifCapModeTest.litSteps(GifCapModeTest.bar(host));
        // Pausing mid-capture turns burst off, hides the bar and resets the shutter; the GIF is
        // counted only after resume.
        mode.onPause();
        assertFalse(host.burstCapture);
        assertEquals(View.INVISIBLE, GifCapModeTest.bar(host).getVisibility());
        assertNull(host.shutterImage);
        host.orientation = 180;
        // Resume reads the new orientation, stores the paused capture with two broadcasts and
        // allows a camera switch again.
        mode.onResume();
        assertEquals(2, shadowOf(host.activity.getApplication()).getBroadcastIntents().size());
        assertEquals(taken, gifFrames(storedGif()));
        assertEquals(View.VISIBLE, GifCapModeTest.bar(host).getVisibility());
        assertEquals(-180f, GifCapModeTest.bar(host).getRotation(), 0);
        assertTrue(mode.onNeedChangeRotateCamera());
    }

    @Test
    public void leavingRemovesTheBarAndDropsTheConfig() throws Exception {
        frame("a.jpg", 480, 360, Color.RED);
        start("qcom");
        snap();
        // 100 ms lets the first shot arrive, so the mode is taken down mid-capture.
        GifCapModeTest.idle(100);
        mode.onDeInitCameraMode();
        assertNull(GifCapModeTest.bar(host));
        // Both locked menu options were given back, so the host's map of disabled options is
        // empty.
        assertTrue(host.disabledOptions.isEmpty());
        assertFalse(host.burstCapture);
        assertNull(host.shutterImage);
        mode.onDestory();
        // After onDestory the picture size reads 320x240, not the 480x360 seen after preview.
        assertEquals("320x240", mode.getPictureSize());
    }

    @Test
    public void camerasSwitchOnlyBeforeTheFirstFrame() throws Exception {
        frame("a.jpg", 480, 360, Color.RED);
        start("other");
        snap();
        // Before the first shot, which is due 100 ms after snap, the camera may still switch; once
        // a frame has arrived it may not.
        assertTrue(mode.onNeedChangeRotateCamera());
        GifCapModeTest.idle(100);
        assertFalse(mode.onNeedChangeRotateCamera());
        assertTrue(mode.onNeedReStartPreview());
        assertFalse(mode.onAfterSnapping() || mode.onBackPressed() || mode.onNeedCaptureAnimation()
                || mode.onStartRotateCamera());
        assertNull(mode.getRawCallback());
        assertNull(mode.getPostViewCallback());
    }

    @Test
    public void aFrameOfAnotherSizeIsLeftOut() throws Exception {
        frame("a.jpg", 480, 360, Color.RED);
        // In name order the shots cycle a, b, c, so two of every three shots are 240x180 against
        // the first frame's 480x360; the check only bounds the frame count below ten.
        frame("b.jpg", 240, 180, Color.BLUE);
        frame("c.jpg", 240, 180, Color.GREEN);
        start("mtk");
        snap();
        assertTrue(gifFrames(storedGif()) < 10);
    }

    @Test
    public void anEmptyFrameIsSkipped() throws Exception {
        // An empty a.jpg makes the host deliver null for every other shot as it cycles a, b.
        new File(frames, "a.jpg").createNewFile();
        frame("b.jpg", 480, 360, Color.BLUE);
        start("mtk");
        snap();
        GifCapModeTest.idle(100);
        // A null first shot doesn't count as the first frame, so switching cameras is still
        // allowed.
        assertTrue(mode.onNeedChangeRotateCamera());
        // Null shots add no frame, and the mtk burst of up to 100 shots keeps going until the GIF
        // reaches ten frames.
        assertEquals(10, gifFrames(storedGif()));
    }

    @Test
    public void stoppingBeforeAnyFrameDoesNothing() throws Exception {
        frame("a.jpg", 480, 360, Color.RED);
        start("other");
        snap();
        // Stopped before the first shot arrives, onStopTakePicture gives false and leaves the
        // snapping shutter image in place.
        assertFalse(mode.onStopTakePicture());
        assertNotNull(host.shutterImage);
    }
}
