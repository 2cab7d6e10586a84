package pub.soapbox.tenna;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Arrays;

/**
 * Chooses light or dark system bar icons for a site.
 *
 * The site's declared color gives a first guess; once drawing has settled, the pixels under the
 * status and navigation bars are sampled (API 26+) and decide the icons for each bar on its own.
 */
final class NsiteBarAppearance {

    /**
     * The relative luminance at which black and white icons have equal WCAG contrast, about 0.18.
     * At or above it the bar gets dark icons.
     */
    private static final double DARK_ICON_LUMINANCE =
        Math.sqrt(0.0525) - 0.05;

    private static final String TAG = "NsiteBars";
    /** Draws can come many times a second; sample at most this often. */
    private static final long MIN_SAMPLE_INTERVAL_MS = 300;
    /**
     * Draws before this delay are held back until it passes, so the first render is not sampled.
     */
    private static final long FIRST_SAMPLE_DELAY_MS = 750;
    /** A second sample once the page has had time to settle. */
    private static final long SETTLING_SAMPLE_DELAY_MS = 1800;
    /**
     * PixelCopy scales the whole bar into 16x4 = 64 pixels.
     */
    private static final int SAMPLE_WIDTH = 16;
    private static final int SAMPLE_HEIGHT = 4;

    private final Activity activity;
    private final ViewGroup frame;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean debug;
    private final Bar status = new Bar("status");
    private final Bar navigation = new Bar("navigation");
    /**
     * Insets.NONE means neither bar is sampled until setSafeArea gives a non-zero top or bottom.
     */
    private Insets safeArea = Insets.NONE;
    private boolean watching;
    private boolean sampleScheduled;
    private long lastSampleAt;
    private long sampleFrom;
    private ViewTreeObserver.OnDrawListener drawListener;

    NsiteBarAppearance(Activity activity, ViewGroup frame) {
        this.activity = activity;
        this.frame = frame;
        this.debug = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Applies the site's declared color right away and resets both bars; sampled pixels take over
     * once they are available. No color means light icons.
     */
    void declared(Integer colorValue) {
        // A translucent color is judged over opaque black. For example, 0x80FFFFFF becomes
        // 0xFF808080 with luminance about 0.216, which gives dark icons.
        double luminance = colorValue == null ? 0 : ColorUtils.calculateLuminance(
            ColorUtils.compositeColors(colorValue, 0xFF000000));
        boolean dark = colorValue != null && luminance >= DARK_ICON_LUMINANCE;
        if (debug) {
            Log.d(TAG, "declared " + (colorValue == null ? "nothing" :
                String.format("#%08x", colorValue)) +
                " luminance=" + String.format("%.3f", luminance) +
                " darkIcons=" + dark);
        }
        // Resetting clears the sampled state, so the next pixel sample replaces this guess at
        // once.
        status.reset(dark);
        navigation.reset(dark);
        apply();
    }

    /**
     * The bar insets whose pixels are sampled; samples again if watching.
     */
    void setSafeArea(Insets safeArea) {
        this.safeArea = safeArea;
        if (watching) scheduleSample(0);
    }

    void watch() {
        // PixelCopy.request for a Window needs API 26. Calling watch again while watching does
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || watching) return;
        watching = true;
        // Give the first render time to settle, then sample once more later.
        sampleFrom = System.currentTimeMillis() + FIRST_SAMPLE_DELAY_MS;
        // Both delays count from now, so samples run at about 750 ms and 1800 ms.
        handler.postDelayed(this::sample, FIRST_SAMPLE_DELAY_MS);
        handler.postDelayed(this::sample, SETTLING_SAMPLE_DELAY_MS);
        ViewTreeObserver observer = frame.getViewTreeObserver();
        // With a dead observer only the two timed samples run, and drawListener stays null, so
        // resume will not restart watching.
        if (!observer.isAlive()) return;
        drawListener = () -> {
            if (!watching) return;
            // This waits out the rest of the interval. For example, a sample taken 100 ms ago
            // gives a delay of 200 ms.
            scheduleSample(Math.max(0, MIN_SAMPLE_INTERVAL_MS - (System.currentTimeMillis() - lastSampleAt)));
        };
        observer.addOnDrawListener(drawListener);
    }

    /** Stops sampling and restores the default icons, keeping the bars' state for resume. */
    void suspend() {
        watching = false;
        handler.removeCallbacksAndMessages(null);
        sampleScheduled = false;
        restore();
    }

    /** Reapplies the kept appearance and samples again. */
    void resume() {
        apply();
        // A null drawListener means watch never registered a listener or release removed it, so
        // only the kept appearance is reapplied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || drawListener == null) return;
        watching = true;
        scheduleSample(0);
    }

