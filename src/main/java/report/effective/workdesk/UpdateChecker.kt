/*
 * Checks a server for a newer app build, downloads its APK into the cache and hands it to the
 * system installer. fetchLatest and downloadApk make blocking calls on one shared OkHttp client,
 * so callers must keep them off the main thread. downloadApk takes the AppRelease that fetchLatest
 * returns, and installApk takes the File that downloadApk returns. Rejected responses come back as
 * null, while I/O and JSON parse errors propagate as exceptions.
 */
package report.effective.workdesk

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object UpdateChecker {

    private const val TAG = "WorkdeskUpdate"

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun fetchLatest(): AppRelease? {
        val req = Request.Builder()
            .url(System.getProperty("workdesk.updates", "https://updates.example") + "/WORKDESK/api/mobile_version.php")
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                Log.w(TAG, "version HTTP ${resp.code}")
                return null
            }
            val json = JSONObject(raw)
            // Gives up here only when ok is explicitly false and versionCode is absent, because a
            // missing ok defaults to true.
            if (!json.optBoolean("ok", true) && !json.has("versionCode")) return null
            val code = json.optInt("versionCode", 0)
            val name = json.optString("versionName", "")
            val url = json.optString("apkUrl", "")
            // A release needs a positive code and a URL; for example, versionCode 0 or an empty
            // apkUrl gives null.
            if (code <= 0 || url.isBlank()) return null
            return AppRelease(code, name, url, json.optString("changelog", ""))
        }
    }

    fun downloadApk(ctx: Context, release: AppRelease): File? {
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        // The name carries the version code, so fetching the same release again overwrites the
        // earlier file.
        val out = File(dir, "workdesk-${release.versionCode}.apk")
        val req = Request.Builder().url(release.apkUrl).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body ?: return null
            FileOutputStream(out).use { fos ->
                body.byteStream().copyTo(fos)
            }
        }
        // A missing or zero-length file is treated as a failed download.
        return out.takeIf { it.exists() && it.length() > 0 }
    }

    fun installApk(ctx: Context, apk: File) {
        val uri = FileProvider.getUriForFile(
            ctx,
            "${ctx.packageName}.fileprovider",
            apk,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets a non-Activity context start the installer, and the read grant lets
            // the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(intent)
    }
}
