package pub.soapbox.tenna;

import android.content.Intent;
import android.os.Bundle;
import com.getcapacitor.BridgeActivity;

/**
 * The launcher's window: the web front end, with every plugin of the app.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativeAppsPlugin.class);
        registerPlugin(NappPushPlugin.class);
        registerPlugin(NearbyLoginPlugin.class);
        registerPlugin(NsiteShortcutsPlugin.class);
        registerPlugin(NsiteWebViewPlugin.class);
        registerPlugin(TennaSignerPlugin.class);
        registerPlugin(SignerAppsPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        NsiteShortcutsPlugin.deliver(getBridge(), intent);
    }
}
