// Stand-in for another app's files on the device, as a content provider: the app that shares files
// into this one (read with their display name, size and type) and the documents app behind the
// save dialog (a document written, then deleted).
package pub.soapbox.tenna.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.Robolectric;

public final class FilesAppStandIn extends ContentProvider {

    public static final String AUTHORITY = "pub.soapbox.tenna.stubs.files";

    private final Map<String, String> types = new ConcurrentHashMap<>();
    private File folder;

    /** Installs the provider under its authority, as if the other app were on the device. */
    public static FilesAppStandIn install() {
        return Robolectric.setupContentProvider(FilesAppStandIn.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        folder = new File(getContext().getCacheDir(), "files-app");
        return folder.mkdirs() || folder.isDirectory();
    }

    /** Holds a file of this app and gives the content URI it shares it under. */
    public Uri hold(String name, String type, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(bytes);
        }
        types.put(name, type);
        return uri(name);
    }

    public Uri uri(String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    /** The file behind a URI of this app. */
    public File file(Uri uri) {
        return new File(folder, uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = file(uri);
        if (!file.exists()) return null;
        String[] columns = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName()
                    : OpenableColumns.SIZE.equals(columns[i]) ? file.length() : null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return types.get(uri.getLastPathSegment());
    }

    /** DocumentsContract.deleteDocument arrives as this call. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("android:deleteDocument".equals(method)) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            if (!file(uri).delete()) throw new IllegalArgumentException("No document " + uri);
            return new Bundle();
        }
        return super.call(method, arg, extras);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
