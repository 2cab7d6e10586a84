package pub.soapbox.tenna;

import android.content.Context;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewFeature;

/**
 * Routes the service worker requests of the default WebView profile through
 * {@link NsiteRequests#serve}, as {@link NsiteProfiles} does for each site's own profile.
 */
final class NsiteServiceWorkers {

  private NsiteServiceWorkers() {}

  /** Whether this WebView lets service worker requests be intercepted. */
  static boolean isSupported() {
    return WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)
        && WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST);
  }

  /** Installs the interceptor; called once at process start. */
  static void install(Context context) {
    if (!isSupported()) return;
    Context app = context.getApplicationContext();
    ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        // The application context, so this process-long client holds no Activity.
        return NsiteRequests.serve(app, request);
      }
    });
  }
}
