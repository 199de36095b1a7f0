/*
 * Prepares process-wide state when the app starts: it creates three notification channels,
 * schedules a unique periodic poll through WorkManager, and starts NtfyListenerService. Channels
 * are created first, so they already exist before the poll or the service can run. The channel ids
 * live in the companion object and must match whatever notifications target them.
 */
package report.effective.workdesk

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class WorkdeskApp : Application(), Configuration.Provider {

    // WorkManager starts on demand with this configuration.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        createChannels()
        schedulePoll()
        NtfyListenerService.start(this)
    }

    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not reset the user's settings for it, so
        // this can safely run on every process start.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALERTS,
                getString(R.string.channel_alerts),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = getString(R.string.channel_alerts_desc)
                enableVibration(true)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_UPDATES,
                getString(R.string.channel_updates),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = getString(R.string.channel_updates_desc)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_PUSH_SVC,
                getString(R.string.channel_push_svc),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    private fun schedulePoll() {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val req = PeriodicWorkRequestBuilder<NotifyPollWorker>(
            15,
            TimeUnit.MINUTES,
        ).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "workdesk-poll",
            ExistingPeriodicWorkPolicy.UPDATE,
            req,
        )
    }

    companion object {
        const val CHANNEL_ALERTS = "workdesk_alerts"
        const val CHANNEL_UPDATES = "workdesk_updates"
        const val CHANNEL_PUSH_SVC = "workdesk_push_svc"
    }
}
