package pub.soapbox.tenna;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Images a site's content asks for, loaded off the main thread, reduced to the size they are shown at,
 * shaped, and cached. A site-relative source is keyed by the site it belongs to.
 */
final class NappImages {

    private NappImages() {
    }

    private static final String TAG = "NappImages";

    /** Hard cap on cached entries. */
    private static final int MAX_CACHED = 64;

    /** The longest edge a plain picture is kept to, in dp. */
    private static final int PICTURE_DP = 96;

    /** The longest edge a stencil is kept to, in dp. */
    private static final int STENCIL_DP = 24;

    /** The side of a round avatar, in pixels. */
    private static final int AVATAR_PX = 128;

    /** How an image is to be shown, so one source can be cached for each way it is used. */
    static final int SHAPE_PLAIN = 0;
    /**
     * The shape is part of the cache key, so one source may sit in the cache once per shape.
     */
    static final int SHAPE_STENCIL = 1;
    static final int SHAPE_ROUND = 2;

    /** Largest encoded image read from any source. */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * One daemon thread: loads run one at a time in submission order, and the thread does not keep
     * the process alive.
     */
    private static final ExecutorService WORKERS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "napp-images");
        t.setDaemon(true);
        return t;
    });

    /**
     * sizeOf is not overridden, so each bitmap counts as one entry whatever its pixel size: at
     * most 64 bitmaps.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(MAX_CACHED);

    /** Keys with a fetch in flight, so the same image is not loaded twice at once. */
    private static final Set<String> IN_FLIGHT = Collections.synchronizedSet(new HashSet<>());
    /** Notified whenever a fetch ends, successful or not. */
    private static final Object FINISHED = new Object();

    /** Called once an image has been loaded into the cache. */
    interface OnLoaded {
        void onLoaded();
    }

    /**
     * The bitmap for {@code src} in the shape asked for, from cache where it already is, or null with a
     * fetch started. A key already being fetched starts nothing. {@code loaded} is called once this
     * fetch puts an image into the cache.
     */
    static Bitmap cached(Context context, String site, String src, int shape, OnLoaded loaded) {
        if (src == null) return null;
        String key = key(site, src, shape);
        synchronized (CACHE) {
            Bitmap found = CACHE.get(key);
            if (found != null) return found;
        }
        // A second caller for the same key gets null, and its callback is never called; only the
        // first caller's callback runs.
        if (!IN_FLIGHT.add(key)) return null;
        // The worker holds the application context, not the caller's.
        Context app = context.getApplicationContext();
        WORKERS.execute(() -> {
            Bitmap fetched = null;
            try {
                // A broken source is one missing image, not one dead worker thread.
                fetched = load(app, site, src, shape);
                if (fetched != null) {
                    synchronized (CACHE) {
                        CACHE.put(key, fetched);
                    }
                }
            } catch (RuntimeException cannotDraw) {
                Log.w(TAG, "Could not decode an image for " + site, cannotDraw);
            } finally {
                // Removed in finally so a failed load does not block its key. Failures are not
                // cached, so the next call fetches again.
                IN_FLIGHT.remove(key);
                // Wakes every awaited() caller; each rechecks whether its own key is still in
                // flight.
                synchronized (FINISHED) {
                    FINISHED.notifyAll();
                }
            }
            // Runs on the napp-images thread, outside any lock.
            if (fetched != null && loaded != null) {
                loaded.onLoaded();
            }
        });
        return null;
    }

    /**
     * {@link #cached}, but waits until the fetch finishes or the wall-clock {@code deadline} passes, then
     * returns whatever the cache holds for the key.
     */
    static Bitmap awaited(Context context, String site, String src, int shape, long deadline,
            OnLoaded loaded) {
        Bitmap immediate = cached(context, site, src, shape, loaded);
        if (immediate != null || src == null) return immediate;
        String key = key(site, src, shape);
        synchronized (FINISHED) {
            long remaining;
            // The loop covers spurious wakeups and other keys finishing. Requiring remaining > 0
            // keeps wait(0), which waits forever, from ever being called.
            while (IN_FLIGHT.contains(key) && (remaining = deadline - System.currentTimeMillis()) > 0) {
                try {
                    FINISHED.wait(remaining);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the wait ends early.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Still null if the deadline passed first or the load failed.
        synchronized (CACHE) {
            return CACHE.get(key);
        }
    }

    /**
     * "/a.png" as a round image keys as the site's key + "|2|/a.png". Data and absolute URLs key
     * without the site, so sites share them.
     */
    private static String key(String site, String src, int shape) {
        // A site-relative src is resolved against its site, so the site is part of the key.
        return (src.startsWith("/") ? NsiteSites.key(site) : "") + "|" + shape + "|" + src;
    }

    private static Bitmap load(Context context, String site, String src, int shape) {
        byte[] bytes;
        if (src.startsWith("data:")) {
            bytes = dataUrl(src);
        } else if (src.startsWith("/")) {
            bytes = fromSite(context, site, src);
        } else {
            bytes = fromNetwork(src);
        }
        if (bytes == null) return null;
        Bitmap decoded = decode(bytes, target(context, shape));
        if (decoded == null) return null;
        switch (shape) {
            case SHAPE_STENCIL:
                return stencil(decoded);
            case SHAPE_ROUND:
                return circle(decoded);
            default:
                return decoded;
        }
    }

    private static int target(Context context, int shape) {
        switch (shape) {
            case SHAPE_STENCIL:
                return stencilPx(context);
            case SHAPE_ROUND:
                return AVATAR_PX;
            default:
                return picturePx(context);
        }
    }

    /** The centred square of the image, masked to a circle {@link #AVATAR_PX} across. */
    private static Bitmap circle(Bitmap source) {
        // 300x200 gives side 200 and crop (50, 0, 250, 200).
        int side = Math.min(source.getWidth(), source.getHeight());
        Rect crop = new Rect((source.getWidth() - side) / 2, (source.getHeight() - side) / 2,
                (source.getWidth() + side) / 2, (source.getHeight() + side) / 2);
        Bitmap out = Bitmap.createBitmap(AVATAR_PX, AVATAR_PX, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The circle is drawn first; SRC_IN then keeps the bitmap only where the circle is, so the
        // order matters.
        canvas.drawCircle(AVATAR_PX / 2f, AVATAR_PX / 2f, AVATAR_PX / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, crop, new Rect(0, 0, AVATAR_PX, AVATAR_PX), paint);
        // The source is recycled; no caller may use it afterwards.
        source.recycle();
        return out;
    }

    /** {@link #PICTURE_DP} in this screen's pixels. */
    private static int picturePx(Context context) {
        // The max keeps at least the dp value on low densities: at 0.75, 96 would be 72, so 96 is
        // used; at 3.0 it is 288.
        return Math.max(PICTURE_DP, Math.round(
                PICTURE_DP * context.getResources().getDisplayMetrics().density));
    }

    /** {@link #STENCIL_DP} in this screen's pixels. */
    static int stencilPx(Context context) {
        return Math.max(STENCIL_DP, Math.round(
                STENCIL_DP * context.getResources().getDisplayMetrics().density));
    }

    /** The image's shape painted white, keeping its alpha. */
    static Bitmap stencil(Bitmap source) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // SRC_ATOP paints white only where the source has alpha, so the shape is kept and colour
        // dropped.
        paint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
        new Canvas(out).drawBitmap(source, 0, 0, paint);
        source.recycle();
        return out;
    }

    /** A file the site itself serves, asked of its own file server rather than read from disk. */
    private static byte[] fromSite(Context context, String site, String src) {
        NsiteFileServer fileServer = NsiteFileServers.resolve(context, NsiteOrigins.hostFor(site));
        if (fileServer == null) return null;
        NsiteFileServer.Response response = fileServer.serve(Uri.parse(
                NsiteOrigins.originFor(site) + src), null);
        try {
            if (response.status != 200 || !response.mimeType.startsWith("image/")) return null;
            return readFully(response.body, MAX_BYTES);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                response.body.close();
            } catch (IOException ignored) {
                // nothing left to close
            }
        }
    }

    private static byte[] fromNetwork(String src) {
        HttpURLConnection connection = null;
        try {
            // https only, and no redirect is followed.
            URL url = new URL(src);
            if (!"https".equalsIgnoreCase(url.getProtocol())) return null;
            connection = (HttpURLConnection) url.openConnection();
            // A redirect arrives as a 3xx and then fails the 200 check.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setRequestProperty("Accept", "image/*");
            // Sent empty so that no cookie or referrer goes with the request.
            connection.setRequestProperty("Cookie", "");
            connection.setRequestProperty("Referer", "");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase().startsWith("image/")) return null;
            // Unknown length is -1 and passes; readFully still caps the read.
            if (connection.getContentLength() > MAX_BYTES) return null;
            try (InputStream in = connection.getInputStream()) {
                return readFully(in, MAX_BYTES);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Only base64 data URLs are read; a plain "data:...," URL gives null. The media type is left
     * for decode to judge.
     */
    private static byte[] dataUrl(String src) {
        int comma = src.indexOf(',');
        if (comma < 0) return null;
        String header = src.substring(0, comma);
        if (!header.endsWith(";base64")) return null;
        try {
            return Base64.decode(src.substring(comma + 1), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Bitmap decode(byte[] bytes, int target) {
        // Read the bounds, decode at a power-of-two sample, then scale exactly to the target.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        // The bounds pass returns no bitmap; an undecodable input leaves the sizes non-positive.
        if (largest <= 0) return null;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        // Worked numbers: largest 4000, target 96 gives 41, highestOneBit 32, so decoded near 125
        // px, then scaled to 96. An image smaller than the target gives 0, so the sample is 1.
        decode.inSampleSize = Math.max(1, Integer.highestOneBit(largest / Math.max(1, target)));
        Bitmap sampled = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
        if (sampled == null) return null;
        int longest = Math.max(sampled.getWidth(), sampled.getHeight());
        // Never scaled up.
        if (longest <= target) return sampled;
        float scale = (float) target / longest;
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, Math.max(1, Math.round(sampled.getWidth() * scale)),
                Math.max(1, Math.round(sampled.getHeight() * scale)), true);
        // createScaledBitmap may return the same bitmap when the size is unchanged.
        if (scaled != sampled) sampled.recycle();
        return scaled;
    }

    private static byte[] readFully(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(16 * 1024);
        byte[] block = new byte[16 * 1024];
        int read;
        while ((read = in.read(block)) != -1) {
            // Checked before writing, so exactly max bytes is allowed and the buffer never exceeds
            // it.
            if (out.size() + read > max) throw new IOException("Image too large");
            out.write(block, 0, read);
        }
        return out.toByteArray();
    }

}
