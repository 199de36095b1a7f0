package report.effective.workdesk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Listens on this device's ntfy topic and polls the portal for each pushed message. */
class NtfyListenerService : Service() {

    private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build()

    @Volatile private var running = true
    @Volatile private var call: Call? = null
    private var listener: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = NotificationCompat.Builder(this, WorkdeskApp.CHANNEL_PUSH_SVC)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(getString(R.string.channel_push_svc))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, n)
        if (listener == null) listener = thread(name = "ntfy-listener") { listen() }
        return START_STICKY
    }

    private fun listen() {
        val ntfy = System.getProperty("workdesk.ntfy", "https://ntfy.deskportal.example")
        while (running) {
            try {
                val topic = NotifyPollWorker.registerIfNeeded(this)
                val c = client.newCall(Request.Builder().url("$ntfy/$topic/json").build())
                call = c
                c.execute().use { resp ->
                    val lines = resp.body!!.source()
                    while (running) {
                        val line = lines.readUtf8Line() ?: break
                        if (line.isNotBlank() && JSONObject(line).optString("event") == "message") {
                            NotifyPollWorker.poll(this)
                        }
                    }
                }
            } catch (_: Exception) {
                // The stream dropped or the server is unreachable: reconnect below.
            }
            try {
                Thread.sleep(RECONNECT_MS)
            } catch (_: InterruptedException) {
            }
        }
    }

    override fun onDestroy() {
        running = false
        call?.cancel()
        listener?.interrupt()
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 9002
        private const val RECONNECT_MS = 5000L

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, NtfyListenerService::class.java))
        }
    }
}
