package pub.soapbox.tenna;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sheet that answers signing requests, from other apps and from remote clients.
 *
 * It sits over whatever was on the screen and loads the Capacitor page
 * only when there is someone to ask.
 */
public class SignerActivity extends BridgeActivity {

    private static final String TAG = "SignerActivity";
    private static final String BUNKER_SCHEME = "tenna-signer";

    /** The prompt questions waiting for an answer, oldest first. */
    private final Deque<Pending> queue = new ArrayDeque<>();
    /** The answers for a batch, returned together as one list. */
    private final JSONArray answered = new JSONArray();
    private Intent callersAnswer;
    private boolean callerSettled;
    /** True when nothing needs a person, so there is no page to show. */
    private boolean silent;
    /** Requests that the account's own signer app has to answer. */
    private final Deque<Pending> forwards = new ArrayDeque<>();
    /** The request handed to the account's signer app, while it is out. */
    private Pending forwarding;
    private static final int FORWARD_REQUEST = 20839;
    /** The intent onCreate already read, so onNewIntent does not read it twice. */
    private Intent alreadyRead;

    /**
     * Exactly one of parsed and bunker is set. A remote request has no icon and its appKind is
     * "bunker".
     */
    static final class Pending {
        final SignerRequests.Parsed parsed;
        final NappBunker.Pending bunker;
        final TennaSigning.Request request;
        final String id;
        final String accountPubkey;
        final String requesterId;
        final String appName;
        final String appKind;
        final String icon;
        final boolean adaptive;

        Pending(SignerRequests.Parsed parsed, String accountPubkey, String requesterId, String appName, String appKind, String icon, boolean adaptive) {
            this.parsed = parsed;
            this.bunker = null;
            this.id = parsed.id;
            this.request = parsed.toRequest();
            this.accountPubkey = accountPubkey;
            this.requesterId = requesterId;
            this.appName = appName;
            this.appKind = appKind;
            this.icon = icon;
            this.adaptive = adaptive;
        }

        Pending(NappBunker.Pending bunker) {
            this.parsed = null;
            this.bunker = bunker;
            this.id = bunker.requestId;
            this.request = bunker.request;
            this.accountPubkey = bunker.accountPubkey;
            this.requesterId = bunker.clientPubkey;
            this.appName = bunker.appName;
            this.appKind = "bunker";
            this.icon = null;
            this.adaptive = false;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Intent intent = this.getIntent();
        // A launch from recents replays the intent that first brought this
        // activity up; it is not read again.
        if (intent != null && fromHistory(intent)) {
            // Replaced with an empty intent so a later getIntent does not return the replayed
            // request.
            this.setIntent(new Intent());
            intent = null;
        }
        // With fromPush false, settle returns true unless a question was queued, so gone means
        // there is nothing to ask.
        final boolean gone = intent == null || this.settle(intent, false);
        // Compared by reference in onNewIntent and matched at most once.
        this.alreadyRead = intent;

        // A request that resolves against a stored account is answered
        // with nothing on the screen. A sheet that stays open to forward gets the page too, since
        // its bridge cannot be built later for a question that reaches it (onNewIntent).
        this.silent = this.queue.isEmpty() && this.forwards.isEmpty();
        // Plugins are registered before super.onCreate builds the bridge. A silent run never
        // registers the prompt plugin.
        if (!this.silent) {
            this.registerPlugin(SignerPromptPlugin.class);
        }
        super.onCreate(savedInstanceState);

        // Forwards still have to go out to the account's signer app. Finishing here refuses
        // anything left in the queues.
        if (gone && this.forwards.isEmpty()) {
            this.finish();
            return;
        }

        this.seeThrough();
        this.pumpForwards();
    }

    /** A request can reach the sheet that is already open. */
    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);

