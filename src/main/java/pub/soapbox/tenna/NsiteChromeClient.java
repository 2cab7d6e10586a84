package pub.soapbox.tenna;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Answers what a site's page asks of its host: file choosing and capture, camera,
 * microphone and location access, fullscreen views and JavaScript dialogs.
 *
 * <p>Access to hardware needs two yeses: the site's, asked of the reader through
 * {@link Consent#forSite}, and the application's own Android permissions, through
 * {@link Consent#forApp}.
 */
final class NsiteChromeClient extends WebChromeClient {

    /** Starts an activity for a result. */
    interface Launcher {
        /** Starts the intent; false when nothing on the device can handle it. */
        boolean launch(Intent sheet, ResultHandler handler);
    }

    /**
     * Receives the result code and data of an activity started through the launcher.
     */
    interface ResultHandler {
        void handle(int result, Intent data);
    }

    /** Asks for consent, for a site or for the application. */
    interface Consent {
        /** Decides whether the site may have these kinds of access. */
        void forSite(String[] kinds, Decision decision);

        /**
         * Decides whether the application holds these permissions: every one of
         * them, or any one, as {@code together} says.
         */
        void forApp(String[] permissions, Grant together, Decision decision);
    }

    /**
     * ALL needs every listed permission; ANY needs at least one.
     */
    enum Grant { ALL, ANY }

    /**
     * Called once with the outcome of a consent request.
     */
    interface Decision {
        void decided(boolean granted);
    }

    /** Puts up a page's fullscreen view over the window, or withdraws it. */
    interface Stage {
        /**
         * A null view withdraws whatever fullscreen view is up.
         */
        void present(View view);
    }

    private static final String TAG = "NsiteChrome";

    /** The kinds of access a site is asked about. */
    private static final String KIND_CAMERA = "camera";
    private static final String KIND_LOCATION = "location";
    private static final String KIND_MICROPHONE = "microphone";

    /** The location permissions, either of which is enough. */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /** The cache subdirectory that captured photos are written to. */
    private static final String CAPTURE_DIRECTORY = "nsite-capture";

    /** How long a captured file is kept before being swept away. */
    private static final long CAPTURE_LIFETIME_MS = 24L * 60 * 60 * 1000;

    /**
     * Converted through the display density; at a density of 3, 20 dp is 60 pixels.
     */
    private static final int PROMPT_PADDING_DP = 20;

    private final Activity activity;
    private final String siteName;
    private final Launcher launcher;
    private final Consent consent;
    private final Stage stage;

    /**
     * Each of these waiting callbacks is cleared before it is answered, so it gets at most one
     * answer.
     */
    private ValueCallback<Uri[]> pending;
    private PermissionRequest media;
    private GeolocationPermissions.Callback locating;
    private String locatingOrigin;

    private CustomViewCallback fullscreen;

    private AlertDialog dialog;
    private Runnable refusal;

    NsiteChromeClient(Activity activity, String siteName, Launcher launcher,
                      Consent consent, Stage stage) {
        this.activity = activity;
        this.siteName = siteName;
        this.launcher = launcher;
        this.consent = consent;
        this.stage = stage;
    }

    /** Answers and withdraws everything still waiting on the reader. */
    void release() {
        // The file chooser, the dialog, the fullscreen view and both permission prompts are each
        // answered or withdrawn, so none is left waiting.
        answer(null);
        dismiss();
        onHideCustomView();
        refuseMedia();
        refuseLocation();
    }

    @Override
    public boolean onShowFileChooser(WebView shown, ValueCallback<Uri[]> results,
                                     FileChooserParams params) {
        // A chooser still open is answered with nothing before the new one.
        answer(null);
        pending = results;

        // A capture of video or images goes to the camera when the application
        // holds the camera permission.
        List<String> accepts = Arrays.asList(params.getAcceptTypes());
        boolean capturing = params.isCaptureEnabled();
        boolean filming = capturing && accepts.contains("video/*");
        String[] capture = filming
                ? new String[] {"video/*"}
                : capturing && accepts.contains("image/*") ? new String[] {"image/*"} : null;
        if (capture != null) {
            withCamera(granted -> {
                // Without the permission, or when no capture could start, the
                // file picker is offered instead.
                if (!granted || !(filming ? captureVideo() : capturePhoto())) {
                    pick(params);
                }
            });
            // Returning true promises an answer later, which the camera or picker path always
            // gives through answer.
            return true;
        }
        pick(params);
        return true;
    }

    private void withCamera(Decision decision) {
        consent.forApp(new String[] {Manifest.permission.CAMERA}, Grant.ALL, decision);
    }

    private void pick(FileChooserParams params) {
        Intent finder = params.createIntent();
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            finder.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        // A single type is set directly; several go as extra MIME types under */*.
        String[] types = mimeTypes(params.getAcceptTypes());
        if (types.length == 1) {
            finder.setType(types[0]);
        } else if (types.length > 1) {
            finder.setType("*/*");
            finder.putExtra(Intent.EXTRA_MIME_TYPES, types);
        }

        if (!launcher.launch(finder, (result, data) -> answer(picked(result, data)))) {
            Log.w(TAG, "Nothing on the device can pick a file");
            // The page's chooser gets an empty answer instead of waiting for a picker that never
            // came.
            answer(null);
        }
    }

    /** Opens the camera to take a photo into a file of ours. */
    private boolean capturePhoto() {
        Uri shot;
        try {
            // If mkdirs or createTempFile fails, the IOException turns into false, and the picker
            // is offered instead.
            shot = captureFile("jpg");
        } catch (IOException notEnoughToWriteWith) {
            Log.w(TAG, "Nowhere to put a captured photo", notEnoughToWriteWith);
            return false;
        }
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, shot);
        // The camera app needs to be let into the file it writes.
        camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The answer is our own file, because the camera writes to EXTRA_OUTPUT. A cancelled shot
        // leaves that file behind until a later sweep removes it.
        return launcher.launch(camera, (result, data) -> answer(
                result == Activity.RESULT_OK ? new Uri[] {shot} : null));
    }

    /** Asks the camera for a clip, and hands back what it says it made. */
    private boolean captureVideo() {
        Intent recorder = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        return launcher.launch(recorder, (result, data) -> {
            // A clip is answered only when the recorder reports success and hands back a URI.
            Uri made = data == null ? null : data.getData();
            answer(result == Activity.RESULT_OK && made != null ? new Uri[] {made} : null);
        });
    }

    /** A new file in the capture directory, shared through the application's file provider. */
    private Uri captureFile(String extension) throws IOException {
        File where = new File(activity.getCacheDir(), CAPTURE_DIRECTORY);
        where.mkdirs();

        // Captures older than their lifetime are deleted first.
        sweepCaptures(where);

        File shot = File.createTempFile("capture", "." + extension, where);
        // The authority is the package name plus ".fileprovider" and has to match the provider the
        // application declares.
        String authority = activity.getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(activity, authority, shot);
    }

    private static void sweepCaptures(File where) {
        File[] held = where.listFiles();
        if (held == null) return;
        // A capture last modified more than a day before now is deleted. A failed delete is
        // ignored and tried again on the next sweep.
        long stalest = System.currentTimeMillis() - CAPTURE_LIFETIME_MS;
        for (File shot : held) {
            if (shot.lastModified() < stalest) shot.delete();
        }
    }

    private static Uri[] picked(int result, Intent data) {
        if (result != Activity.RESULT_OK || data == null) return null;

        // A picker may hand back many in the clip data, or one as the data.
        ClipData clip = data.getClipData();
        // With no clip data, the platform parses the single result in the data.
        if (clip == null) return FileChooserParams.parseResult(result, data);
        // An empty clip answers with nothing rather than an empty array.
        if (clip.getItemCount() == 0) return null;

        Uri[] held = new Uri[clip.getItemCount()];
        for (int i = 0; i < held.length; i++) {
            held[i] = clip.getItemAt(i).getUri();
        }
        return held;
    }

    private static String[] mimeTypes(String[] accepts) {
        // A null accept list yields no types, so the picker intent keeps its own type.
        if (accepts == null) return new String[0];

        // The accept attribute mixes MIME types and file extensions; pickers
        // take only MIME types.
        List<String> types = new ArrayList<>(accepts.length);
        MimeTypeMap known = MimeTypeMap.getSingleton();
        for (String accept : accepts) {
            if (accept == null || accept.isEmpty()) continue;
            String type = accept.startsWith(".")
                    ? known.getMimeTypeFromExtension(
                            accept.substring(1).toLowerCase(Locale.ROOT))
                    : accept;
            // An extension with no known MIME type is dropped, and duplicates are kept once. For
            // example, ".JPG" and "image/jpeg" both give "image/jpeg", and it is listed only once.
            if (type != null && !types.contains(type)) types.add(type);
        }
        return types.toArray(new String[0]);
    }

    private void answer(Uri[] chosen) {
        ValueCallback<Uri[]> waiting = pending;
        pending = null;
        if (waiting != null) waiting.onReceiveValue(chosen);
    }

    /** The page asks for the camera or microphone. */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Only video and audio capture are considered; any other resource denies the request
        // outright.
        String[] asked = request.getResources();
        List<String> kinds = new ArrayList<>(2);
        for (String resource : asked) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) kinds.add(KIND_CAMERA);
            else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) kinds.add(KIND_MICROPHONE);
            else {
                // Any other resource refuses the whole request.
                Log.i(TAG, "Refused a site's request for " + resource);
                request.deny();
                return;
            }
        }
        if (kinds.isEmpty()) {
            // A request naming no resources is denied without asking anyone.
            request.deny();
            return;
        }

        // A new request replaces any still waiting, which is refused.
        refuseMedia();
        media = request;
        consent.forSite(kinds.toArray(new String[0]), granted -> {
            // A decision that arrives after this request was replaced or cancelled is ignored.
            if (media != request) return;
            if (!granted) {
                media = null;
                request.deny();
                return;
            }
            // Every permission behind the request must be held, or it is denied.
            consent.forApp(permissionsFor(kinds), Grant.ALL, appGranted -> {
                if (media != request) return;
                media = null;
                // The grant covers exactly the resources the page asked for.
                if (appGranted) request.grant(asked);
                else request.deny();
            });
        });
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // A request the web view cancelled is dropped, not denied.
        if (media == request) media = null;
    }

    private void refuseMedia() {
        PermissionRequest waiting = media;
        media = null;
        if (waiting != null) waiting.deny();
    }

    private static String[] permissionsFor(List<String> kinds) {
        List<String> needed = new ArrayList<>(2);
        if (kinds.contains(KIND_CAMERA)) needed.add(Manifest.permission.CAMERA);
        if (kinds.contains(KIND_MICROPHONE)) needed.add(Manifest.permission.RECORD_AUDIO);
        return needed.toArray(new String[0]);
    }

    /** The page asks for the reader's location. */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        // A prompt still waiting is refused before the new one.
        refuseLocation();
        locating = callback;
        locatingOrigin = origin;

        consent.forSite(new String[] {KIND_LOCATION}, granted -> {
            // A decision that arrives after this prompt was replaced or hidden is ignored.
            if (locating != callback) return;
            if (!granted) {
                answerLocation(false);
                return;
            }
            consent.forApp(LOCATION_PERMISSIONS, Grant.ANY, appGranted -> {
                if (locating != callback) return;
                answerLocation(appGranted);
            });
        });
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        // A hidden prompt is forgotten without an answer.
        locating = null;
        locatingOrigin = null;
    }

    private void refuseLocation() {
        answerLocation(false);
    }

    private void answerLocation(boolean allow) {
        GeolocationPermissions.Callback waiting = locating;
        String whose = locatingOrigin;
        locating = null;
        locatingOrigin = null;
        // The answer is not retained, so the page is asked again next time. A null origin is
        // passed as an empty string.
        if (waiting != null) waiting.invoke(whose == null ? "" : whose, allow, false);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // One fullscreen view at a time; the old one is hidden first.
        if (fullscreen != null) onHideCustomView();
        fullscreen = callback;
        stage.present(view);
    }

    @Override
    public void onHideCustomView() {
        CustomViewCallback callback = fullscreen;
        fullscreen = null;
        // The stage is cleared even when no fullscreen view was up.
        stage.present(null);
        if (callback != null) callback.onCustomViewHidden();
    }

    /**
     * JavaScript dialogs are shown as dialogs titled with the site's name. A
     * dialog dismissed without a button answers as its refusal does: confirm for
     * an alert, cancel for a confirm or prompt.
     */
    @Override
    public boolean onJsAlert(WebView shown, String url, String message, JsResult result) {
        AlertDialog.Builder words = dialog(message);
        words.setPositiveButton(android.R.string.ok,
                answering(() -> result.confirm()));
        // This runs when the dialog goes away without its button.
        show(words, () -> result.confirm());
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView shown, String url, String message, JsResult result) {
        AlertDialog.Builder words = dialog(message);
        words.setPositiveButton(android.R.string.ok,
                answering(() -> result.confirm()));
        words.setNegativeButton(android.R.string.cancel,
                answering(() -> result.cancel()));
        show(words, () -> result.cancel());
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView shown, String url, String message,
                              String defaultValue, JsPromptResult result) {
        EditText field = new EditText(activity);
        field.setText(defaultValue == null ? "" : defaultValue);
        field.setSelection(field.getText().length());

        AlertDialog.Builder words = dialog(message).setView(padded(field));
        words.setPositiveButton(android.R.string.ok,
                answering(() -> result.confirm(field.getText().toString())));
        words.setNegativeButton(android.R.string.cancel,
                answering(() -> result.cancel()));
        show(words, () -> result.cancel());
        return true;
    }

    /** A dialog titled with the site's name, or an anonymous one when it has none. */
    private AlertDialog.Builder dialog(String message) {
        String address = siteName != null && !siteName.trim().isEmpty()
                ? siteName
                : activity.getString(R.string.nsite_dialog_anonymous);
        return new AlertDialog.Builder(activity, R.style.NsiteDialog)
                .setTitle(activity.getString(R.string.nsite_dialog_title, address))
                .setMessage(message == null ? "" : message);
    }

    /** Dismisses any dialog up and shows this one, running the refusal if it is dismissed unanswered. */
    private void show(AlertDialog.Builder words, Runnable unanswered) {
        // The dialog being replaced is answered with its refusal now: its dismiss listener runs
        // only later, when the refusal set below is this dialog's.
        refuse();
        dismiss();
        // The refusal set here is what the dismiss listener runs if no button answered.
        refusal = unanswered;

        AlertDialog made = words.create();
        made.setOnDismissListener(away -> {
            // The field is cleared only when it still holds this dialog, not a newer one.
            if (dialog == made) dialog = null;
            // Runs the refusal unless a button already answered or a newer dialog's took its place.
            if (refusal == unanswered) refuse();
        });
        dialog = made;
        made.show();
    }

    /** A button listener that answers and clears the pending refusal. */
    private DialogInterface.OnClickListener answering(Runnable reply) {
        return (away, which) -> {
            // The refusal is cleared before answering, so the dismiss that follows the press does
            // not answer a second time.
            refusal = null;
            reply.run();
        };
    }

    private void refuse() {
        Runnable withdraw = refusal;
        // The refusal is cleared before it runs, so it runs at most once.
        refusal = null;
        if (withdraw != null) withdraw.run();
    }

    private void dismiss() {
        AlertDialog away = dialog;
        // The field is cleared first, so the dismiss listener's check does not clear a dialog set
        // afterwards.
        dialog = null;
        if (away != null) away.dismiss();
    }

    private ViewGroup padded(EditText field) {
        int inset = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, PROMPT_PADDING_DP,
                activity.getResources().getDisplayMetrics());
        FrameLayout wrapper = new FrameLayout(activity);
        wrapper.setPadding(inset, 0, inset, 0);
        wrapper.addView(field, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return wrapper;
    }
}
