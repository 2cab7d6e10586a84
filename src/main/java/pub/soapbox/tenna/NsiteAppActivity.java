package pub.soapbox.tenna;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;

/**
 * The activity that hosts an nsite as its own app.
 *
 * Every site gets its own document task, keyed by a per-site URI, so several sites can be open
 * at once and each shows up separately in recents with the site's own label, icon and color.
 */
public class NsiteAppActivity extends BridgeActivity {

  private static final String TAG = "NsiteAppActivity";

  /** The custom scheme of the per-site task URI. */
  private static final String TASK_SCHEME = "tenna-nsite";
  /** Task background color used when the site has no icon color of its own. */
  private static final int TASK_COLOR = 0xFF150609;

  /** The site this activity shows. */
  static final String EXTRA_SITE_ID = "pub.soapbox.tenna.SITE_ID";
  /** An optional path within the site to open. */
  static final String EXTRA_PATH = "pub.soapbox.tenna.PATH";
  /** An optional channel number; only set when greater than zero. */
  static final String EXTRA_CHANNEL = "pub.soapbox.tenna.CHANNEL";
  /** A share token handed to the site. */
  static final String EXTRA_SHARE_TOKEN = "pub.soapbox.tenna.SHARE_TOKEN";
  /** The notification event to raise as a notification click. */
  static final String EXTRA_NOTIFICATION = "pub.soapbox.tenna.NOTIFICATION";
  /** Set when the launch comes from the wall; silences the activity transitions. */
  static final String EXTRA_FROM_WALL = "pub.soapbox.tenna.FROM_WALL";
  /** The nonce proving a notification intent was issued by this app. */
  static final String EXTRA_NONCE = "pub.soapbox.tenna.NONCE";

  /**
   * The order matters. The task description, the used-report and the notification all read this
   * activity's intent, so they run after super.onCreate.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which sets up the bridge.
    registerPlugin(NsiteWebViewPlugin.class);
    registerPlugin(NsiteShortcutsPlugin.class);
    registerPlugin(NappPushPlugin.class);
    registerPlugin(TennaSignerPlugin.class);
    registerPlugin(SignerAppsPlugin.class);
    super.onCreate(savedInstanceState);
    silenceTransitions();
    describeTask();
    reportUsed();
    NappPushService.sync(this);
    announceNotification();
  }

  /**
   * A launch from the wall opens and closes without an activity transition (API 34+).
   */
  private void silenceTransitions() {
    Intent intent = getIntent();
    // Wall launches are read only here in onCreate. A wall intent that arrives through onNewIntent
    // does not change these overrides.
    if (intent == null || !intent.getBooleanExtra(EXTRA_FROM_WALL, false)
        || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return;
    }
    overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0);
    overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
  }

  /**
   * A new intent for the already running activity does not go through onCreate, so it is handed
   * to the bridge here.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // BridgeActivity's onCreate also passes the launch intent here; onCreate handles that one.
    if (intent == getIntent()) return;
    // Without setIntent, getIntent would still return the first launch intent, and reportUsed and
    // announceNotification would act on stale extras.
    setIntent(intent);
    reportUsed();
    announceNotification();
    NsiteShortcutsPlugin.deliver(getBridge(), intent);
  }

  private void reportUsed() {
    String siteId = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_SITE_ID);
    if (siteId != null) {
      NsiteShortcutsPlugin.reportUsed(this, siteId);
    }
  }

  /**
   * Raises a notification click for the site, but only when the intent carries a nonce this app
   * issued.
   */
  private void announceNotification() {
    Intent intent = getIntent();
    if (intent == null) return;
    String siteId = intent.getStringExtra(EXTRA_SITE_ID);
    String event = intent.getStringExtra(EXTRA_NOTIFICATION);
    if (siteId == null || event == null) return;
    // An event without a valid nonce is still stripped, so no later read of this intent can raise
    // it.
    if (!NappTokens.isIntentNonce(this, intent.getStringExtra(EXTRA_NONCE))) {
      Log.i(TAG, "Ignoring a notification event nobody here raised, for " + siteId);
      intent.removeExtra(EXTRA_NOTIFICATION);
      return;
    }
    // Consume the event so it is raised only once.
    intent.removeExtra(EXTRA_NOTIFICATION);
    // Both extras are removed, so the kept intent carries neither the event nor a nonce that could
    // vouch for it again.
    intent.removeExtra(EXTRA_NONCE);
    NappPushService.dispatchNotificationEvent(this, siteId, "notificationclick", event, "", null);
  }

  /**
   * Shows the site's label, icon and color for this task in recents.
   */
  private void describeTask() {
    String siteId = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_SITE_ID);
    if (siteId == null) return;
    NsiteSites.Record record = NsiteSites.load(this, siteId);
    // For an unknown site the task keeps its default description.
    if (record == null) return;
    NsiteSites.TaskIcon icon = NsiteSites.taskIcon(this, siteId);
    // A missing icon falls back to no bitmap and TASK_COLOR, but the label is still shown.
    setTaskDescription(taskDescription(record.label, icon == null ? null : icon.bitmap, icon == null ? TASK_COLOR : icon.color));
  }

  @SuppressWarnings("deprecation") // this constructor is deprecated, but it takes a Bitmap icon
  private ActivityManager.TaskDescription taskDescription(String label, Bitmap icon, int color) {
    return new ActivityManager.TaskDescription(label, icon, color);
  }

  /**
   * Opens the site in its own task.
   */
  static Intent intentFor(Context context, String siteId) {
    // Channel 0 adds no channel extra, and false adds no wall flag.
    return intentFor(context, siteId, 0, false);
  }

  /** Opens the site with a share token. */
  static Intent shareIntentFor(Context context, String siteId, String shareToken) {
    Intent intent = intentFor(context, siteId, 0, false);
    intent.putExtra(EXTRA_SHARE_TOKEN, shareToken);
    return intent;
  }

  /** Opens the site at the given path, coming from the wall. */
  static Intent pathIntentFor(Context context, String siteId, String path) {
    Intent intent = intentFor(context, siteId, 0, true);
    intent.putExtra(EXTRA_PATH, path);
    return intent;
  }

  static Intent notificationIntentFor(Context context, String siteId, String path, String event) {
    Intent intent = intentFor(context, siteId, 0, false);
    if (path != null) {
      intent.putExtra(EXTRA_PATH, path);
    }
    if (event != null) {
      intent.putExtra(EXTRA_NOTIFICATION, event);
      // A nonce is attached only when there is an event to verify.
      intent.putExtra(EXTRA_NONCE, NappTokens.intentNonce(context));
    }
    return intent;
  }

  /** Channel 0 means no channel. */
  static Intent intentFor(Context context, String siteId, int channel, boolean fromWall) {
    Intent intent = new Intent(context, NsiteAppActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    // One URI per site, so each site is a separate document task.
    intent.setData(Uri.fromParts(TASK_SCHEME, NsiteSites.key(siteId), null));
    intent.putExtra(EXTRA_SITE_ID, siteId);
    if (channel > 0) intent.putExtra(EXTRA_CHANNEL, channel);
    if (fromWall) intent.putExtra(EXTRA_FROM_WALL, true);
    // NEW_TASK lets this intent be started from a non-activity context, such as a notification or
    // service.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    return intent;
  }
}
