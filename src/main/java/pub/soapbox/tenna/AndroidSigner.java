package pub.soapbox.tenna;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.function.Consumer;

/**
 * Signs for an account of type x-android-signer through another signer app on the device, as a
 * NIP-55 client: first its content provider, then its screen when the provider has no answer.
 */
final class AndroidSigner {
    private static final String TAG = "AndroidSigner";

    private AndroidSigner() {
    }

    /**
     * Asks the app's content provider, with the arguments in the projection as
     * {@link SignerProvider} reads them: payload, peer, current user. No row means the app wants
     * its screen.
     */
    static TennaSigning.Outcome query(Context context, String packageName, String pubkey, TennaSigning.Request request) {
        Uri uri = Uri.parse("content://" + packageName + "." + request.method.authority);
        String[] projection = {request.payload, request.peer == null ? "" : request.peer, pubkey};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return TennaSigning.Outcome.needsActivity();
            }
            if (cursor.getColumnIndex("rejected") >= 0) {
                return TennaSigning.Outcome.rejected();
            }
            String result = column(cursor, "result");
            if (result == null) {
                result = column(cursor, "signature");
            }
            if (request.method == SignerTypes.Method.SIGN_EVENT) {
                return TennaSigning.Outcome.signed(result, column(cursor, "event"));
            }
            return TennaSigning.Outcome.result(result);
        } catch (Exception e) {
            // A provider that is missing or refuses this app: its screen is the other way in.
            Log.i(TAG, "The signer app's provider did not answer: " + e.getMessage());
            return TennaSigning.Outcome.needsActivity();
        }
    }

    private static String column(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        return index < 0 ? null : cursor.getString(index);
    }

    /** Whether that app is installed and takes nostrsigner: intents. */
    static boolean canAsk(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:")).setPackage(packageName);
        return !context.getPackageManager().queryIntentActivities(probe, 0).isEmpty();
    }

    /** {@link #query} off the main thread; the reply comes on that other thread. */
    static void queryInBackground(Activity activity, String packageName, String pubkey,
                                  TennaSigning.Request request, Consumer<TennaSigning.Outcome> reply) {
        Context context = activity.getApplicationContext();
        new Thread(() -> reply.accept(query(context, packageName, pubkey, request)), TAG).start();
    }

    /** The nostrsigner: intent for that app: the payload in the data, the rest in extras. */
    static Intent intentFor(String packageName, String pubkey, TennaSigning.Request request) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:" + request.payload))
                .setPackage(packageName)
                .putExtra("type", request.method.wire)
                .putExtra("current_user", pubkey);
        if (request.peer != null) {
            intent.putExtra("pubkey", request.peer);
        }
        return intent;
    }

    /** The outcome from the app's result intent. */
    static TennaSigning.Outcome read(String account, TennaSigning.Request request, Intent data) {
        if (data == null) {
            return TennaSigning.Outcome.error("That account's signer did not answer");
        }
        if (data.getBooleanExtra("rejected", false)) {
            return TennaSigning.Outcome.rejected();
        }
        String result = data.hasExtra("result") ? data.getStringExtra("result") : data.getStringExtra("signature");
        if (result == null) {
            return TennaSigning.Outcome.error("That account's signer did not answer");
        }
        if (request.method == SignerTypes.Method.SIGN_EVENT) {
            return TennaSigning.Outcome.signed(result, data.getStringExtra("event"));
        }
        return TennaSigning.Outcome.result(result);
    }
}
