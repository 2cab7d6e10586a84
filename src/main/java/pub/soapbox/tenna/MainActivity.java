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
        // A share is staged once, before the plugins can read the intent; a re-creation keeps it.
        if (savedInstanceState == null) stageShare(getIntent());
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
        // BridgeActivity's onCreate also passes the launch intent here; onCreate handles that one.
        if (intent == getIntent()) return;
        setIntent(intent);
        stageShare(intent);
        NsiteShortcutsPlugin.deliver(getBridge(), intent);
    }

    /** Stages a share the intent carries and puts its token on the intent for the plugins. */
    private void stageShare(Intent intent) {
        String token = NsiteShares.stage(this, intent);
        if (token != null) intent.putExtra(NsiteAppActivity.EXTRA_SHARE_TOKEN, token);
    }
}
