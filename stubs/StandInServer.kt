/*
 * Stand-in for the app's servers, state in memory: the update server, the portal's device API and
 * ntfy's JSON stream. /stub/release and /stub/notify feed it (see the README).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val topics = HashMap<String, String>() // device id -> ntfy topic
    private val items = mutableListOf<Pair<String, JSONObject>>() // device id, notification
    private var release: JSONObject? = null
    private var apk = ByteArray(0)
    private var lastId = 0

    // ntfy topic -> the messages for the listener on its stream
    val streams = ConcurrentHashMap<String, LinkedBlockingQueue<String>>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/", ::handle)
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        val q = params(ex.requestURI.rawQuery) + if (path == "/stub/release") emptyMap() else params(String(body))
        val out = JSONObject().put("ok", true)
        synchronized(this) {
            when (path) {
                "/stub/release" -> {
                    apk = body
                    release = JSONObject(out.toString()).put("versionCode", q.getValue("code").toInt())
                        .put("versionName", q["name"]).put("changelog", q["changelog"].orEmpty())
                        .put("apkUrl", "$url/WORKDESK/apk/workdesk-${q["code"]}.apk")
                }
                "/stub/notify" -> {
                    val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
                    for ((device, topic) in topics) {
                        items += device to JSONObject().put("id", ++lastId).put("created_at", now)
                            .put("title", q["title"]).put("text", q["text"]).put("url", q["url"])
                        streams[topic]?.put(JSONObject().put("event", "message").put("message", q["text"]).toString())
                    }
                }
                "/WORKDESK/api/mobile_version.php" -> release?.let { return send(ex, 200, it) } ?: out.put("ok", false)
                release?.getString("apkUrl")?.removePrefix(url) -> return send(ex, 200, apk)
                "/WORKDESK/api/mobile_register.php" ->
                    out.put("topic", topics.getOrPut(q.getValue("device_id")) { "wd-" + UUID.randomUUID() })
                "/WORKDESK/api/mobile_poll.php" -> {
                    val since = q["since"].orEmpty()
                    val sinceId = q["since_id"]?.toIntOrNull() ?: 0
                    out.put("items", JSONArray(items.filter { (device, n) ->
                        val at = n.getString("created_at")
                        device == q["device_id"] && (at > since || at == since && n.getInt("id") > sinceId)
                    }.map { it.second }))
                }
                else -> if (!path.endsWith("/json")) return send(ex, 404, out.put("ok", false))
            }
        }
        if (path.endsWith("/json")) listen(ex, path.drop(1).removeSuffix("/json")) else send(ex, 200, out)
    }

    // Holds the stream open and writes each message for the topic as a line, until the listener goes.
    private fun listen(ex: HttpExchange, topic: String) {
        val queue = LinkedBlockingQueue<String>()
        // Each new listener replaces the queue for its topic, so only the newest stream gets
        // messages, unlike ntfy, which delivers each message to every subscriber of the topic.
        streams[topic] = queue
        // Nothing is written until a message arrives, unlike ntfy, whose stream begins with an
        // open event and sends keepalive events.
        ex.sendResponseHeaders(200, 0)
        while (true) {
            ex.responseBody.write((queue.take() + "\n").toByteArray())
            ex.responseBody.flush()
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: Any) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun params(raw: String?) = raw.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}

fun main() = println("Stand-in server at " + StandInServer(8080).url)
