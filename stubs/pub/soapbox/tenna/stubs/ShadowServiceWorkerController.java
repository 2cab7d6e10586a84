package pub.soapbox.tenna.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's service-worker controller, which Robolectric lacks: it keeps
 * the client that was set, so a run can hand it a service worker's request.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    /** The client last set on the default profile's controller. */
    public static ServiceWorkerClient client;

    private static final ServiceWorkerController CONTROLLER = new Controller() {
        @Override public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
            super.setServiceWorkerClient(serviceWorkerClient);
            ShadowServiceWorkerController.client = serviceWorkerClient;
        }
    };

    /** A profile's service-worker controller: it keeps the client that was set, in {@link #client}. */
    public static class Controller extends ServiceWorkerController {
        public volatile ServiceWorkerClient client;
        private final ServiceWorkerWebSettings settings = new ServiceWorkerWebSettings() {
            private int cacheMode;
            private boolean contentAccess = true, fileAccess = true, blockNetwork;
            @Override public void setCacheMode(int mode) { cacheMode = mode; }
            @Override public int getCacheMode() { return cacheMode; }
            @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
            @Override public boolean getAllowContentAccess() { return contentAccess; }
            @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
            @Override public boolean getAllowFileAccess() { return fileAccess; }
            @Override public void setBlockNetworkLoads(boolean block) { blockNetwork = block; }
            @Override public boolean getBlockNetworkLoads() { return blockNetwork; }
        };

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }

        @Override public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
            client = serviceWorkerClient;
        }
    }

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
