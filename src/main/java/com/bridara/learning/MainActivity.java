package com.bridara.learning;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start: Capacitor's WebView with the ImedDownloads plugin. Phones stay in portrait and
 * larger screens follow the sensor, unless the web layer has locked an orientation.
 */
public class MainActivity extends BridgeActivity {
    private static boolean orientationLocked;

    static void setOrientationLocked(boolean locked) {
        orientationLocked = locked;
    }

    @Override public void onCreate(Bundle state) {
        // A local plugin is found only when registered before the bridge is created.
        registerPlugin(ImedDownloadsPlugin.class);
        super.onCreate(state);
        if (!orientationLocked) applyDefaultOrientationPolicy();
    }

    void applyDefaultOrientationPolicy() {
        boolean phone = getResources().getConfiguration().smallestScreenWidthDp < 600;
        setRequestedOrientation(phone
            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
