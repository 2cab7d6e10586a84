package pub.soapbox.tenna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plays Android's part for NappPushService: it carries out the starts and stops the app asked for. */
final class PushServiceRun {
    private ServiceController<NappPushService> controller;
    private int startId;

    /** Hands the service every start and stop asked for so far. */
    void pump() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (controller == null) controller = Robolectric.buildService(NappPushService.class, start).create();
            controller.withIntent(start).startCommand(0, ++startId);
            if (shadowOf(controller.get()).isStoppedBySelf()) stop();
        }
        if (shadowOf(app).getNextStoppedService() != null) stop();
    }

    NappPushService service() {
        return controller == null ? null : controller.get();
    }

    void stop() {
        if (controller != null) controller.destroy();
        controller = null;
    }

    /** Waits up to 15 s for the condition, pumping the service and the main looper meanwhile. */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            pump();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out: " + what);
            Thread.sleep(20);
        }
    }
}
