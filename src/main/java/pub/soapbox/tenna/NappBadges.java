package pub.soapbox.tenna;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.graphics.drawable.IconCompat;

/** The badge icon for a signer notification: the app's own icon when one can
 *  be loaded, otherwise the site's badge, made into a stencil by
 *  {@link NappImages} so the status bar can show it. */
final class NappBadges {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private NappBadges() {}

    /** The icon for one request, or {@code null} when there is nothing for
     *  it to show. Falls back to the site badge when the app's own icon is
     *  not available. */
    static IconCompat icon(Context context, String siteId, String src,
                           long deadline, NappImages.OnLoaded onLoaded) {
        if (src != null) {
            Bitmap bitmap = NappImages.awaited(context, siteId, src, NappImages.SHAPE_STENCIL,
                                               deadline, onLoaded);
            // A null bitmap means the app's icon is not ready, so the site badge is shown in its
            // place.
            if (bitmap != null) return IconCompat.createWithBitmap(bitmap);
        }
        // Also reached when there is no image source, in which case onLoaded is never passed on.
        return site(context, siteId);
    }

    /** The site's badge, scaled to the stencil size and stencilled. */
    static IconCompat site(Context context, String siteId) {
        Bitmap badge = NsiteSites.badge(context, siteId);
        if (badge == null) return null;

        // Scale to the stencil size, recycling the original if a copy was made.
        int size = NappImages.stencilPx(context);
        Bitmap sized = badge.getWidth() == size && badge.getHeight() == size ? badge
            : Bitmap.createScaledBitmap(badge, size, size, true);
        // When the badge was already the right size it is the bitmap stencilled below, so it must
        // not be recycled here.
        if (sized != badge) badge.recycle();

        return IconCompat.createWithBitmap(NappImages.stencil(sized));
    }
}
