/*
 * Fetches this device's notifications from the portal and posts each as an alert, either as a
 * WorkManager job or when called directly. doWork wraps poll and turns any exception into a retry.
 * registerIfNeeded and poll share one OkHttpClient and the call helper, which throws on any
 * non-2xx status. poll resumes from a cursor kept in Prefs, made of a creation time plus an id,
 * and moves it forward after each item it shows.
 */
package report.effective.workdesk

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class NotifyPollWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    /**
     * Any failure, whether network, HTTP status or JSON, yields retry, so WorkManager runs the
     * worker again later.
     */
    override fun doWork(): Result = try {
        poll(applicationContext)
        Result.success()
    } catch (_: Exception) {
        Result.retry()
    }

    companion object {
        private val client = OkHttpClient()

        /**
         * The workdesk.portal system property overrides the base URL; the tests use it to point at
         * their server.
         */
        private fun api() = System.getProperty("workdesk.portal", "https://deskportal.example") + "/WORKDESK/api"

        // Makes sure the portal knows this device; returns the device's ntfy topic.
        fun registerIfNeeded(ctx: Context): String {
            val form = FormBody.Builder().add("device_id", Prefs.deviceId(ctx)).build()
            return call(Request.Builder().url("${api()}/mobile_register.php").post(form).build()).getString("topic")
        }

        // Shows the portal's notifications after the stored cursor, each once; throws when the portal fails.
        @Synchronized
        fun poll(ctx: Context) {
            // The companion is locked for the whole poll, so the worker and the push listener take
            // turns and never both read the same cursor and show an item twice.
            val url = "${api()}/mobile_poll.php".toHttpUrl().newBuilder()
                .addQueryParameter("device_id", Prefs.deviceId(ctx))
                .addQueryParameter("since", Prefs.lastPollCursor(ctx))
                .addQueryParameter("since_id", Prefs.lastPollId(ctx))
                .build()
            val items = call(Request.Builder().url(url).build()).getJSONArray("items")
            for (i in 0 until items.length()) {
                val n = items.getJSONObject(i)
                val id = n.getInt("id")
                Notifier.showAlert(ctx, id, n.optString("title"), n.optString("text"), n.optString("url"), WorkdeskApp.CHANNEL_ALERTS)
                // The cursor is saved per item, right after it is shown. If a later item throws,
                // the next poll resumes after the last shown one instead of repeating the batch.
                Prefs.setLastPollCursor(ctx, n.getString("created_at"))
                Prefs.setLastPollId(ctx, id.toString())
            }
        }

        private fun call(req: Request) = client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("portal HTTP ${resp.code}")
            // The whole body is read into a JSONObject, which throws if it is not a JSON object;
            // body!! throws if there is no body.
            JSONObject(resp.body!!.string())
        }
    }
}
