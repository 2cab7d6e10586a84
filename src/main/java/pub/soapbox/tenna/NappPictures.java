package pub.soapbox.tenna;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The picture of a notification message, loaded through {@link NappImages} and written to the
 * cache folder the FileProvider shares, so the notification shade can read it.
 */
final class NappPictures {

    /** Listed as a cache-path in res/xml/file_paths.xml. */
    private static final String DIRECTORY = "napp-pictures";

    /** The package that draws the notification shade, granted read access to each picture. */
    private static final String SYSTEM_UI = "com.android.systemui";

    private NappPictures() {
    }

    /**
     * A content Uri for the picture at {@code src}, waiting for it until {@code deadline}, or
     * null when there is none yet; {@code loaded} runs once it arrives later.
     */
    static Uri uri(Context context, String site, String src, long deadline, NappImages.OnLoaded loaded) {
        if (src == null) return null;
        // One file per site and source, so a picture already written is not loaded again.
        File file = new File(new File(context.getCacheDir(), DIRECTORY), UUID.nameUUIDFromBytes(
                (NsiteSites.key(site) + "|" + src).getBytes(StandardCharsets.UTF_8)) + ".png");
        if (!file.exists()) {
            Bitmap picture = NappImages.awaited(context, site, src, NappImages.SHAPE_PLAIN, deadline, loaded);
            if (picture == null) return null;
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                return null;
            }
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        context.grantUriPermission(SYSTEM_UI, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    /** Every picture is written as a PNG. */
    static String mimeType(Uri uri) {
        return "image/png";
    }
}
