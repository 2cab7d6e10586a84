package pub.soapbox.tenna;

import android.app.Application;

/**
 * Installs the nsite service-worker host and sweeps stored nsite profiles when the process starts.
 */
public class TennaApplication extends Application {

    @Override
    public void onCreate() {
        // Runs once per process, before any activity, service or receiver starts.
        super.onCreate();
        NsiteServiceWorkers.install(this);
        NsiteProfiles.sweep(this);
    }
}
