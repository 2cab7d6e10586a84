package pub.soapbox.tenna.stubs;

import androidx.webkit.WebViewFeature;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Part of the WebView-provider stand-in ({@link WebViewHost}): the features it answers. */
@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {

    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return WebViewHost.features.contains(feature);
    }
}
