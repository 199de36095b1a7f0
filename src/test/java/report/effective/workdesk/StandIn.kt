package report.effective.workdesk

import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** Starts a stand-in server and points the app's update, portal and ntfy addresses at it. */
fun standIn(): StandInServer = StandInServer().also { server ->
    listOf("updates", "portal", "ntfy").forEach { System.setProperty("workdesk.$it", server.url) }
}

/** POSTs to the stand-in, as its README does with curl. */
fun post(url: String, body: ByteArray = ByteArray(0)) {
    OkHttpClient().newCall(Request.Builder().url(url).post(body.toRequestBody()).build()).execute().close()
}

/** Runs the main looper until [done] holds, for at most [ms]; false when it never did. */
fun waitFor(ms: Long = 5000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}
