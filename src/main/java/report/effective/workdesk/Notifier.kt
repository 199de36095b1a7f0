/*
 * Posts a tappable alert that opens a URL when tapped; links whose host is exactly
 * deskportal.example open in MainActivity, and any other link opens in whatever app handles it.
 */
package report.effective.workdesk

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat

object Notifier {

    fun showAlert(ctx: Context, id: Int, title: String, text: String, url: String, channel: String) {
        // If the URL has no host, data.host is null, so the intent stays an implicit ACTION_VIEW.
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Own-site URLs open in MainActivity, as a deep link.
        if (open.data?.host == "deskportal.example") open.setClass(ctx, MainActivity::class.java)
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_IMMUTABLE))
            .build()
        // The id is both the PendingIntent request code and the notification id, so posting again
        // with the same id replaces the alert already shown under it.
        ctx.getSystemService(NotificationManager::class.java).notify(id, n)
    }
}
