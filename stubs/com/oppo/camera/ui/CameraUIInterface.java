// Stand-in for the camera app's interface to its UI: just the members that GifCapMode calls.
package com.oppo.camera.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface CameraUIInterface {
    boolean isModeMenuPopUp();

    void disableCameraSettingMenuOption(String key, String forcedValue);

    void enableCameraSettingMenuOption(String key, String value);

    void setShutterButtonImageAndListener(Drawable image, View.OnClickListener listener);

    void resetShutterButton();

    void enableCameraShutterButton(boolean enable, boolean animation);

    void enableAllCameraView(boolean enable, boolean animation);
}