    void release() {
        watching = false;
        handler.removeCallbacksAndMessages(null);
        sampleScheduled = false;
        if (drawListener != null) {
            ViewTreeObserver observer = frame.getViewTreeObserver();
            if (observer.isAlive()) observer.removeOnDrawListener(drawListener);
            drawListener = null;
        }
        restore();
    }

    private void scheduleSample(long delay) {
        // At most one sample is pending at a time, and further draws are merged into it.
        if (sampleScheduled) return;
        sampleScheduled = true;
        handler.postDelayed(() -> {
            sampleScheduled = false;
            sample();
        }, delay);
    }

    private void sample() {
        if (!watching) return;
        long now = System.currentTimeMillis();
        if (now < sampleFrom) {
            scheduleSample(sampleFrom - now);
            return;
        }
        Window window = activity.getWindow();
        View decor = window == null ? null : window.getDecorView();
        // The window is not laid out yet. Nothing is rescheduled here; the next draw triggers
        // another try.
        if (decor == null || decor.getWidth() <= 0 || decor.getHeight() <= 0) return;
        lastSampleAt = System.currentTimeMillis();
        int width = decor.getWidth();
        int height = decor.getHeight();
        // Status and navigation bars are sampled and decided separately.
        if (safeArea.top > 0) {
            // Math.min keeps the rect inside the window when the inset is taller than the window.
            request(window, new Rect(0, 0, width, Math.min(safeArea.top, height)), status);
        }
        if (safeArea.bottom > 0) request(window, new Rect(0, Math.max(0, height - safeArea.bottom),
            width, height), navigation);
    }

    private void request(Window window, Rect bounds, Bar bar) {
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(SAMPLE_WIDTH, SAMPLE_HEIGHT, Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.request(window, bounds, bitmap, result -> {
                // Results that arrive after suspend or release are dropped, but the bitmap is
                // still recycled.
                if (result == PixelCopy.SUCCESS && watching) accept(bar, medianLuminance(bitmap));
                bitmap.recycle();
            }, handler);
        } catch (IllegalArgumentException e) {
            bitmap.recycle(); // PixelCopy cannot copy from this window
        }
    }

    private static double medianLuminance(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        double[] values = new double[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Forcing full alpha means transparency in the copied pixels does not affect the
            // luminance.
            values[i] = ColorUtils.calculateLuminance(pixels[i] | 0xFF000000);
        }
        Arrays.sort(values);
        int middle = values.length / 2;
        // The median ignores small bright or dark details such as bar icons or text. With 64
        // values it averages sorted entries 31 and 32.
        return values.length % 2 == 1 ? values[middle] : (values[middle - 1] + values[middle]) / 2;
    }

    private void accept(Bar bar, double luminance) {
        // The threshold is the luminance where contrast against black equals contrast against
        // white: (L+0.05)^2 = 0.0525, so L = 0.229 - 0.05 ≈ 0.179.
        boolean dark = luminance >= DARK_ICON_LUMINANCE;
        boolean changed = bar.offer(dark);
        if (debug && changed) {
            Log.d(TAG, "sampled " + bar.name + " luminance=" +
                String.format("%.3f", luminance) + " darkIcons=" + dark);
        }
        if (changed) apply();
    }

    private void apply() {
        WindowInsetsControllerCompat controller = controller();
        if (controller == null) return;
        // true asks for a light bar appearance, which means dark icons.
        controller.setAppearanceLightStatusBars(status.applied);
        controller.setAppearanceLightNavigationBars(navigation.applied);
    }

    /** Back to light icons on both bars. */
    private void restore() {
        WindowInsetsControllerCompat controller = controller();
        if (controller == null) return;
        // false gives light icons, the default.
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
    }

    private WindowInsetsControllerCompat controller() {
        Window window = activity.getWindow();
        return window == null ? null : WindowCompat.getInsetsController(window, window.getDecorView());
    }

    /**
     * Accept one sample immediately, then require a differing second frame to survive the next.
     * That prevents one media frame or transition frame from stealing icon color while preserving
     * quick page changes.
     */
    private static final class Bar {
        final String name;
        boolean applied;
        boolean sampled;
        /**
         * Null means no change is pending. Otherwise it holds the differing value seen once.
         */
        Boolean candidate;

        Bar(String name) {
            this.name = name;
        }

        void reset(boolean applied) {
            this.applied = applied;
            sampled = false;
            candidate = null;
        }

        boolean offer(boolean next) {
            // The first sample after a reset is applied at once without confirmation.
            if (!sampled) {
                sampled = true;
                candidate = null;
                boolean changed = applied != next;
                applied = next;
                return changed;
            }
            // A sample that agrees with the applied value cancels any pending change.
            if (next == applied) {
                candidate = null;
                return false;
            }
            // A change needs two consecutive samples with the same differing value.
            if (candidate != null && candidate == next) {
                applied = next;
                candidate = null;
                return true;
            }
            candidate = next;
            return false;
        }
    }

}
