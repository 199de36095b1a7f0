/*
 * Stand-in server for tries and tests on this machine. It stands in for the three servers that the
 * app talks to: the update server (WORKDESK/api/mobile_version.php and the APK), the Workdesk
 * portal's device API (WORKDESK/api/mobile_register.php, mobile_poll.php) and ntfy (a JSON stream
 * a topic, GET /TOPIC/json). All state is in memory. Feeding it:
 *   POST /stub/release?code=5&name=1.2.0&changelog=...   body: the APK's bytes
 *   POST /stub/notify?title=...&text=...&url=...         queued and pushed to every registered device
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StandInServerKt [-Dexec.args=PORT]
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(port: Int = 0) {

    private class Release(val code: Int, val name: String, val changelog: String, val apk: ByteArray)
    private class Item(val id: Long, val createdAt: String, val json: JSONObject)
    private class Device(val topic: String, val items: MutableList<Item> = CopyOnWriteArrayList())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val devices = HashMap<String, Device>()
    private val streams = HashMap<String, MutableList<LinkedBlockingQueue<String>>>()
    private var release: Release? = null
    private var lastId = 0L

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 500, JSONObject().put("ok", false).put("error", e.toString()))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The topics that have a listener on their stream now. */
    @Synchronized
    fun listenedTopics() = streams.filterValues { it.isNotEmpty() }.keys.toSet()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = params(ex.requestURI.rawQuery) + if (ex.requestMethod == "POST" && !path.startsWith("/stub/release")) {
            params(String(ex.requestBody.readBytes()))
        } else {
            emptyMap()
        }
        val r = release
        when {
            path == "/stub/release" -> synchronized(this) {
                release = Release(q.getValue("code").toInt(), q["name"].orEmpty(), q["changelog"].orEmpty(), ex.requestBody.readBytes())
                reply(ex, 200, JSONObject().put("ok", true))
            }
            path == "/stub/notify" -> reply(ex, 200, JSONObject().put("ok", true).put("devices", addNotification(q)))
            path == "/WORKDESK/api/mobile_version.php" -> reply(
                ex,
                200,
                if (r == null) {
                    JSONObject().put("ok", false).put("error", "no release published")
                } else {
                    JSONObject().put("ok", true).put("versionCode", r.code).put("versionName", r.name)
                        .put("apkUrl", "$url/WORKDESK/apk/workdesk-${r.code}.apk").put("changelog", r.changelog)
                },
            )
            r != null && path == "/WORKDESK/apk/workdesk-${r.code}.apk" -> {
                ex.sendResponseHeaders(200, r.apk.size.toLong())
                ex.responseBody.use { it.write(r.apk) }
            }
            path == "/WORKDESK/api/mobile_register.php" -> synchronized(this) {
                val device = devices.getOrPut(q.getValue("device_id")) { Device("wd-" + UUID.randomUUID()) }
                reply(ex, 200, JSONObject().put("ok", true).put("topic", device.topic))
            }
            path == "/WORKDESK/api/mobile_poll.php" -> {
                val since = q["since"].orEmpty()
                val sinceId = q["since_id"]?.toLongOrNull() ?: 0
                val items = synchronized(this) { devices[q["device_id"]]?.items.orEmpty() }
                    .filter { it.createdAt > since || (it.createdAt == since && it.id > sinceId) }
                reply(ex, 200, JSONObject().put("ok", true).put("items", JSONArray(items.map { it.json })))
            }
            path.endsWith("/json") && ex.requestMethod == "GET" -> stream(ex, path.removePrefix("/").removeSuffix("/json"))
            else -> reply(ex, 404, JSONObject().put("ok", false).put("error", "not found"))
        }
    }

    @Synchronized
    private fun addNotification(q: Map<String, String>): Int {
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        for (device in devices.values) {
            val id = ++lastId
            device.items += Item(
                id,
                now,
                JSONObject().put("id", id).put("created_at", now).put("title", q["title"].orEmpty())
                    .put("text", q["text"].orEmpty()).put("url", q["url"].orEmpty()),
            )
            val msg = JSONObject().put("id", "m$id").put("time", System.currentTimeMillis() / 1000)
                .put("event", "message").put("topic", device.topic).put("message", q["text"].orEmpty())
            streams[device.topic]?.forEach { it += msg.toString() }
        }
        return devices.size
    }

    // ntfy's JSON stream: an "open" event, then one JSON object a line, with keepalives between.
    private fun stream(ex: HttpExchange, topic: String) {
        val queue = LinkedBlockingQueue<String>()
        synchronized(this) { streams.getOrPut(topic) { CopyOnWriteArrayList() } += queue }
        ex.responseHeaders.add("Content-Type", "application/x-ndjson")
        ex.sendResponseHeaders(200, 0)
        try {
            ex.responseBody.use { out ->
                var line: String? = JSONObject().put("event", "open").put("topic", topic).toString()
                while (true) {
                    out.write(((line ?: JSONObject().put("event", "keepalive").toString()) + "\n").toByteArray())
                    out.flush()
                    line = queue.poll(5, TimeUnit.SECONDS)
                }
            }
        } catch (_: Exception) {
            // The listener went away.
        } finally {
            synchronized(this) { streams[topic]?.remove(queue) }
        }
    }

    private fun reply(ex: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}

fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in server at ${server.url}")
    Thread.currentThread().join()
}
