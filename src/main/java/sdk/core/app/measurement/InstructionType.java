/*
 * Each measurement kind is its own Monitor, and init chooses what actually runs it.
 */
package sdk.core.app.measurement;

import app.measurement.group.Monitor;
import app.measurement.group.MonitorSet;

/**
 * The kinds of measurement an instruction can ask for.
 */
public enum InstructionType implements Monitor {
    SPEED,
    CORE_X_REPORT,
    WIFI_ON_OFF,
    CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST,
    CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST,
    CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST,
    CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST;

    @Override
    public InstructionType getType() {
        return this;
    }

    /**
     * Creates the monitor that makes this type of measurement, or gives the monitor set made for
     * this type.
     */
    public Setup init() {
        // A registered MonitorSet takes precedence over the built-in probes; for example, a set
        // registered for SPEED replaces the speed-test probe.
        MonitorSet monitorSet = MonitorSet.registered.get(this);
        if (monitorSet != null) {
            return new Setup(monitorSet);
        }
        switch (this) {
            case SPEED:
                return new Setup(new app.job.SpeedTestProbe());
            case CORE_X_REPORT:
                return new Setup(new app.device.state.DeviceStateProbe());
            case WIFI_ON_OFF:
                return new Setup(new app.device.state.WifiOnOffAction());
            // All four video kinds share one VideoTest, which is told its kind by passing this.
            case CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST:
            case CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST:
            case CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST:
            case CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST:
                return new Setup(new video.player.VideoTest(this));
            // Java requires a return here even though every constant has a case; it gives a Setup
            // with a null monitor.
            default:
                return new Setup(null);
        }
    }

    /**
     * Wraps the chosen monitor, which can be null.
     */
    public static class Setup {
        public final Monitor monitor;

        public Setup(Monitor monitor) {
            this.monitor = monitor;
        }
    }
}
