/*
 * Keeps small per-install values in one private SharedPreferences file: a lazily created device
 * id, a pair of poll cursor strings, and the version code of a dismissed update. Every accessor
 * reopens the file through p and writes with apply, so the disk write is asynchronous.
 */
package report.effective.workdesk

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object Prefs {

    private const val NAME = "workdesk_prefs"

    private fun p(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun deviceId(ctx: Context): String {
        val sp = p(ctx)
        val existing = sp.getString("device_id", null)
        // A blank stored id counts as missing and is replaced by a fresh random UUID.
        if (!existing.isNullOrBlank()) return existing
        val id = UUID.randomUUID().toString()
        sp.edit().putString("device_id", id).apply()
        return id
    }

    fun lastPollCursor(ctx: Context): String =
        p(ctx).getString("poll_since", "") ?: ""

    fun setLastPollCursor(ctx: Context, ts: String) {
        p(ctx).edit().putString("poll_since", ts).apply()
    }

    fun lastPollId(ctx: Context): String =
        p(ctx).getString("poll_since_id", "") ?: ""

    fun setLastPollId(ctx: Context, id: String) {
        p(ctx).edit().putString("poll_since_id", id).apply()
    }

    fun dismissUpdateVersion(ctx: Context, code: Int) {
        p(ctx).edit().putInt("dismissed_update", code).apply()
    }

    /**
     * Returns 0 when nothing was dismissed.
     */
    fun dismissedUpdateVersion(ctx: Context): Int =
        p(ctx).getInt("dismissed_update", 0)
}
