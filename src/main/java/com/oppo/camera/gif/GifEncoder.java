package com.oppo.camera.gif;

import android.util.Log;

import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes a looping animated GIF frame by frame; the encoding is Square's gifencoder, which keeps at most 256
 * colours per frame and has no quality setting of its own.
 */
public class GifEncoder {
    private static final String TAG = "GifEncoder";

    private OutputStream mOutput = null;
    private com.squareup.gifencoder.GifEncoder mEncoder = null;
    private ImageOptions mOptions = null;
    private int mWidth = 0;

    /** Opens path for a width x height GIF; frameDelay in 1/100 s. 0 when ready, -1 when the file can't be written. */
    public int init(String path, int width, int height, int numColors, int quality, int frameDelay) {
        mEncoder = null;
        try {
            mOutput = new BufferedOutputStream(new FileOutputStream(path));
            mEncoder = new com.squareup.gifencoder.GifEncoder(mOutput, width, height, 0);
        } catch (IOException e) {
            Log.e(TAG, "init(), can't write " + path, e);
            return -1;
        }
        mWidth = width;
        mOptions = new ImageOptions().setDelay(frameDelay * 10L, TimeUnit.MILLISECONDS);
        return 0;
    }

    /** Adds one width x height frame of ARGB pixels; does nothing when init failed. */
    public void addFrame(int[] argb) {
        try {
            if (null != mEncoder) {
                mEncoder.addImage(argb, mWidth, mOptions);
            }
        } catch (IOException e) {
            Log.e(TAG, "addFrame() failed", e);
        }
    }

    /** Finishes the file. */
    public void close() {
        try {
            if (null != mEncoder) {
                mEncoder.finishEncoding();
                mOutput.close();
                mEncoder = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "close() failed", e);
        }
    }
}
