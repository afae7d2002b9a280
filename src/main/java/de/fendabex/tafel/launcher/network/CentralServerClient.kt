/*
 * Keeps this launcher's enrollment settings in private SharedPreferences and talks to a central
 * HTTP server to fetch bootstrap state and school lists, register the board, send heartbeats,
 * acknowledge commands and upload diagnostics. Every network call is queued on one single-thread
 * executor, so requests run one at a time in submission order. Each callback runs on that worker
 * thread, not on the caller's thread. Bootstrap responses are cached so loadCachedState can
 * rebuild state offline, and a locally saved custom profile replaces the server's profile in both
 * paths. The POST endpoints share postJson, which turns non-2xx replies into exceptions that
 * runCatching hands to the callbacks.
 */
package de.fendabex.tafel.launcher.network

import android.content.Context
import android.content.SharedPreferences
import de.fendabex.tafel.launcher.BuildConfig
import de.fendabex.tafel.launcher.model.BoardProfile
import de.fendabex.tafel.launcher.model.HardwareKeyCapture
import de.fendabex.tafel.launcher.model.LauncherBootstrapState
import de.fendabex.tafel.launcher.model.MdmCommand
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CentralServerClient(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("tafel.launcher.config", Context.MODE_PRIVATE)
    /**
     * One worker thread means a slow request delays every later call, including heartbeats, until
     * its 5 s connect and 6 s read timeouts run out.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // Generated once and persisted on first access
    val deviceId: String
        get() {
            // A blank stored value counts as missing, so a new UUID is generated and stored in its
            // place.
            val stored = prefs.getString("device_id", null)
            if (!stored.isNullOrBlank()) {
                return stored
            }
            val generated = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", generated).apply()
            return generated
        }

    var selectedSchoolId: String
        get() = prefs.getString("selected_school_id", "") ?: ""
        set(value) {
            prefs.edit().putString("selected_school_id", value.trim()).apply()
        }

    var selectedSchoolName: String
        get() = prefs.getString("selected_school_name", "") ?: ""
        set(value) {
            prefs.edit().putString("selected_school_name", value.trim()).apply()
        }

    var boardName: String
        get() {
            val stored = prefs.getString("board_name", null)
            if (!stored.isNullOrBlank()) {
                return stored
            }
            // Derived from the room when no name is stored; for example, room "B12" gives "Tafel
            // B12", and an empty room gives "Tafel " with a trailing space.
            return "Tafel $selectedRoom"
        }
        set(value) {
            prefs.edit().putString("board_name", value.trim()).apply()
        }

    var enrollmentPassword: String
        get() = prefs.getString("enrollment_password", "") ?: ""
        set(value) {
            // Unlike the other setters, the password is stored exactly as given, without trimming.
            prefs.edit().putString("enrollment_password", value).apply()
        }

    var serverUrl: String
        get() = prefs.getString("server_url", "https://boardcontrol.school.example") ?: "https://boardcontrol.school.example"
        set(value) {
            prefs.edit().putString("server_url", value.trim().trimEnd('/')).apply()
        }

    var selectedRoom: String
        get() = prefs.getString("selected_room", "") ?: ""
        set(value) {
            prefs.edit().putString("selected_room", value.trim()).apply()
        }

    var selectedProfileId: String?
        get() = prefs.getString("selected_profile_id", null)
        set(value) {
            // Writing null removes the key, so the getter returns null again.
            prefs.edit().putString("selected_profile_id", value).apply()
        }

    fun loadCachedState(): LauncherBootstrapState {
        val raw = prefs.getString("cached_bootstrap", null)
        // Starts from the room-based fallback, and any missing or unparseable cache silently keeps
        // it.
        var state = LauncherBootstrapState.fallbackDefault(selectedRoom)
        if (!raw.isNullOrBlank()) {
            try {
                state = LauncherBootstrapState.fromJson(JSONObject(raw))
            } catch (_: Exception) {
            }
        }
        // The key prefers the explicitly selected profile id over the cached profile's id; with
        // selectedProfileId "p7" it reads "custom_profile_p7".
        val customProfileRaw = prefs.getString("custom_profile_${selectedProfileId ?: state.profile.id}", null)
        if (!customProfileRaw.isNullOrBlank()) {
            return try {
                state.copy(profile = BoardProfile.fromJson(JSONObject(customProfileRaw)))
            } catch (_: Exception) {
                state
            }
        }
        return state
    }

    fun saveLocalProfile(profile: BoardProfile) {
        // Selecting the id here makes loadCachedState and fetchBootstrapAsync send or look up this
        // profile from now on.
        selectedProfileId = profile.id
        prefs.edit()
            .putString("custom_profile_${profile.id}", profile.toJson().toString())
            .apply()
    }

    fun fetchBootstrapAsync(
        room: String = selectedRoom,
        manualClass: String? = null,
        onResult: (Result<LauncherBootstrapState>) -> Unit
    ) {
        // The room default is read on the caller's thread when the call is made, while the other
        // preferences are read later on the worker thread.
        executor.execute {
            val result = runCatching {
                val query = buildString {
                    append("room=")
                    append(URLEncoder.encode(room, "UTF-8"))
                    append("&school_id=").append(URLEncoder.encode(selectedSchoolId, "UTF-8"))
                    append("&device_id=").append(URLEncoder.encode(deviceId, "UTF-8"))
                    // Profile id and class name are added only when they are non-blank; room,
                    // school and device id are always sent, even if empty.
                    selectedProfileId?.takeIf { it.isNotBlank() }?.let {
                        append("&profile_id=").append(URLEncoder.encode(it, "UTF-8"))
                    }
                    manualClass?.takeIf { it.isNotBlank() }?.let {
                        append("&class_name=").append(URLEncoder.encode(it, "UTF-8"))
                    }
                }
                val urlStr = serverUrl.trimEnd('/') + "/api/launcher/bootstrap?" + query
                val conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 6000
                conn.setRequestProperty("Accept", "application/json")
                try {
                    val code = conn.responseCode
                    // A non-2xx reply throws before the cache is touched, so the previous cached
                    // bootstrap survives failed requests.
                    if (code !in 200..299) throw IllegalStateException("HTTP $code")
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    // The raw body is cached before parsing, so a 2xx body that fails to parse
                    // still replaces the cache, and loadCachedState then falls back to the default
                    // state.
                    prefs.edit().putString("cached_bootstrap", body).apply()
                    val parsed = LauncherBootstrapState.fromJson(JSONObject(body))

                    // Check for custom local profile override
                    val customProfileRaw = prefs.getString("custom_profile_${parsed.profile.id}", null)
                    if (!customProfileRaw.isNullOrBlank()) {
                        try {
                            parsed.copy(profile = BoardProfile.fromJson(JSONObject(customProfileRaw)))
                        } catch (_: Exception) {
                            parsed
                        }
                    } else {
                        parsed
                    }
                } finally {
                    conn.disconnect()
                }
            }
            // Delivers success or any thrown exception, including parse errors, as a Result on the
            // executor thread.
            onResult(result)
        }
    }

    fun fetchSchoolsAsync(onResult: (Result<List<SchoolItem>>) -> Unit) {
        executor.execute {
            val result = runCatching {
                val urlStr = serverUrl.trimEnd('/') + "/api/launcher/schools"
                val conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 6000
                conn.setRequestProperty("Accept", "application/json")
                try {
                    val code = conn.responseCode
                    if (code !in 200..299) throw IllegalStateException("HTTP $code")
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    // A missing "schools" array gives an empty list, entries that are not objects
                    // are dropped, and missing fields become empty strings.
                    val schoolsArray = JSONObject(body).optJSONArray("schools") ?: JSONArray()
                    (0 until schoolsArray.length()).mapNotNull { i ->
                        schoolsArray.optJSONObject(i)?.let { item ->
                            SchoolItem(
                                item.optString("id", ""),
                                item.optString("name", ""),
                                item.optString("city", ""),
                                item.optString("accentColor", "")
                            )
                        }
                    }
                } finally {
                    conn.disconnect()
                }
            }
            onResult(result)
        }
    }

    fun registerBoardAsync(
        schoolId: String,
        password: String,
        room: String,
        name: String,
        hardwareInfo: JSONObject,
        onResult: (Result<JSONObject>) -> Unit
    ) {
        executor.execute {
            val result = runCatching {
                val payload = JSONObject()
                    .put("school_id", schoolId)
                    .put("password", password)
                    .put("room", room)
                    .put("name", name)
                    .put("device_id", deviceId)
                    .put("hardware_info", hardwareInfo)
                    .put("app_version", BuildConfig.VERSION_NAME)
                val urlStr = serverUrl.trimEnd('/') + "/api/launcher/register"
                val response = postJson(urlStr, payload)
                // A 2xx reply can still fail when the server reports status "error"; its message,
                // or a fixed German default, becomes the exception text.
                if (response.optString("status") == "error") {
                    throw IllegalStateException(response.optString("message", "Anmeldung fehlgeschlagen"))
                }
                // Local settings are written only after the server accepted the registration, so a
                // failed attempt leaves the previous enrollment intact.
                selectedSchoolId = schoolId
                selectedRoom = room
                // Takes the server's device name when present and falls back to the name that was
                // submitted.
                boardName = response.optJSONObject("device")?.optString("name", name) ?: name
                response.optJSONObject("school")?.let {
                    // Keeps the current school name if the response has no "name" field.
                    selectedSchoolName = it.optString("name", selectedSchoolName)
                }
                enrollmentPassword = password
                response
            }
            onResult(result)
        }
    }

    fun sendHeartbeatAsync(
        room: String,
        profileId: String,
        activeInput: String,
        hardwareInfo: JSONObject,
        volume: Int? = null,
        screenOn: Boolean = true,
        onCommandsReceived: ((List<MdmCommand>) -> Unit)? = null
    ) {
        executor.execute {
            // Failures are caught and dropped: no callback reports a failed heartbeat.
            runCatching {
                val payload = JSONObject()
                    .put("device_id", deviceId)
                    .put("school_id", selectedSchoolId)
                    .put("name", boardName)
                    .put("room", room)
                    .put("profile_id", profileId)
                    .put("active_input", activeInput)
                    .put("app_version", BuildConfig.VERSION_NAME)
                    .put("screen_on", screenOn)
                    .put("hardware_info", hardwareInfo)
                // The volume field is left out entirely when it is unknown, rather than sent as
                // null.
                if (volume != null) {
                    payload.put("volume", volume)
                }
                val urlStr = serverUrl.trimEnd('/') + "/api/launcher/heartbeat"
                // A missing "pendingCommands" array is treated as no commands, and non-object
                // entries are skipped.
                val commandsArray = postJson(urlStr, payload).optJSONArray("pendingCommands") ?: JSONArray()
                val commands = (0 until commandsArray.length()).mapNotNull { i ->
                    commandsArray.optJSONObject(i)?.let { MdmCommand.fromJson(it) }
                }
                // The callback fires only when at least one command was parsed, and it runs on the
                // executor thread.
                if (commands.isNotEmpty() && onCommandsReceived != null) {
                    onCommandsReceived(commands)
                }
            }
        }
    }

    fun sendAckCommandAsync(commandId: String, status: String, errorMessage: String? = null, onResult: ((Result<Unit>) -> Unit)? = null) {
        executor.execute {
            val result = runCatching {
                // The command id goes only into the URL path; the body carries just the status and
                // the optional error text.
                val payload = JSONObject().put("status", status)
                if (!errorMessage.isNullOrBlank()) {
                    payload.put("error_message", errorMessage)
                }
                val urlStr = serverUrl.trimEnd('/') + "/api/launcher/commands/${commandId}"
                postJson(urlStr, payload)
                Unit
            }
            // The callback is optional, so an acknowledgement can be sent without waiting for its
            // outcome.
            onResult?.invoke(result)
        }
    }

    fun uploadDiagnosticsProfileAsync(
        room: String,
        profile: BoardProfile,
        captures: List<HardwareKeyCapture>,
        hardwareInfo: JSONObject,
        onResult: (Result<String>) -> Unit
    ) {
        executor.execute {
            val result = runCatching {
                val payload = JSONObject()
                    .put("room", room)
                    .put("save_profile", true)
                    .put("profile", profile.toJson())
                    .put("captured_keys", JSONArray(captures.map { it.toJson() }))
                    .put("hardware_info", hardwareInfo)
                val urlStr = serverUrl.trimEnd('/') + "/api/launcher/diagnostics"
                // Falls back to the local profile's id when the server does not return a
                // "profileId".
                postJson(urlStr, payload).optString("profileId", profile.id)
            }
            onResult(result)
        }
    }

    /**
     * Sends the payload as UTF-8 JSON and returns the parsed reply, or throws
     * IllegalStateException for any non-2xx status.
     */
    @Throws(IOException::class, JSONException::class)
    private fun postJson(urlStr: String, payload: JSONObject): JSONObject {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 5000
        conn.readTimeout = 6000
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Accept", "application/json")
        try {
            // The writer is closed before responseCode is read, so the full body has been written
            // by the time the response is awaited.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                // The error stream can be null, in which case the message falls back to the status
                // code.
                val err = conn.errorStream?.bufferedReader()?.use { it.readText() }
                // Prefer the server's "message" field, fall back to the raw body or status code
                val message = try {
                    // For example, {"message":"bad"} gives "bad", JSON without "message" gives the
                    // raw body, a non-JSON body such as "oops" throws here and the catch yields
                    // "oops", and an empty body gives "HTTP 500".
                    if (!err.isNullOrBlank()) JSONObject(err).optString("message", err) else "HTTP $code"
                } catch (_: Exception) {
                    err ?: "HTTP $code"
                }
                throw IllegalStateException(message)
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // An empty 2xx body becomes an empty object, so callers' opt lookups return their
            // defaults instead of failing.
            return if (body.isNotBlank()) JSONObject(body) else JSONObject()
        } finally {
            // The connection is released on every path, including thrown errors.
            conn.disconnect()
        }
    }
}
