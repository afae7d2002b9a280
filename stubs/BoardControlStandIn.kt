// Stand-in for the BoardControl central server (the real one commands many boards and is not
// rebuilt here): a small HTTP server on 127.0.0.1 for the tests and the start. It computes its
// answers from stubs/boardcontrol-data.json and from what the boards send; commands are queued and
// the recorded requests are read through its Kotlin members.
package boardcontrol

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class BoardControlStandIn {
    private val data = JSONObject(File("stubs/boardcontrol-data.json").readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val queued = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val profiles = ConcurrentHashMap<String, JSONObject>()
    private val commandIds = AtomicInteger(1)

    /** Registered boards by device id. */
    val devices = ConcurrentHashMap<String, JSONObject>()
    val heartbeats = CopyOnWriteArrayList<JSONObject>()
    /** The last acknowledgement of each command. */
    val acks = ConcurrentHashMap<String, JSONObject>()
    val diagnostics = CopyOnWriteArrayList<JSONObject>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Queues a command for the board's next heartbeat and returns its id. */
    fun queueCommand(deviceId: String, type: String, payload: JSONObject): String {
        val id = "cmd-${commandIds.getAndIncrement()}"
        queued.getOrPut(deviceId) { CopyOnWriteArrayList() } += JSONObject().put("id", id).put("type", type).put("payload", payload)
        return id
    }

    /** Serves the bytes under /files/<name> and returns their address. */
    fun serveFile(name: String, bytes: ByteArray): String {
        files[name] = bytes
        return "$url/files/$name"
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        try {
            val body = if (exchange.requestMethod == "POST") {
                JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
            } else JSONObject()
            when {
                path == "/api/launcher/schools" -> send(exchange, 200, JSONObject().put("schools", JSONArray(schools().map {
                    JSONObject().put("id", it.getString("id")).put("name", it.getString("name"))
                        .put("city", it.getString("city")).put("accentColor", it.getString("accentColor"))
                })))
                path == "/api/launcher/register" -> register(exchange, body)
                path == "/api/launcher/bootstrap" -> send(exchange, 200, bootstrap(query(exchange.requestURI.rawQuery)))
                path == "/api/launcher/heartbeat" -> {
                    heartbeats += body
                    val pending = queued.remove(body.optString("device_id")).orEmpty()
                    send(exchange, 200, JSONObject().put("pendingCommands", JSONArray(pending)))
                }
                path.startsWith("/api/launcher/commands/") -> {
                    acks[path.substringAfterLast('/')] = body
                    send(exchange, 200, JSONObject().put("status", "ok"))
                }
                path == "/api/launcher/diagnostics" -> {
                    val profile = body.getJSONObject("profile")
                    profiles[profile.getString("id")] = profile
                    diagnostics += body
                    send(exchange, 200, JSONObject().put("status", "ok").put("profileId", profile.getString("id")))
                }
                path.startsWith("/files/") && files.containsKey(path.removePrefix("/files/")) -> {
                    val bytes = files.getValue(path.removePrefix("/files/"))
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                }
                else -> error(exchange, 404, "Unbekannte Adresse $path")
            }
        } catch (e: Exception) {
            error(exchange, 400, "Ungültige Anfrage: ${e.message}")
        }
    }

    private fun register(exchange: HttpExchange, body: JSONObject) {
        val school = schools().firstOrNull { it.getString("id") == body.optString("school_id") }
            ?: return error(exchange, 404, "Unbekannte Schule")
        if (school.getString("password") != body.optString("password")) {
            return error(exchange, 403, "Falsches Anmeldepasswort für ${school.getString("name")}")
        }
        val name = body.optString("name").ifBlank { "Tafel ${body.optString("room")}" }
        body.remove("password")
        devices[body.getString("device_id")] = body.put("name", name)
        send(exchange, 200, JSONObject().put("status", "ok")
            .put("device", JSONObject().put("name", name))
            .put("school", JSONObject().put("name", school.getString("name"))))
    }

    /** The day of one room: its class (or the class asked for), its lessons and changes. */
    private fun bootstrap(query: Map<String, String>): JSONObject {
        val roomClasses = data.getJSONObject("rooms")
        val rooms = roomClasses.keys().asSequence().toList()
        val room = query["room"].takeUnless { it.isNullOrBlank() } ?: rooms.first()
        val detectedClass = roomClasses.optString(room, "")
        val schoolClass = query["class_name"].takeUnless { it.isNullOrBlank() } ?: detectedClass
        val period = data.getInt("activePeriod")
        val allLessons = objects(data.getJSONArray("lessons"))
        val lessons = allLessons.filter { it.getString("schoolClass") == schoolClass }
        val substitutions = objects(data.getJSONArray("substitutions"))
        val school = schools().firstOrNull { it.getString("id") == query["school_id"] } ?: schools().first()
        return JSONObject()
            .put("room", room)
            .put("rooms", JSONArray(rooms))
            .put("activePeriod", period)
            .put("activeClass", schoolClass)
            .put("detectedClass", detectedClass)
            .put("knownClasses", JSONArray(allLessons.map { it.getString("schoolClass") }.distinct()))
            .putOpt("currentLesson", lessons.firstOrNull { it.getInt("period") == period })
            .putOpt("nextLesson", lessons.firstOrNull { it.getInt("period") == period + 1 })
            .put("classSubstitutions", JSONArray(substitutions.filter { it.getString("className") == schoolClass }))
            .put("roomSubstitutions", JSONArray(substitutions.filter { it.getString("room") == room || it.optString("replacementRoom") == room }))
            .put("announcements", data.getJSONArray("announcements"))
            .put("branding", JSONObject().put("schoolName", school.getString("name"))
                .put("systemTitle", school.getString("systemTitle")).put("subTitle", school.getString("subTitle"))
                .put("accentColor", school.getString("accentColor")))
            .putOpt("profile", query["profile_id"]?.let { profiles[it] })
    }

    private fun schools() = objects(data.getJSONArray("schools"))

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun error(exchange: HttpExchange, code: Int, message: String) =
        send(exchange, code, JSONObject().put("status", "error").put("message", message))

    private fun send(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
