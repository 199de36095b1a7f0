package report.effective.workdesk

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class NotifyPollWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result = try {
        poll(applicationContext)
        Result.success()
    } catch (_: Exception) {
        Result.retry()
    }

    companion object {

        private val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        // The portal's address; the system property points it elsewhere (tests, the stand-in).
        private fun api() =
            System.getProperty("workdesk.portal", "https://deskportal.example") + "/WORKDESK/api"

        /** Registers this device with the portal (again, if it already knows it) and returns its ntfy topic. */
        fun registerIfNeeded(ctx: Context): String {
            val body = FormBody.Builder().add("device_id", Prefs.deviceId(ctx)).build()
            return call(Request.Builder().url("${api()}/mobile_register.php").post(body).build())
                .getString("topic")
        }

        /** Shows the portal's notifications after the stored cursor, once each. Throws on failure. */
        @Synchronized
        fun poll(ctx: Context) {
            val url = "${api()}/mobile_poll.php".toHttpUrl().newBuilder()
                .addQueryParameter("device_id", Prefs.deviceId(ctx))
                .addQueryParameter("since", Prefs.lastPollCursor(ctx))
                .addQueryParameter("since_id", Prefs.lastPollId(ctx))
                .build()
            val items = call(Request.Builder().url(url).get().build()).getJSONArray("items")
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                Notifier.showAlert(
                    ctx,
                    item.getInt("id"),
                    item.optString("title"),
                    item.optString("text"),
                    item.optString("url"),
                    WorkdeskApp.CHANNEL_ALERTS,
                )
                Prefs.setLastPollCursor(ctx, item.getString("created_at"))
                Prefs.setLastPollId(ctx, item.getString("id"))
            }
        }

        private fun call(req: Request): JSONObject = client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("portal HTTP ${resp.code}")
            JSONObject(raw)
        }
    }
}
