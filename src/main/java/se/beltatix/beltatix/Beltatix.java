package se.beltatix.beltatix;

import android.app.Application;

import se.marteinn.utils.config.Config;
import se.marteinn.utils.features.Features;
import se.marteinn.utils.logging.AppLog;

/**
 * Set up application.
 */
public class Beltatix extends Application {

    private boolean mRelease;

    @Override
    public void onCreate() {
        super.onCreate();

        // mRelease is always true here, so the release config, the release features and muted
        // logging are always chosen.
        mRelease = true;

        // mRelease must be assigned before these calls, since each one picks its resource or mute
        // flag from it.
        setupLogging();
        setupConfig();
        setupFeatures();
    }

    /**
     * Set up config for app.
     */
    private void setupConfig() {
        Config.createInstance().load(this, mRelease ? R.raw.config : R.raw.config_debug);
    }

    /**
     * Set up toggle flags for app.
     */
    private void setupFeatures() {
        Features.createInstance().load(this, mRelease ? R.raw.features : R.raw.features_debug);
    }

    /**
     * Set up logging for app.
     */
    private void setupLogging() {
        AppLog.setMute(mRelease);
        AppLog.setSkipNamespace(true);
    }
}
