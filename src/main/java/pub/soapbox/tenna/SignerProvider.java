package pub.soapbox.tenna;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

/**
 * Answers NIP-55 signing requests from other applications over a content provider, without any UI.
 *
 * <p>The method is taken from the authority and the arguments from the projection. The caller is
 * {@code getCallingPackage()}.</p>
 */
public class SignerProvider extends ContentProvider {
    private static final String TAG = "SignerProvider";

    // Positions of the arguments in the projection.
    private static final int ARG_PAYLOAD = 0;
    private static final int ARG_PEER = 1;
    private static final int ARG_CURRENT_USER = 2;

    @Override
    public boolean onCreate() {
        // Nothing to prepare; returning true reports the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        // The calling package keys both the answer and the app record, so a request with no known
        // caller gets no answer.
        String caller = getCallingPackage();
        if (caller == null) {
            return null;
        }
        // Only authorities ending in a NIP-55 method name are served. PING and unknown names yield
        // a null cursor.
        SignerTypes.Method method = SignerTypes.fromAuthority(uri.getAuthority());
        if (method == null || !method.isNip55()) {
            return null;
        }

        String payload = arg(projection, ARG_PAYLOAD);
        String peer = arg(projection, ARG_PEER);
        String currentUser = arg(projection, ARG_CURRENT_USER);
        // A missing payload becomes an empty string; the peer may stay null.
        TennaSigning.Request request = new TennaSigning.Request(method, payload != null ? payload : "", peer);

        String pubkey = TennaSigning.accountFor(context, currentUser, request);
        if (pubkey == null) {
            // No account to answer for.
            return null;
        }

        TennaSigning.Outcome outcome = TennaSigning.answer(context, pubkey, caller, request, true);
        switch (outcome.status) {
            case RESULT:
                // Only answered requests are recorded against the caller, never refusals or
                // errors.
                SignerApps.touch(context, pubkey, caller);
                return answered(method, outcome);
            case REJECTED:
                // A refusal is a row, not null, so the caller can tell "rejected" apart from "no
                // answer".
                return refused();
            case ERROR:
                Log.i(TAG, "Could not answer a background request: " + outcome.error);
                return null;
            default:
                return null;
        }
    }

    /** One row with the answer under signature and result, plus event for SIGN_EVENT. */
    private static Cursor answered(SignerTypes.Method method, TennaSigning.Outcome outcome) {
        // A null value becomes an empty string, so the row never carries null under signature or
        // result.
        String result = outcome.value != null ? outcome.value : "";
        if (method == SignerTypes.Method.SIGN_EVENT) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"signature", "event", "result"});
            cursor.addRow(new Object[]{result, outcome.eventJson, result});
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"signature", "result"});
        cursor.addRow(new Object[]{result, result});
        return cursor;
    }

    /** A single row marking the request as rejected. */
    private static Cursor refused() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"rejected"});
        cursor.addRow(new Object[]{"true"});
        return cursor;
    }

    /** An argument carried in the projection, or null when absent or empty. */
    private static String arg(String[] projection, int index) {
        // A slot past the end of the projection and an empty slot both mean the argument was not
        // given.
        if (projection == null || index >= projection.length) {
            return null;
        }
        String value = projection[index];
        return value != null && !value.isEmpty() ? value : null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