        if (intent == null || intent.getData() == null) {
            return;
        }
        // Skip the intent onCreate already handled.
        if (intent == this.alreadyRead) {
            this.alreadyRead = null;
            return;
        }
        final boolean resolved = this.settle(intent, true);
        this.pumpForwards();
        if (!resolved) {
            SignerPromptPlugin.announce(this.getBridge());
        }
    }

    /**
     * Resolve a request without asking anyone when nobody has to be asked.
     *
     * @return false when a question was queued or the sheet is already open.
     */
    private boolean settle(final Intent intent, final boolean fromPush) {
        final String requestId = bunkerRequestId(intent);
        if (requestId != null) {
            final NappBunker.Pending request = NappBunker.take(requestId);
            if (request == null) {
                Log.i(TAG, "A remote request is no longer waiting for an answer");
                // The request was already taken or answered, so only its notification path is
                // left.
                return !fromPush;
            }
            // The notification goes away once the request is taken, whatever the outcome.
            NappNotifications.cancelSignerRequest(this, requestId);
            final Pending item = new Pending(request);
            final TennaSigning.Outcome outcome = TennaSigning.answer(
                this, request.accountPubkey, request.clientPubkey, request.request, false
            );
            // Needs the account's signer app: forwarded. Needs a person: queued, and the sheet has
            // to stay. Anything else is answered at once.
            if (outcome.status == TennaSigning.Outcome.Status.NEEDS_ACTIVITY) {
                this.forwards.addLast(item);
            } else if (outcome.status == TennaSigning.Outcome.Status.NEEDS_APPROVAL) {
                this.queue.addLast(item);
                return false;
            } else {
                this.answer(item, outcome);
            }
            return !fromPush;
        }

        final SignerRequests.Parsed parsed = SignerRequests.parse(intent);
        if (parsed == null) {
            // An intent that does not parse is cancelled and never shown.
            this.cancelCaller();
            return !fromPush;
        }

        final String requester = this.getCallingPackage();
        final TennaSigning.Request request = parsed.toRequest();
        // accountFor may return null. The request is then queued with no account, and approving it
        // gives "Nobody is signed in".
        final String account = TennaSigning.accountFor(this, parsed.currentUser, request);

        final TennaSigning.Outcome answer = account == null
            ? null
            : TennaSigning.answer(this, account, requester, request, false);

        if (answer != null && answer.isResult()) {
            this.deliver(parsed, answer, requester, account);
        } else if (answer != null && answer.status == TennaSigning.Outcome.Status.REJECTED) {
            this.refuse(parsed);
        } else if (answer != null && answer.status == TennaSigning.Outcome.Status.ERROR) {
            Log.i(TAG, "Could not answer a request: " + answer.error);
            this.cancelCaller();
        } else if (answer != null && answer.status == TennaSigning.Outcome.Status.NEEDS_ACTIVITY) {
            this.forwards.addLast(this.describe(parsed, account, requester));
        } else {
            if (account == null) {
                Log.i(TAG, "Nothing here can answer: " + TennaAccounts.all(this).size()
                    + " signed in, " + TennaKeys.pubkeys(this).size() + " with a key on this device");
            }
            // New prompts from outside are rate-limited per caller and kind of request.
            if (fromPush || SignerRateLimiter.allow(requester, bucket(parsed))) {
                this.queue.addLast(this.describe(parsed, account, requester));
                return false;
            } else {
                Log.i(TAG, "Refused a request that came too fast");
                Toast.makeText(this, "Too many signing requests", Toast.LENGTH_SHORT).show();
                this.cancelCaller();
            }
        }
        return !fromPush;
    }

    /** The limiter counts what is asked, not only who asks. */
    private static String bucket(final SignerRequests.Parsed parsed) {
        final Integer kind = parsed.toRequest().eventKind();
        // For a request about kind 1 the bucket is the method's wire name followed by ":1". With
        // no kind it is the wire name alone.
        return parsed.method.wire + (kind == null ? "" : ":" + kind);
    }

    /** Describe a caller the sheet is about to ask about. */
    private Pending describe(final SignerRequests.Parsed parsed, final String account, String requester) {
        // getCallingPackage is non-null only when the caller started this activity for a result.
        // Other requests are treated as coming from a web page.
        if (requester != null && !requester.isEmpty()) {
            String name = requester;
            String icon = null;
            boolean adaptive = false;
            try {
                final PackageManager packages = this.getPackageManager();
                final ApplicationInfo info = packages.getApplicationInfo(requester, 0);
                name = packages.getApplicationLabel(info).toString();
                final NativeApps.Art art = NativeApps.artOf(packages.getApplicationIcon(info));
                icon = "data:image/png;base64," + art.png;
                adaptive = art.adaptive;
                this.remember(requester, art.png, art.adaptive);
            } catch (final Exception err) {
                Log.i(TAG, "Could not read the caller's name or icon");
            }
            return new Pending(parsed, account, requester, name, "package", icon, adaptive);
        }
        // A web caller with an empty name is shown as "A web page".
        final String name = parsed.appName.isEmpty() ? "A web page" : parsed.appName;
        return new Pending(parsed, account, null, name, "web", null, false);
    }

    /** Keep an app's icon on disk. */
    private void remember(final String packageName, final String base64, final boolean adaptive) {
        try (FileOutputStream out = new FileOutputStream(SignerApps.iconFile(this, packageName, adaptive))) {
            out.write(Base64.decode(base64, Base64.NO_WRAP));
            // Drop the other form so an old icon is not picked up first.
            SignerApps.iconFile(this, packageName, !adaptive).delete();
        } catch (final Exception err) {
            Log.i(TAG, "Could not keep the caller's icon");
        }
    }

    /** The question the prompt shows next. */
    Pending peek() {
        return this.queue.peekFirst();
    }

    /** Approve or reject a question, then answer every request it covers. */
    void resolve(final String id, final boolean approved, final boolean remember) {
        final Pending item = this.queue.peekFirst();
        // Only the question at the front can be answered. A stale or repeated id does nothing.
        if (item == null || !item.id.equals(id)) {
            return;
        }
        this.queue.pollFirst();
        final String account = item.accountPubkey;
        // The choice is stored for rejections as well as approvals. It needs an account, a
        // permission for the method and a known requester.
        if (account != null && remember && item.request.method.permission != null
            && item.requesterId != null && !item.requesterId.isEmpty()
        ) {
            SignerApps.grant(
                this, account, item.requesterId, item.appKind, item.appName,
                item.request.method.permission, item.request.eventKind(), approved
            );
        }
        // A rejection never signs, and an approval with no account is an error. run is the one
        // call here that goes ahead without asking first.
        final TennaSigning.Outcome answer = (!approved)
            ? TennaSigning.Outcome.rejected()
            : account == null
                ? TennaSigning.Outcome.error("Nobody is signed in")
                : TennaSigning.run(this, account, item.request, false);
        if (answer.status == TennaSigning.Outcome.Status.NEEDS_ACTIVITY) {
            this.forwards.addLast(item);
        } else {
            this.answer(item, answer);
        }
        // A permission just granted may cover the questions behind this one, so they are answered
        // without another prompt.
        this.drain();
        this.pumpForwards();
    }

    /** Answer every queued request the recorded permission now covers. */
    private void drain() {
        Pending next = this.queue.peekFirst();
        // Stops at the first item that still needs approval, keeping the order. It also stops at
        // remote requests and requests with no account, which only the prompt can settle.
        while (next != null && next.accountPubkey != null && next.parsed != null) {
            final TennaSigning.Outcome answer = TennaSigning.answer(
                this, next.accountPubkey, next.requesterId, next.request, false
            );
            if (answer.status == TennaSigning.Outcome.Status.NEEDS_APPROVAL) {
                break;
            }
            this.queue.pollFirst();
            if (answer.status == TennaSigning.Outcome.Status.NEEDS_ACTIVITY) {
                this.forwards.addLast(next);
            } else if (answer.isResult()) {
                this.deliver(next.parsed, answer, next.requesterId, next.accountPubkey);
            } else {
                this.refuse(next.parsed);
            }
            next = this.queue.peekFirst();
        }
    }

    /** Hand waiting requests to their account's signer app, one at a time. */
    private void pumpForwards() {
        if (this.forwarding != null) {
            return;
        }
        final Pending next = this.forwards.pollFirst();
        if (next == null) {
            // Closes only when nothing is out, nothing is waiting to be forwarded and no question
            // is left.
            if (this.queue.isEmpty()) {
                this.finish();
            }
            return;
        }
        final TennaAccounts.Account account = (next.accountPubkey == null)
            ? null
            : TennaAccounts.find(this, next.accountPubkey);
        // answerForward pumps again, so a missing signer fails this request and moves on to the
        // next.
        if (account == null || !AndroidSigner.canAsk(this, account.packageName)) {
            this.answerForward(next, TennaSigning.Outcome.error("That account's signer is not here"));
            return;
        }
        this.forwarding = next;
        final String packageName = account.packageName;
        final String accountPubkey = next.accountPubkey;
        AndroidSigner.queryInBackground(this, packageName, accountPubkey, next.request, reply -> {
            this.runOnUiThread(() -> {
                // Reference check: a reply is dropped when finish cleared forwarding, or when
                // another request took its place, while the query was running.
                if (this.forwarding != next) {
                    return;
                }
                // forwarding stays set while the signer app is open. onActivityResult clears it.
                if (reply.status == TennaSigning.Outcome.Status.NEEDS_ACTIVITY) {
                    this.ask(next, packageName, accountPubkey);
                } else {
                    this.forwarding = null;
                    this.answerForward(next, reply);
                }
            });
        });
    }

    private void ask(final Pending item, final String packageName, final String accountPubkey) {
        try {
            this.startActivityForResult(AndroidSigner.intentFor(packageName, accountPubkey, item.request), FORWARD_REQUEST);
        } catch (final Exception err) {
            this.forwarding = null;
            Log.i(TAG, "Could not open " + packageName, err);
            this.answerForward(item, TennaSigning.Outcome.error("Could not open that account's signer"));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes go to Capacitor, and only when the bridge exists.
        if (requestCode == FORWARD_REQUEST) {
            final Pending item = this.forwarding;
            this.forwarding = null;
            if (item != null) {
                final String account = item.accountPubkey;
                // Anything but RESULT_OK, or a request with no account, counts as no answer.
                final TennaSigning.Outcome answer = (resultCode != RESULT_OK || account == null)
                    ? TennaSigning.Outcome.error("That account's signer did not answer")
                    : AndroidSigner.read(account, item.request, data);
                this.answerForward(item, answer);
                return;
            }
        } else if (this.getBridge() != null) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void answerForward(final Pending item, final TennaSigning.Outcome answer) {
        this.answer(item, answer);
        this.pumpForwards();
    }

    /** Send an outcome back to whoever asked. */
    private void answer(final Pending item, final TennaSigning.Outcome answer) {
        if (item.bunker != null) {
            // The bunker is told it was approved only when the outcome carries a result.
            NappPushService.resolveBunker(this, item.bunker, answer.isResult(), false, answer);
        } else if (item.parsed != null) {
            // A result with no account cannot be delivered and cancels the caller instead.
            if (answer.isResult() && item.accountPubkey != null) {
                this.deliver(item.parsed, answer, item.requesterId, item.accountPubkey);
            } else if (answer.status == TennaSigning.Outcome.Status.REJECTED) {
                this.refuse(item.parsed);
            } else {
                Log.i(TAG, "Could not answer a request: " + answer.error);
                this.cancelCaller();
            }
        }
    }

    /** Write the answer for one request and hand it to the caller. */
    private void deliver(final SignerRequests.Parsed parsed, final TennaSigning.Outcome answer, final String requester, final String account) {
        if (requester != null && !requester.isEmpty()) {
            SignerApps.touch(this, account, requester);
        }
        // A result with no value is delivered as an empty string.
        final String result = (answer.value == null) ? "" : answer.value;
        final Intent responded = SignerRequests.success(parsed, result, answer.eventJson, this.getPackageName());
        this.record(responded, parsed, result, false);

        // A browser page that asked by URL is answered by opening a URL.
        final Uri back = SignerRequests.callback(parsed, result, answer.eventJson);
        if (back != null) {
            try {
                this.startActivity(new Intent(Intent.ACTION_VIEW, back));
            } catch (final Exception err) {
                Log.i(TAG, "Nowhere to send the callback");
            }
        }
    }

    private void refuse(final SignerRequests.Parsed parsed) {
        this.record(SignerRequests.rejection(parsed), parsed, null, true);
    }

    private void record(final Intent responded, final SignerRequests.Parsed parsed, final String result, final boolean rejected) {
        try {
            final JSONObject entry = new JSONObject();
            entry.put("id", parsed.id);
            entry.put("package", this.getPackageName());
            if (rejected) {
                entry.put("rejected", true);
            } else {
                // The same value is written under both keys.
                entry.put("result", result);
                entry.put("signature", result);
            }
            this.answered.put(entry);
        } catch (final JSONException err) {
            Log.i(TAG, "Could not record an answer for a batch");
        }

        // The first answer decides what the caller was told; a later approval
        // does not turn an earlier refusal into one.
        if (!this.callerSettled) {
            this.callersAnswer = responded;
            this.callerSettled = true;
        }
        if (this.callersAnswer == null) {
            return;
        }
        // The caller's intent is the first answer's. From the second entry on it also carries the
        // whole batch under "results", rewritten after every answer, and setResult is called again
        // with it.
        if (this.answered.length() > 1) {
            this.callersAnswer.putExtra("results", this.answered.toString());
        }
        this.setResult(RESULT_OK, this.callersAnswer);
    }

    private void cancelCaller() {
        // Does nothing once an answer or cancel has been given.
        if (this.callerSettled) {
            return;
        }
        this.callerSettled = true;
        this.setResult(RESULT_CANCELED);
    }

    /** Refuse everything still waiting when the sheet closes. */
    @Override
    public void finish() {
        // Whatever is still queued, waiting to be forwarded or out with the signer app is refused
        // before closing. Clearing forwarding makes a late reply or activity result do nothing.
        this.refuseAll(this.queue);
        this.refuseAll(this.forwards);
        final Pending item = this.forwarding;
        this.forwarding = null;
        if (item != null) {
            this.answer(item, TennaSigning.Outcome.rejected());
        }
        super.finish();
    }

    private void refuseAll(final Deque<Pending> pending) {
        Pending item = pending.pollFirst();
        while (item != null) {
            this.answer(item, TennaSigning.Outcome.rejected());
            item = pending.pollFirst();
        }
    }

    /** Let what was underneath show through the sheet. */
    private void seeThrough() {
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (this.getBridge() != null && this.getBridge().getWebView() != null) {
            this.getBridge().getWebView().setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /** Never load the page for work nobody has to see. */
    @Override
    protected void load() {
        // In a silent run neither the bridge nor the page is made.
        if (this.silent) {
            return;
        }
        this.announceSheet();
        super.load();
    }

    /** Let the page style itself for the sheet before its first paint. */
    private void announceSheet() {
        final WebView webview = this.findViewById(com.getcapacitor.android.R.id.webview);
        // Without document-start script support the page gets no signer-sheet class.
        if (webview == null || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            return;
        }
        try {
            // "*" adds the class on any origin the page loads.
            WebViewCompat.addDocumentStartJavaScript(
                webview, "document.documentElement.classList.add('signer-sheet');", Collections.singleton("*")
            );
        } catch (final Exception err) {
            Log.i(TAG, "Could not tell the page it is a sheet");
        }
    }

    private static boolean fromHistory(final Intent intent) {
        // Set when the task was brought back from recents, which replays the launching intent.
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    /** The intent that opens the sheet for one waiting remote request. */
    static Intent bunkerIntent(final Context context, final String requestId) {
        return new Intent(context, SignerActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.fromParts(BUNKER_SCHEME, requestId, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private static String bunkerRequestId(final Intent intent) {
        return requestId(intent, BUNKER_SCHEME);
    }

    private static String requestId(final Intent intent, final String scheme) {
        final Uri uri = intent.getData();
        if (uri == null || !scheme.equals(uri.getScheme())) {
            return null;
        }
        final String requestId = uri.getSchemeSpecificPart();
        // An empty id counts as no remote request, so the intent is parsed as an app request
        // instead.
        return (requestId == null || requestId.isEmpty()) ? null : requestId;
    }
}
