/*
 * Drives GifCapMode through CameraHost without snapping, and checks what it leaves on the host and
 * on the progress bar it adds to the activity's content view. Each test builds a fresh host and
 * mode. start runs the whole entry sequence, while a few tests call the mode's hooks by hand so
 * they can stop before preview or resume. The static helpers idle, bar and litSteps are shared
 * with GifCaptureTest, which reads the bar's lit steps to learn how many shots were taken.
 */
package com.oppo.camera.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.oppo.camera.CameraHost;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** What the mode does outside a capture: entering, config, preview, orientation, menus, recording. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifCapModeTest {
    /**
     * Gives each test an empty folder, used here as both the frames folder and the images folder,
     * since no test in this class snaps.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CameraHost host;
    private GifCapMode mode;

    /**
     * The platform string picks the host's qcom, mtk or other branch; the orientation is always 90
     * degrees here.
     */
    private void start(String platform) {
        host = GifCaptureExample.newHost(platform, 90, folder.getRoot(), folder.getRoot());
        mode = GifCaptureExample.enter(host);
    }

    /**
     * Moves the main looper's clock ahead by millis and runs what was posted for that window, such
     * as the host's shots, each due 100 ms after it is posted.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Looks only at the content view's direct children and gives null when no GifRotateView is
     * there, which lets a test check that the mode removed its bar.
     */
    static GifRotateView bar(CameraHost host) {
        ViewGroup root = host.activity.findViewById(android.R.id.content);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof GifRotateView) {
                return (GifRotateView) root.getChildAt(i);
            }
        }
        return null;
    }

    /** The steps that the bar draws lit. */
    static int litSteps(GifRotateView bar) {
        // A 200 px wide layout makes each of the 10 steps 20 px wide; with the bar's 4 px gap,
        // step i is painted from i*20+4 to i*20+16, so x = i*20+10 hits its middle.
        Bitmap bitmap = Bitmap.createBitmap(200, 10, Bitmap.Config.ARGB_8888);
        bar.layout(0, 0, 200, 10);
        bar.draw(new Canvas(bitmap));
        int lit = 0;
        for (int i = 0; i < 10; i++) {
            // Counts exact matches of the opaque lit colour; after setProgress(4), for example,
            // steps 0 to 3 match and the result is 4.
            lit += bitmap.getPixel(i * 20 + 10, 5) == GifRotateView.COLOR_TAKEN ? 1 : 0;
        }
        return lit;
    }

    @Test
    public void enteringShowsTheBarAndLocksPictureSizeAndFlash() {
        // Orientation 270 here, unlike start's 90, shows that entering turns the bar by the host's
        // orientation: rotation -270.
        host = GifCaptureExample.newHost("qcom", 270, folder.getRoot(), folder.getRoot());
        mode = new GifCapMode(host.activity, host, host);
        mode.onInitCameraMode();
        assertEquals(View.VISIBLE, bar(host).getVisibility());
        assertEquals(-270f, bar(host).getRotation(), 0);
        Map<String, String> disabled = new HashMap<String, String>();
        // The mode locks picture size with a null forced value and flash with "off".
        disabled.put("pref_camera_picturesize_key", null);
        disabled.put("pref_camera_flashmode_key", "off");
        assertEquals(disabled, host.disabledOptions);
        // Reads one pixel of the shutter image that the mode sets before snapping.
        mode.onBeforeSnapping();
        assertEquals(0xFFD32F2F, ((BitmapDrawable) host.shutterImage).getBitmap().getPixel(10, 48));
    }

    @Test
    public void previewWaitsForTheConfigsPictureSize() {
        host = GifCaptureExample.newHost("other", 90, folder.getRoot(), folder.getRoot());
        mode = new GifCapMode(host.activity, host, host);
        mode.onInitCameraMode();
        // onBeforePreview alone, without start's later steps, already yields 480x360.
        mode.onBeforePreview();
        assertEquals("480x360", mode.getPictureSize());
    }

    @Test
    public void previewSetsUpEachPlatformAndResetsTheBar() {
        start("mtk");
        // On mtk the mode puts continuous shot with a burst of 100 on the camera, which is what
        // makes the host keep shooting, and leaves the burst flag off.
        Camera.Parameters parameters = host.camera.getParameters();
        assertEquals("continuousshot", parameters.get("capture-mode"));
        assertEquals(100, parameters.getInt("burst-num"));
        assertFalse(host.burstCapture);

        start("qcom");
        assertTrue(host.burstCapture);
        assertEquals("off", host.camera.getParameters().getFlashMode());
        GifRotateView bar = bar(host);
        // Dirties the bar, so that the preview below must clear its progress to 0 lit steps and
        // must keep it hidden while the mode menu is up.
        bar.setProgress(4);
        bar.hideView();
        host.modeMenuUp = true;
        mode.onBeforePreview();
        idle(200);
        assertEquals(0, litSteps(bar));
        assertEquals(View.INVISIBLE, bar.getVisibility());
        host.modeMenuUp = false;
        mode.onBeforePreview();
        idle(200);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void orientationTurnsTheBar() {
        start("qcom");
        // The bar's rotation is the negated degrees.
        mode.setOrientation(180);
        assertEquals(-180f, bar(host).getRotation(), 0);
    }

    @Test
    public void flashStaysOffAndTheModeMenuHidesTheBar() {
        start("qcom");
        assertFalse(mode.getMenuOptionEnable("pref_camera_flashmode_key"));
        assertTrue(mode.getMenuOptionEnable("pref_camera_picturesize_key"));
        assertEquals("off", mode.getFlashMode());
        // A pop-up for a key other than the mode menu leaves the bar visible.
        mode.onShowPopUpWindowBegin("pref_camera_flashmode_key");
        assertEquals(View.VISIBLE, bar(host).getVisibility());
        mode.onShowPopUpWindowBegin("pref_camera_mode_key");
        assertEquals(View.INVISIBLE, bar(host).getVisibility());
        mode.onHidePopUpWindowEnd("pref_camera_mode_key");
        assertEquals(View.VISIBLE, bar(host).getVisibility());
    }

    @Test
    public void recordingHidesTheBarAndTurnsBurstOff() {
        start("qcom");
        mode.onBeforeRecording();
        idle(300);
        assertFalse(host.burstCapture);
        assertEquals(View.INVISIBLE, bar(host).getVisibility());
        // An orientation changed while recording is picked up on return, so the bar is shown again
        // turned to -180.
        host.orientation = 180;
        mode.onAfterRecording();
        assertEquals(View.VISIBLE, bar(host).getVisibility());
        assertEquals(-180f, bar(host).getRotation(), 0);
    }
}
