/*
 * Checks, through AppHost's bridge calls, that MainActivity registers ImedDownloads, applies its
 * orientation policy and opens only HTTPS links.
 */
package com.bridara.learning;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppHost host = new AppHost();

    @Before public void launch() throws Exception {
        host.launch();
    }

    @Test public void startsTheBridgeWithImedDownloads() throws Exception {
        // An unknown id gives the plugin's own "Download not found" error, which shows the plugin
        // was registered and reached.
        JSONObject answer = host.call("status", "{id:'unknown'}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("Download not found", answer.getJSONObject("error").getString("message"));
    }

    @Test public void phonesLockToLandscapeAndReturnToPortrait() throws Exception {
        // Under the default test configuration the smallest screen width is below 600 dp, so the
        // launch policy asks for portrait.
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
        assertTrue(host.call("setDeviceOrientation", "{orientation:'landscape'}").getBoolean("success"));
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.getRequestedOrientation());
        // Setting "default" restores the phone policy, so orientation returns to portrait.
        host.call("setDeviceOrientation", "{orientation:'default'}");
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
    }

    /**
     * The sw600dp qualifier makes the smallest width 600 dp, which is not below the threshold, so
     * "default" maps to UNSPECIFIED.
     */
    @Config(qualifiers = "sw600dp")
    @Test public void tabletsReturnToUnspecified() throws Exception {
        host.call("setDeviceOrientation", "{orientation:'portrait'}");
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
        host.call("setDeviceOrientation", "{orientation:'default'}");
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, host.activity.getRequestedOrientation());
    }

    @Test public void opensOnlySecureLinksInTheBrowser() throws Exception {
        JSONObject opened = host.call("openExternalUrl", "{url:'https://example.org/lecture'}");
        assertTrue(opened.getJSONObject("data").getBoolean("opened"));
        Intent browser = host.started.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/lecture", browser.getDataString());

        JSONObject refused = host.call("openExternalUrl", "{url:'http://example.org/lecture'}");
        assertEquals("Only secure HTTPS links can be opened.", refused.getJSONObject("error").getString("message"));
        // The refused HTTP link must start no activity, so only the earlier browser intent is
        // recorded.
        assertEquals(1, host.started.size());
    }
}
