package pub.soapbox.tenna.stubs;

import android.net.Uri;
import android.webkit.WebView;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebMessagePortCompat;
import androidx.webkit.WebViewCompat;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Part of the WebView-provider stand-in ({@link WebViewHost}): androidx.webkit's calls into it. */
@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {

    @Implementation
    protected static void addWebMessageListener(WebView view, String name, Set<String> rules,
            WebViewCompat.WebMessageListener listener) {
        WebViewHost.addListener(view, name, rules, listener);
    }

    @Implementation
    protected static void removeWebMessageListener(WebView view, String name) {
        WebViewHost.removeListener(view, name);
    }

    @Implementation
    protected static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> rules) {
        // The rules argument is ignored, so the script is not limited to matching origins as
        // androidx limits it.
        Runnable remove = WebViewHost.addScript(view, script);
        return remove::run;
    }

    @Implementation
    protected static WebMessagePortCompat[] createWebMessageChannel(WebView view) {
        return WebViewHost.channel(view);
    }

    @Implementation
    protected static void postWebMessage(WebView view, WebMessageCompat message, Uri targetOrigin) {
        WebViewHost.postToPage(view, message, targetOrigin);
    }

    /** The renderer runs in a process of its own, as on a current device (profiles need it). */
    @Implementation
    protected static boolean isMultiProcessEnabled() {
        return true;
    }

    @Implementation
    protected static void setProfile(WebView view, String profileName) {
        ShadowProfileStoreImpl.setProfile(view, profileName);
    }
}
