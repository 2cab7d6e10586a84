package pub.soapbox.tenna.stubs;

import androidx.webkit.internal.ApiFeature;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Part of the WebView-provider stand-in ({@link WebViewHost}): what the provider reports it
 * supports when androidx.webkit asks inside its own calls (ProfileStore.getInstance, say).
 */
@Implements(ApiFeature.class)
public class ShadowApiFeature {

    @RealObject private ApiFeature feature;

    @Implementation
    protected boolean isSupportedByWebView() {
        return WebViewHost.features.contains(feature.getPublicFeatureName());
    }
}
