package app.sdk.core.domain.repository

import app.config.Config
import app.sdk.core.common.DeviceVersionInfo

/** The task SDK's settings, read from the current config. */
class ConfigRepository(private val deviceVersionInfo: DeviceVersionInfo) {
    /** JobScheduler needs Oreo for its transient extras; the config flag can turn it off. */
    fun useJobScheduler() = deviceVersionInfo.isOreoOrLater() &&
            Config.getInstance().configData.flags.getFlag("use_job_scheduler", true)
}
