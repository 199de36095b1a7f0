/*
 * Keeps one streaming HTTP connection open to ntfy as a foreground service and runs a portal poll
 * for each message event it receives. onStartCommand posts the foreground notification and starts
 * a single listener thread. listen registers, streams, and after any failure waits 5 s and
 * reconnects. It stops once onDestroy clears running, cancels the live call and interrupts the
 * thread.
 */
package report.effective.workdesk

import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// Listens on this device's ntfy topic and polls the portal for each pushed message.
class NtfyListenerService : Service() {

    @Volatile private var running = true
    @Volatile private var call: Call? = null
    private var listener: Thread? = null

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = NotificationCompat.Builder(this, WorkdeskApp.CHANNEL_PUSH_SVC)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(getString(R.string.channel_push_svc))
            .build()
        startForeground(9002, n)
        // Repeated start commands reuse the running thread, so one service instance opens only one
        // stream.
        if (listener == null) listener = thread { listen() }
        return START_STICKY
    }

    private fun listen() {
        // A read timeout of 0 disables it, so the stream may stay idle for any length of time
        // without failing.
        val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build()
        val ntfy = System.getProperty("workdesk.ntfy", "https://ntfy.deskportal.example")
        while (running) {
            try {
                // Registering runs again on every reconnect to get the topic; if it fails, control
                // passes to the catch and the 5 s pause.
                val topic = NotifyPollWorker.registerIfNeeded(this)
                call = client.newCall(Request.Builder().url("$ntfy/$topic/json").build())
                call!!.execute().body!!.source().use {
                    while (running) {
                        val line = it.readUtf8Line() ?: break
                        // Only message events trigger a poll; the pushed text is ignored and the
                        // content comes from the portal. A malformed line throws and drops the
                        // connection, which is then reopened.
                        if (line.isNotBlank() && JSONObject(line).optString("event") == "message") NotifyPollWorker.poll(this)
                    }
                }
            } catch (_: Exception) {
            }
            // Stream dropped or server unreachable: reconnect shortly.
            try {
                Thread.sleep(5000)
            } catch (_: InterruptedException) {
            }
        }
    }

    override fun onDestroy() {
        running = false
        // Cancelling the call ends the blocked read, and the interrupt cuts the sleep short, so
        // the loop sees running false and exits.
        call?.cancel()
        listener?.interrupt()
        super.onDestroy()
    }

    companion object {
        fun start(ctx: Context) =
            ContextCompat.startForegroundService(ctx, Intent(ctx, NtfyListenerService::class.java))
    }
}
