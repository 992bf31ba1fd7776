/*
 * On an alarm broadcast, starts the SDK, turns the bundle extra back into a scheduled task and
 * hands it to the service locator.
 */
package com.raltatia.sdk.data.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.events.JobBundleConverter
import app.sdk.SdkBootstrap
import app.sdk.core.common.ServiceLocator

/** An alarm wake-up of the long pipeline (ALARM_PIPELINE): runs the task whose bundle it carries. */
class AlarmPipelineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SdkBootstrap.start(context)
        // An intent without the bundle is dropped silently, after the SDK has already started.
        val bundle = intent.getBundleExtra("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_DATA") ?: return
        ServiceLocator.runScheduledTask(JobBundleConverter().reverse(bundle))
    }
}
