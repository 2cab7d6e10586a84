/*
 * Turns notification dismissals and action taps into events sent through NappPushService for the
 * site named in the intent. A dismissal sends one "notificationclose" event for each key returned
 * by conversationKeys, then calls forgetConversation. An action tap sends a single
 * "notificationclick" event carrying the key, the action name and any typed reply. Intents without
 * a site id, taps without a key, and other intent actions are ignored.
 */
package pub.soapbox.tenna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

/// Forwards notification dismissals and action clicks to NappPushService for the site they belong to.
public class NappNotificationReceiver extends BroadcastReceiver {
    static final String ACTION_ACTION = "pub.soapbox.tenna.napp.NOTIFICATION_ACTION";
    static final String ACTION_DISMISSED = "pub.soapbox.tenna.napp.NOTIFICATION_DISMISSED";
    static final String EXTRA_SITE_ID = "pub.soapbox.tenna.napp.SITE_ID";
    static final String EXTRA_ACTION = "pub.soapbox.tenna.napp.ACTION";
    static final String EXTRA_KEY = "pub.soapbox.tenna.napp.KEY";
    static final String KEY_REPLY = "napp.reply";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String siteId = intent.getStringExtra(EXTRA_SITE_ID);
        if (siteId == null) return;
        if (ACTION_DISMISSED.equals(intent.getAction())) {
            for (String key : NappNotifications.conversationKeys(context, siteId)) {
                NappPushService.dispatchNotificationEvent(
                    context, siteId, "notificationclose", key, null, null);
            }
            NappNotifications.forgetConversation(context, siteId);
            return;
        }
        // Any action other than the two declared ones ends here without dispatching.
        if (!ACTION_ACTION.equals(intent.getAction())) return;
        String key = intent.getStringExtra(EXTRA_KEY);
        if (key == null) return;
        NappPushService.dispatchNotificationEvent(
            context, siteId, "notificationclick", key, intent.getStringExtra(EXTRA_ACTION), reply(intent));
    }

    /**
     * Reads the text typed under KEY_REPLY from the RemoteInput results; returns null when the
     * intent has no results or no text for that key.
     */
    private static String reply(Intent intent) {
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        if (input == null) return null;
        CharSequence text = input.getCharSequence(KEY_REPLY);
        return text == null ? null : text.toString();
    }
}
