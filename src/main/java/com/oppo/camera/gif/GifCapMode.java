/*
 * Implements a GIF capture mode: it reads settings from an XML resource of the gif package, grabs
 * up to ten JPEG frames while the shutter is held, and turns them into one GIF file. The
 * constructor starts an AsyncTask that fills mConfigs, and onBeforePreview blocks until that work
 * is done so getPictureSize sees the result. Each JPEG from the camera replaces mJpegDataCache,
 * and a 200 ms MSG_GIF_ADD loop on mMyHandler hands the latest cached frame to a GifEncodeThread.
 * That thread decodes and encodes queued frames and closes the encoder once a stop is requested.
 * It then posts MSG_GIF_FINISH back to the handler, which adds the file to the media store and
 * restarts preview. The flags mbStopTakeGif, mbGifEncoderEnd and mbGifThreadFinished and the
 * counter mCurrentNum are shared between the handler, the camera callbacks and the encoder thread.
 */
package com.oppo.camera.gif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InflateException;

import com.oppo.camera.capmode.CameraInterface;
import com.oppo.camera.capmode.CapModeBase;
import com.oppo.camera.ui.CameraUIInterface;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GifCapMode extends CapModeBase {
    private static final String TAG = "GifCapMode";
    /**
     * Static, so every instance shares it; each constructor overwrites it with the project name,
     * which selects the config XML resource.
     */
    private static String mPrjVersion = null;
    private static final String PACKAGE_NAME = "com.oppo.camera.gif";

    private static final String PICTURE_SIZE = "picturesize";
    private static final String DEFAULT_PICTURE_SIZE = "320x240";
    private static final String CAPTURE_MODE_CONTINUOUS = "continuousshot";
    private static final String CAPTURE_MODE_GIF = "gif";
    private static final String FLASH_MODE_OFF = "off";

    /**
     * Background config load; waitParseXmlTask and onDestory clear it once it is consumed or
     * cancelled.
     */
    private AsyncTask mParseXmlTask = null;

    private String mGifImageName = null;
    /**
     * Expected frame size, taken from the camera's picture size on the first frame and swapped for
     * 0/180 orientations; later frames of another size are dropped by encode.
     */
    private Camera.Size mGifSize = null;

    private static final int MSG_RESET_PROGRESS_CONTROLBAR = 0x1;
    private static final int MSG_GIF_FINISH = 0x2;
    private static final int MSG_GIF_ADD = 0x3;
    /**
     * Frame count at which addGifJpgData stops the capture by itself.
     */
    private static final int MAX_SHOT_NUM = 10;
    private GifRotateView mGifProgressControlbar = null;

    /**
     * Set when capture must stop (user stop, frame limit or pause); the encoder thread closes the
     * GIF only once this is true and its queue is empty.
     */
    private boolean mbStopTakeGif = false;
    /**
     * Makes sure the encoder is closed once per GIF, and keeps a late JPEG from starting a new GIF
     * before the counters are reset.
     */
    private boolean mbGifEncoderEnd = false;
    /**
     * Tells the encoder thread's run loop to exit after its queue drains.
     */
    private boolean mbGifThreadFinished = false;
    private int mCurrentNum = 0;
    private int mEncodeNum = 0;
    /**
     * Most recent JPEG from the camera; the MSG_GIF_ADD loop samples it, so the same bytes can be
     * queued twice if no newer picture has arrived.
     */
    private byte[] mJpegDataCache;

    /**
     * Device orientation captured in onBeforeSnapping, used to decide whether the picture size is
     * swapped.
     */
    private int mJpegRotation = 0;

    private Drawable mGifStopDrawable = null;
    private GifEncoder mGifEncoder = null;
    private GifEncodeThread mGifEncodeThread = null;
    /**
     * Key/value pairs from the config XML; set to null in onDestory, after which getPictureSize
     * falls back to the default.
     */
    private HashMap<String, String> mConfigs = new HashMap<String, String>();

    /**
     * Created lazily in onInitCameraMode on the calling thread's looper; the encoder thread posts
     * finish and reset messages here so the UI and preview work runs on that thread.
     */
    private Handler mMyHandler = null;

    /**
     * Starts loading the config asynchronously; if the gif package context cannot be created,
     * mPackageContext stays unset and loadConfigXML skips parsing, so the default picture size is
     * used.
     */
    public GifCapMode(Activity activity, CameraInterface cameraInterface, CameraUIInterface cameraUIInterface) {
        super(CAPTURE_MODE_GIF, activity, cameraInterface, cameraUIInterface);

        mPrjVersion = mCameraInterface.getProjectName();

        try {
            mPackageContext = mActivity.createPackageContext(PACKAGE_NAME, Context.CONTEXT_IGNORE_SECURITY);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mParseXmlTask = new inflateConfigTask().execute();
    }

    protected void onInitCameraMode() {
        Log.v(TAG, "onInitCameraMode()");
        try {
            // The package context is recreated on every init so resources and broadcasts go
            // through the gif package.
            mPackageContext = mActivity.createPackageContext(PACKAGE_NAME, Context.CONTEXT_IGNORE_SECURITY);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The handler is built only once and kept across re-inits; onDeInitCameraMode only removes
        // its pending messages.
        if (null == mMyHandler) {
            mMyHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_RESET_PROGRESS_CONTROLBAR:
                            Log.v(TAG, "handleMessage(), MSG_RESET_PROGRESS_CONTROLBAR");
                            mGifProgressControlbar.setProgress(0);
                            if (!mCameraUIInterface.isModeMenuPopUp()) {
                                mGifProgressControlbar.showView();
                            }
                            break;
                        // Posted by the encoder thread after close; registers the finished file,
                        // tells listeners about it through two NEW_PICTURE broadcasts, and then
                        // restarts preview.
                        case MSG_GIF_FINISH:
                            Log.v(TAG, "handleMessage(), MSG_GIF_FINISH");
                            Uri uri = mCameraInterface.addExistImageToMediaStore(mGifImageName,
                                    System.currentTimeMillis(), mGifSize.width, mGifSize.height);
                            if (null != uri) {
                                mPackageContext.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", uri));
                                mPackageContext.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
                            }
                            afterStoreGifImage();
                            break;
                        // One tick of the frame-sampling loop; addGifJpgData posts the next tick
                        // 200 ms later, so ten frames span roughly two seconds.
                        case MSG_GIF_ADD:
                            addGifJpgData();
                            break;
                        default:
                            break;
                    }
                }
            };
        }

        // A fresh encoder per init; the encoder thread calls init and close on this instance.
        mGifEncoder = new GifEncoder();

        mGifProgressControlbar = new GifRotateView(mPackageContext);
        mGifProgressControlbar.addToRootView(mCameraRootView);
        mGifProgressControlbar.showView();
        mGifStopDrawable = mPackageContext.getResources().getDrawable(
                mPackageContext.getResources().getIdentifier("oppo_btn_camera_shutter_stopgif", "drawable",
                        PACKAGE_NAME));
        // Picture size and flash are locked while in this mode; flash is pinned to off, matching
        // getFlashMode.
        mCameraUIInterface.disableCameraSettingMenuOption("pref_camera_picturesize_key", null);
        mCameraUIInterface.disableCameraSettingMenuOption("pref_camera_flashmode_key", FLASH_MODE_OFF);
        setOrientation(mCameraInterface.getCurrentOrientation());

        mCurrentNum = 0;
        mEncodeNum = 0;
    }

    protected void onDeInitCameraMode() {
        Log.v(TAG, "onDeInitCameraMode()");
        mbStopTakeGif = false;

        // Pending ticks are removed first so no frame is queued while the encoder thread is being
        // shut down.
        mMyHandler.removeMessages(MSG_GIF_ADD);
        mCameraUIInterface.resetShutterButton();
        mMyHandler.removeMessages(MSG_RESET_PROGRESS_CONTROLBAR);
        removeGifView();
        // finish() blocks until the thread has drained its queue and exited.
        if (null != mGifEncodeThread) {
            if (mGifEncodeThread.isAlive()) {
                mGifEncodeThread.finish();
            }
            mGifEncodeThread = null;
        }
        mGifEncoder = null;
        mCameraUIInterface.enableCameraSettingMenuOption("pref_camera_picturesize_key", null);
        mCameraUIInterface.enableCameraSettingMenuOption("pref_camera_flashmode_key", null);

        if (mCameraInterface.isQualPlatform()) {
            mCameraInterface.setBurstCaptureEnable(false);
        }
    }

    /**
     * Resolves the XML id from the project name and parses it into mConfigs; it always returns
     * true, and it runs on the AsyncTask thread or synchronously from waitParseXmlTask.
     */
    private boolean loadConfigXML() {
        Log.v(TAG, "loadConfigXML()");
        if (null != mPackageContext) {
            int resID = getConfigXmlId(mPrjVersion, mPackageContext);
            inflate(resID);
        }
        return true;
    }

    private void inflate(int resId) {
        Log.v(TAG, "inflate(), resId: " + resId);
        if (mPackageContext != null) {
            Resources res = mPackageContext.getResources();
            XmlResourceParser parser = res.getXml(resId);
            inflate(parser);
            parser.close();
        }
    }

    /**
     * Walks the pull parser to END_DOCUMENT and stores each <string> element as
     * first-attribute-value to text; a repeated name keeps the last value. For example <string
     * name="picturesize">640x480</string> maps "picturesize" to "640x480". Parser errors are
     * rethrown as InflateException.
     */
    private void inflate(final XmlPullParser parser) {
        Log.v(TAG, "inflate() parser: " + parser);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        Log.v(TAG, "inflate START_DOCUMENT");
                        break;

                    case XmlPullParser.START_TAG:
                        Log.v(TAG, "inflate START_TAG name:" + parser.getName());
                        if ("string".equals(parser.getName())) {
                            // Takes the first attribute by index, whatever its name.
                            String name = parser.getAttributeValue(0);
                            String value = parser.nextText();
                            mConfigs.put(name, value);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        Log.v(TAG, "inflate END_TAG");
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            throw new InflateException(e);
        } catch (IOException e) {
            throw new InflateException(parser.getPositionDescription(), e);
        }
    }

    /**
     * If a finish message was still pending from before the pause, the GIF is registered here
     * directly and the message is dropped, so afterStoreGifImage does not run for it.
     */
    protected void onResume() {
        Log.v(TAG, "onResume()");
        mCurrentNum = 0;
        mEncodeNum = 0;
        mbStopTakeGif = false;
        mbGifThreadFinished = false;
        mbGifEncoderEnd = false;
        if (mMyHandler.hasMessages(MSG_GIF_FINISH)) {
            mMyHandler.removeMessages(MSG_GIF_FINISH);
            Uri uri = mCameraInterface.addExistImageToMediaStore(mGifImageName, System.currentTimeMillis(),
                    mGifSize.width, mGifSize.height);
            if (null != uri) {
                mPackageContext.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", uri));
                mPackageContext.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
            }
        }
        mMyHandler.removeMessages(MSG_RESET_PROGRESS_CONTROLBAR);
        // The progress bar reset is delayed 200 ms; any earlier pending reset is removed so only
        // one fires.
        mMyHandler.sendEmptyMessageDelayed(MSG_RESET_PROGRESS_CONTROLBAR, 200);
        mCameraUIInterface.disableCameraSettingMenuOption("pref_camera_picturesize_key", null);
        if (null != mGifProgressControlbar) {
            mGifProgressControlbar.showView();
        }
        if (null != mGifProgressControlbar) {
            mGifProgressControlbar.setOrientation(mCameraInterface.getCurrentOrientation());
        }
    }

    protected void onStop() {
    }

    /**
     * With frames already captured, the stop flag lets the encoder thread close the partial GIF
     * before finish() joins it; with none, there is nothing to close.
     */
    protected void onPause() {
        Log.v(TAG, "onPause()");
        if (mCurrentNum == 0) {
            mbStopTakeGif = false;
        } else {
            mbStopTakeGif = true;
        }

        if (mCameraInterface.isQualPlatform()) {
            mCameraInterface.setBurstCaptureEnable(false);
        }

        mMyHandler.removeMessages(MSG_GIF_ADD);
        mMyHandler.removeMessages(MSG_RESET_PROGRESS_CONTROLBAR);
        mGifProgressControlbar.hideView();
        mCameraUIInterface.resetShutterButton();
        if (null != mGifEncodeThread) {
            if (mGifEncodeThread.isAlive()) {
                mGifEncodeThread.finish();
            }
            mGifEncodeThread = null;
        }
    }

    /**
     * Cancels the config task only if it is still pending or running, then drops the config map
     * and views.
     */
    protected void onDestory() {
        Log.v(TAG, "onDestory()");
        if ((null != mParseXmlTask) && (mParseXmlTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mParseXmlTask.cancel(true);
        }
        mParseXmlTask = null;
        removeGifView();
        if (null != mConfigs) {
            mConfigs.clear();
            mConfigs = null;
        }

        mGifSize = null;
        mGifEncoder = null;
    }

    protected boolean onNeedReStartPreview() {
        return true;
    }

    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        if (null != mGifProgressControlbar) {
            mGifProgressControlbar.setOrientation(orientation);
        }
    }

    /**
     * Camera rotation is allowed only while no GIF frames are being captured.
     */
    protected boolean onNeedChangeRotateCamera() {
        return (mCurrentNum == 0);
    }

    private void removeGifView() {
        Log.v(TAG, "removeGifView()");
        if (null != mGifProgressControlbar) {
            mGifProgressControlbar.removeGifView();
            mCameraRootView.removeView(mGifProgressControlbar);
            mGifProgressControlbar = null;
        }
        mGifStopDrawable = null;
    }

    public boolean getMenuOptionEnable(String key) {
        if ("pref_camera_flashmode_key".equals(key)) {
            return false;
        }
        return super.getMenuOptionEnable(key);
    }

    public String getFlashMode() {
        return FLASH_MODE_OFF;
    }

    /**
     * Returns the configured "picturesize" value, or "320x240" if the key is absent or the configs
     * were already released.
     */
    public String getPictureSize() {
        if (null != mConfigs) {
            String size = mConfigs.get(PICTURE_SIZE);
            size = (null == size) ? DEFAULT_PICTURE_SIZE : size;
            return size;
        } else {
            return DEFAULT_PICTURE_SIZE;
        }
    }

    /**
     * Makes sure mConfigs is filled before preview parameters are set. When the task is already
     * FINISHED nothing happens and the reference is left in place; an exception from get() is only
     * printed.
     */
    private void waitParseXmlTask() {
        AsyncTask.Status status = null;
        if (null != mParseXmlTask) {
            status = mParseXmlTask.getStatus();
            Log.v(TAG, "waitParseXmlTaskFinish(), status: " + status);
            if (status == AsyncTask.Status.PENDING) {
                // task not started yet, cancel it
                mParseXmlTask.cancel(true);
                mParseXmlTask = null;
                // load the config synchronously instead
                loadConfigXML();
            } else if (status == AsyncTask.Status.RUNNING) {
                // wait task finish
                try {
                    mParseXmlTask.get();
                    mParseXmlTask = null;
                    Log.v(TAG, "waitParseXmlTaskFinish(), wait mParseXmlTask finish.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Waits for the config first. A platform where isMtkPlatform is true gets continuous capture
     * mode with a burst number of 100; one where isQualPlatform is true instead gets burst capture
     * enabled and flash forced off.
     */
    protected void onBeforePreview() {
        Log.v(TAG, "onBeforePreview()");
        waitParseXmlTask();
        if (mCameraInterface.isMtkPlatform()) {
            mParameterManager.setCaptureMode(CAPTURE_MODE_CONTINUOUS);
            mParameterManager.set("burst-num", 100);
        } else if (mCameraInterface.isQualPlatform()) {
            mCameraInterface.setBurstCaptureEnable(true);
            mParameterManager.setFlashMode(FLASH_MODE_OFF);
        }
        mMyHandler.removeMessages(MSG_RESET_PROGRESS_CONTROLBAR);
        mMyHandler.sendEmptyMessageDelayed(MSG_RESET_PROGRESS_CONTROLBAR, 200);
    }

    protected void onAfterStartPreview() {
    }

    /**
     * Resets counters and flags for a new GIF and swaps the shutter image for the stop drawable;
     * the listener passed is null.
     */
    protected boolean onBeforeSnapping() {
        Log.v(TAG, "onBeforeSnapping()");

        mCurrentNum = 0;
        mEncodeNum = 0;
        mbStopTakeGif = false;
        mbGifEncoderEnd = false;

        mJpegRotation = mCameraInterface.getCurrentOrientation();
        mCameraUIInterface.enableAllCameraView(false, true);
        mCameraUIInterface.setShutterButtonImageAndListener(mGifStopDrawable, null);

        mCameraUIInterface.enableCameraShutterButton(true, false);
        return true;
    }

    protected boolean onAfterSnapping() {
        return false;
    }

    /**
     * Acts only when at least one frame was queued and no stop is pending, and then returns true.
     * It blocks further ticks and wakes the encoder thread so it can close the file once the queue
     * is empty. Otherwise it returns false.
     */
    protected boolean onStopTakePicture() {
        Log.v(TAG, "onStopTakePicture(), mbStopTakeGif: " + mbStopTakeGif + " mCurrentNum:" + mCurrentNum);
        if ((mCurrentNum != 0) && (mbStopTakeGif == false)) {
            mbStopTakeGif = true;
            mIsInCapturIng = false;
            mMyHandler.removeMessages(MSG_GIF_ADD);

            mCameraUIInterface.resetShutterButton();
            synchronized (mGifEncodeThread) {
                mGifEncodeThread.notifyAll();
            }

            return true;
        }
        return false;

    }

    /**
     * Worker that owns the JPEG queue; its monitor guards the queue and is also used by other code
     * to wake it with notifyAll.
     */
    private class GifEncodeThread extends Thread {
        private ArrayList<byte[]> mJpegDataList = new ArrayList<byte[]>();
        /**
         * Decodes to full ARGB_8888 so getPixels yields 32-bit colours for the encoder.
         */
        private BitmapFactory.Options options = new BitmapFactory.Options();

        public GifEncodeThread() {
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }

        /**
         * Decodes the first JPEG only to learn its real dimensions, creates the output file name
         * and opens the encoder with them; a non-zero result is only logged and capture carries
         * on.
         */
        public void initGifEncoder(byte[] jpegdata) {
            Log.e(TAG, "initGifEncoder()");

            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegdata, 0, jpegdata.length, options);
            mGifImageName = mCameraInterface.generateImageName(System.currentTimeMillis(), "gif");

            Log.i(TAG, "initGifEncoder: width:" + bitmap.getWidth() + ",height:" + bitmap.getHeight());
            int ret = mGifEncoder.init(mGifImageName, bitmap.getWidth(), bitmap.getHeight(), 256, 60, 15);

            if (ret != 0) { // if failed, only log it
                Log.e(TAG, "GifEncoder init failed " + ret);
            }
        }

        /**
         * Producer side: appends under the thread's lock and wakes the run loop if it is waiting.
         */
        public void addJpegData(byte[] data) {
            Log.v(TAG, "addJpegData()");
            synchronized (this) {
                mJpegDataList.add(data);
                this.notifyAll();
            }
        }

        /**
         * Decoding and pixel copying happen here outside the lock, so producers are not blocked.
         * For a 240x320 frame, 76800 ints are copied and passed to addFrame, and mEncodeNum is
         * incremented.
         */
        public void encode(final byte[] jpegdata) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegdata, 0, jpegdata.length, options);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            Log.v(TAG, "encode(), encodeNum: " + mEncodeNum + ", size(" + width + "x" + height + ")");

            if (mGifSize.width == width && mGifSize.height == height) {// size not change
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                mGifEncoder.addFrame(pixels);
                mEncodeNum++;
            } else {
                Log.e(TAG, "This jpeg's size doesn't match the origin size(" + mGifSize.width + "x" + mGifSize.height
                        + "), ignore it");
            }
        }

        /**
         * Sets the exit flag and blocks the caller in join until run returns; run exits only when
         * its queue is empty, so any queued frames are encoded first.
         */
        public void finish() {
            Log.v(TAG, "GifEncodeThread: finish");
            synchronized (this) {
                mbGifThreadFinished = true;
                this.notifyAll();
            }

            try {
                join();
            } catch (InterruptedException e) {
                // ignored
            }
        }

        /**
         * The loop encodes queued frames one at a time. When the queue is empty and a stop was
         * requested, it closes the encoder once, resets the counters and posts finish and reset
         * messages. It then exits if finish() was called, or waits for more data or a wake-up.
         */
        public void run() {
            while (true) {
                byte[] data;
                synchronized (this) {
                    if (mJpegDataList.isEmpty()) {
                        Log.v(TAG, "mbStopTakeGif: " + mbStopTakeGif + ", mbGifEncoderEnd: " + mbGifEncoderEnd);
                        if ((mbStopTakeGif) && (!mbGifEncoderEnd)) {
                            Log.v(TAG, "Gif encoder close start!");
                            mGifEncoder.close();
                            mbGifEncoderEnd = true;
                            Log.v(TAG, "Gif encoder close end!");

                            mCurrentNum = 0;
                            mEncodeNum = 0;
                            mMyHandler.removeMessages(MSG_GIF_FINISH);
                            mMyHandler.sendEmptyMessage(MSG_GIF_FINISH);
                            mMyHandler.removeMessages(MSG_RESET_PROGRESS_CONTROLBAR);
                            mMyHandler.sendEmptyMessage(MSG_RESET_PROGRESS_CONTROLBAR);
                        }

                        this.notifyAll();
                        Log.v(TAG, "mbGifThreadFinished: " + mbGifThreadFinished);
                        if (mbGifThreadFinished) {
                            break;
                        }

                        try {
                            this.wait();
                        } catch (InterruptedException ex) {
                            // ignore
                        }
                        // Re-checks the queue after waking, since wake-ups come from addJpegData,
                        // finish and the stop paths.
                        continue;
                    }

                    this.notifyAll();
                    // Frames are taken in FIFO order, so the GIF keeps capture order.
                    data = mJpegDataList.remove(0);
                }

                encode(data);
            }

        }
    }

    /**
     * Chains captures when isQualPlatform is true: each shutter event triggers the next capture
     * unless a stop has been requested, checked under the camera interface's lock.
     */
    private final class GifShutterCallback implements Camera.ShutterCallback {
        public void onShutter() {
            Log.v(TAG, "GifShutterCallback()");
            if (mCameraInterface.isQualPlatform()) {

                synchronized (mCameraInterface) {
                    if (mbStopTakeGif) {
                        return;
                    }
                    mCameraInterface.captureProcess(getShutterCallback(), null, null, getJpegCallback());
                }

            }
        }
    }

    /**
     * Only the first JPEG of a GIF (count zero and encoder not yet closed) sets the size, starts
     * the encoder thread and opens the encoder; later JPEGs just refresh mJpegDataCache for the
     * sampling loop.
     */
    private final class GifJpegCallback implements Camera.PictureCallback {
        public void onPictureTaken(byte[] jpegdata, Camera camera) {
            if (jpegdata == null) { // if failed, don't store result
                Log.v(TAG, "onPictureTaken(), jpeg data is null, return, take next picture....");
                return;
            }

            mJpegDataCache = jpegdata;
            Log.v(TAG, "onPictureTaken mCurrentNum:" + mCurrentNum + " mbGifEncoderEnd: " + mbGifEncoderEnd);
            if ((mCurrentNum == 0) && (mbGifEncoderEnd == false)) {
                Camera.Parameters params = camera.getParameters();
                mGifSize = params.getPictureSize();
                Log.v(TAG, "onPictureTaken rotation:" + mJpegRotation);
                // Swaps for 0 and 180: 0/90%2 and 180/90%2 are 0, so a 320x240 picture size
                // becomes 240x320, while 90 or 270 keep 320x240.
                if (((mJpegRotation / 90) % 2) == 0) {
                    int temp = mGifSize.width;
                    mGifSize.width = mGifSize.height;
                    mGifSize.height = temp;
                }

                if (null == mGifEncodeThread) {
                    mbGifThreadFinished = false;
                    mGifEncodeThread = new GifEncodeThread();
                    mGifEncodeThread.start();
                } else {
                    Log.v(TAG, "onPictureTaken mGifEncodeThread != null");
                }
                mGifEncodeThread.initGifEncoder(jpegdata);
                // Queues the first frame immediately and starts the 200 ms MSG_GIF_ADD cycle.
                addGifJpgData();
            }

        }

    }

    /**
     * Queues the cached frame, updates the progress bar and plays the shutter sound, then
     * schedules the next tick. On the tenth frame it stops like onStopTakePicture, cancelling the
     * tick it just posted.
     */
    private void addGifJpgData() {
        Log.v(TAG, "addGifJpgData(), mCurrentNum: " + mCurrentNum + " mbStopTakeGif:" + mbStopTakeGif);
        if ((null != mJpegDataCache) && (mbStopTakeGif == false)) {
            mGifEncodeThread.addJpegData(mJpegDataCache);
            mCurrentNum++;
            mGifProgressControlbar.setProgress(mCurrentNum);
            mCameraInterface.playShutterSound();
            mMyHandler.sendEmptyMessageDelayed(MSG_GIF_ADD, 200);

            if (mCurrentNum == MAX_SHOT_NUM) {
                mbStopTakeGif = true;
                mIsInCapturIng = false;
                mMyHandler.removeMessages(MSG_GIF_ADD);
                mCameraUIInterface.resetShutterButton();
                synchronized (mGifEncodeThread) {
                    mGifEncodeThread.notifyAll();
                }
            }
        }
    }

    /**
     * Recording pauses the GIF flow: burst is disabled, sampling and reset messages are cancelled
     * and the progress bar is hidden.
     */
    protected void onBeforeRecording() {
        mCameraInterface.setBurstCaptureEnable(false);
        mMyHandler.removeMessages(MSG_GIF_ADD);
        mMyHandler.removeMessages(MSG_RESET_PROGRESS_CONTROLBAR);
        mGifProgressControlbar.hideView();
    }

    protected void onAfterRecording() {
        Log.v(TAG, "onAfterRecording()");
        mGifProgressControlbar.showView();
        setOrientation(mCameraInterface.getCurrentOrientation());
    }

    protected boolean onBackPressed() {
        return false;
    }

    @Override
    protected boolean onNeedCaptureAnimation() {
        return false;
    }

    public void onOpenAnimationEnd() {
    }

    public void moveToGallery() {
    }

    public void moveToCamera() {
    }

    /**
     * The progress bar is hidden while the mode popup is shown and restored when it closes.
     */
    @Override
    protected void onHidePopUpWindowEnd(String keyStr) {
        if ("pref_camera_mode_key".equals(keyStr) && (mGifProgressControlbar != null)) {
            mGifProgressControlbar.showView();
        }
    }

    @Override
    protected void onShowPopUpWindowBegin(String keyStr) {
        if ("pref_camera_mode_key".equals(keyStr) && (mGifProgressControlbar != null)) {
            mGifProgressControlbar.hideView();
        }
    }

    protected void onAfterPictureCallbackProcess(final byte[] data, final Camera camera) {
    }

    @Override
    protected boolean onStartRotateCamera() {
        return false;
    }

    public Camera.ShutterCallback getShutterCallback() {
        return new GifShutterCallback();
    }

    public Camera.PictureCallback getJpegCallback() {
        return new GifJpegCallback();
    }

    /**
     * Runs after the GIF is stored; preview, face detection, rotation and controls are restored
     * only when the activity is not paused.
     */
    private void afterStoreGifImage() {
        Log.v(TAG, "afterStoreGifImage(), mPaused: " + mPaused);
        if (!mPaused) {
            mCameraInterface.startPreview();
            mCameraInterface.startFaceDetection();
            mCameraInterface.startRotateCamera();
            mCameraUIInterface.enableAllCameraView(true, false);
        }

    }

    protected Camera.PictureCallback getPostViewCallback() {
        return null;
    }

    protected Camera.PictureCallback getRawCallback() {
        return null;
    }

    /**
     * Prefers a field named "oppo_camera_config_" plus the project name in R.xml, found by
     * reflection, and reads it as a static int. A blank version or any lookup failure falls back
     * to resolving "oppo_camera_config" in the gif package.
     */
    private int getConfigXmlId(String version, Context context) {
        // looks up oppo_camera_config_<version>, falls back to oppo_camera_config
        int id = -1;
        if ((version == null) || (version.trim().equals(""))) {
            id = context.getResources().getIdentifier("oppo_camera_config", "xml", PACKAGE_NAME);
            return id;
        } else {
            String xmlname = "oppo_camera_config_" + version;
            try {
                Field field = R.xml.class.getDeclaredField(xmlname);
                Log.v(TAG, "getXmlId field:" + field.getInt(xmlname));
                id = field.getInt(xmlname);
            } catch (SecurityException e) {
                id = context.getResources().getIdentifier("oppo_camera_config", "xml", PACKAGE_NAME);
            } catch (NoSuchFieldException fie) {
                id = context.getResources().getIdentifier("oppo_camera_config", "xml", PACKAGE_NAME);
            } catch (IllegalArgumentException iae) {
                id = context.getResources().getIdentifier("oppo_camera_config", "xml", PACKAGE_NAME);
            } catch (IllegalAccessException e) {
                id = context.getResources().getIdentifier("oppo_camera_config", "xml", PACKAGE_NAME);
            } catch (Exception e) {
                e.printStackTrace();
                id = context.getResources().getIdentifier("oppo_camera_config", "xml", PACKAGE_NAME);
            }
            return id;
        }
    }

    /**
     * Runs loadConfigXML off the UI thread; waitParseXmlTask joins or replaces it before preview
     * starts.
     */
    private class inflateConfigTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "inflateConfigTask, doInBackGround");
            loadConfigXML();
            return null;
        }
    }
}
