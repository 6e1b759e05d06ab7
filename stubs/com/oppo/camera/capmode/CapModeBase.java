// Stand-in for the camera app's base of capture modes: the fields, constructor and hooks that GifCapMode uses.
package com.oppo.camera.capmode;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.oppo.camera.CameraHost;
import com.oppo.camera.ui.CameraUIInterface;

public abstract class CapModeBase {
    protected Activity mActivity;
    protected CameraInterface mCameraInterface;
    protected CameraUIInterface mCameraUIInterface;
    protected Context mPackageContext;
    protected ViewGroup mCameraRootView;
    protected CameraHost mParameterManager;
    protected boolean mPaused = false;
    protected boolean mIsInCapturIng = false;

    public CapModeBase(String modeName, Activity activity, CameraInterface cameraInterface,
            CameraUIInterface cameraUIInterface) {
        mActivity = activity;
        mCameraInterface = cameraInterface;
        mCameraUIInterface = cameraUIInterface;
        mCameraRootView = activity.findViewById(android.R.id.content);
        mParameterManager = (CameraHost) cameraInterface;
    }

    public void setOrientation(int orientation) {
    }

    public boolean getMenuOptionEnable(String key) {
        return true;
    }

    protected abstract boolean onNeedCaptureAnimation();

    protected abstract void onHidePopUpWindowEnd(String keyStr);

    protected abstract void onShowPopUpWindowBegin(String keyStr);

    protected abstract boolean onStartRotateCamera();
}
