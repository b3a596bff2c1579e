// Stand-in for the device's WebView service worker controller, which Robolectric lacks: Capacitor's
// Bridge sets a client on it at start; this controller has no service workers and ignores it.
package com.bridara.learning;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
