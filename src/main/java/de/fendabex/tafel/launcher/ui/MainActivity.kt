/*
 * Builds the board's home screen in code and drives it from a LauncherBootstrapState. onCreate
 * shows the cached state at once, then reload asks the server, and render rebuilds every view from
 * whatever state results. Choosing a room, a class, an input or a quick-start app changes a field
 * and calls render again. Front-panel keys reach onKeyDown and are mapped to ButtonAction values
 * through the profile, but while the diagnostics dialog is open they are recorded instead. While
 * the activity is resumed, a self-reposting runnable sends a heartbeat every minute, and any
 * install_app commands it returns are downloaded and committed to the package installer.
 */
package de.fendabex.tafel.launcher.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.media.tv.TvView
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import de.fendabex.tafel.launcher.hardware.AppLaunchManager
import de.fendabex.tafel.launcher.hardware.TvInputController
import de.fendabex.tafel.launcher.mdm.AppInstallStatusReceiver
import de.fendabex.tafel.launcher.model.BoardInput
import de.fendabex.tafel.launcher.model.BoardProfile
import de.fendabex.tafel.launcher.model.ButtonAction
import de.fendabex.tafel.launcher.model.FrontButtonMapping
import de.fendabex.tafel.launcher.model.HardwareKeyCapture
import de.fendabex.tafel.launcher.model.LauncherBootstrapState
import de.fendabex.tafel.launcher.model.LessonSlot
import de.fendabex.tafel.launcher.model.MdmCommand
import de.fendabex.tafel.launcher.model.SubstitutionItem
import de.fendabex.tafel.launcher.network.CentralServerClient
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Startbildschirm der Tafel, in Code gebaut: Schule, Raum, Stunden, Vertretungen, Aktuelles,
 * Eingänge mit Vorschau und Schnellstart-Apps. Frontschalter, Anmeldung, Diagnose, Heartbeat und
 * MDM-Befehle laufen von hier aus.
 */
class MainActivity : Activity() {

    companion object {
        /**
         * Sets the delay between two heartbeats to 60 000 ms, which is one minute.
         */
        const val HEARTBEAT_INTERVAL_MS = 60_000L
        private val TEXT = Color.rgb(0x1E, 0x29, 0x3B)
        private val MUTED = Color.rgb(0x47, 0x55, 0x69)
    }

    private lateinit var client: CentralServerClient
    private lateinit var tvInputs: TvInputController
    private lateinit var apps: AppLaunchManager
    private lateinit var content: LinearLayout
    private lateinit var preview: TvView
    private lateinit var blank: View
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run sends one heartbeat and then schedules itself again. onResume starts the chain and
     * onPause removes the pending run, so heartbeats go out only while the screen is in front.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            sendHeartbeat()
            handler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
    }

    /**
     * Starts from the built-in fallback. onCreate replaces it with the cached state, and each
     * successful reload replaces it with the server's state. A failed reload keeps the previous
     * value.
     */
    var state: LauncherBootstrapState = LauncherBootstrapState.fallbackDefault()
        private set
    private var statusNote = ""
    /**
     * Null means the room's own class is shown. Choosing a room or completing a registration
     * resets it to null.
     */
    private var manualClass: String? = null
    /**
     * render keeps this pointing at an input that exists in the live input list, or null when
     * there are no inputs. Its value is reported with every heartbeat.
     */
    var activeInputId: String? = null
        private set
    /**
     * While true, selecting an input changes the selection but leaves the preview on the old
     * picture.
     */
    private var previewFrozen = false
    private var previewStatus = "Eingang wählen für die Vorschau"
    /**
     * Holds only the most recently shown dialog; the HOME action dismisses it.
     */
    private var openDialog: AlertDialog? = null
    /**
     * Points at the error line of the most recent registration form. Both the register button and
     * loadSchools write into it.
     */
    private var registrationError: TextView? = null

    // Diagnose: offen, solange diagnosticsLog gesetzt ist
    private var diagnosticsLog: TextView? = null
    /**
     * Collects the keys recorded since the diagnostics dialog was last opened; openDiagnostics
     * clears it.
     */
    private val captures = mutableListOf<HardwareKeyCapture>()
    /**
     * A working copy of a profile that the diagnostics dialog edits. Nothing changes in state
     * until it is saved.
     */
    private var editedProfile: BoardProfile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // client must exist before apps, because apps reads the server address through a lambda at
        // launch time rather than once here.
        client = CentralServerClient(this)
        tvInputs = TvInputController(this)
        apps = AppLaunchManager(this) { client.serverUrl }
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 24, 32, 24)
        }
        preview = TvView(this)
        blank = View(this).apply {
            setBackgroundColor(Color.BLACK)
            visibility = View.GONE
        }
        // The FrameLayout stacks the black blank view over the scrolling content, so showing blank
        // hides the whole screen.
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(0xF1, 0xF5, 0xF9))
            addView(ScrollView(this@MainActivity).apply { addView(content) })
            addView(blank, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        })
        state = client.loadCachedState()
        // Tells the user whether the cached state came from an earlier server sync or from the
        // built-in data.
        statusNote = if (state.syncedFromServer) "Gespeicherter Stand · verbinde mit Server …" else "Eingebauter Stand · verbinde mit Server …"
        // Drawing the cached state first fills the screen before the network answers.
        render()
        reload()
    }

    override fun onResume() {
        super.onResume()
        handler.post(heartbeat)
    }

    override fun onPause() {
        handler.removeCallbacks(heartbeat)
        super.onPause()
    }

    /** Lädt den Stand für den gewählten Raum (und die Klasse) neu; ohne Server bleibt der alte. */
    private fun reload() {
        // The callback may arrive off the main thread, so its result is applied inside
        // runOnUiThread before any view is touched.
        client.fetchBootstrapAsync(client.selectedRoom, manualClass) { result ->
            runOnUiThread {
                result.onSuccess {
                    state = it
                    statusNote = "Aktuell vom Server ${client.serverUrl}"
                }.onFailure {
                    // On failure the state is left as it was; only the note says which stand is
                    // still shown.
                    val shown = if (state.syncedFromServer) "gespeicherter" else "eingebauter"
                    statusNote = "Offline: Server nicht erreichbar (${it.message}) · $shown Stand"
                }
                render()
            }
        }
    }

    /**
     * Throws away and recreates every view from state each time it is called, so any view
     * reference outside this method is stale after a render.
     */
    private fun render() {
        val branding = state.branding
        // parseColor throws on a malformed colour string; runCatching turns that into the default
        // accent instead of a crash.
        val accent = runCatching { Color.parseColor(branding.accentColor) }.getOrDefault(Color.rgb(0x38, 0xBD, 0xF8))
        val inputs = liveInputs()
        // If the selected input is gone from the live list, the first input is selected instead,
        // or null when the list is empty.
        if (inputs.none { it.id == activeInputId }) activeInputId = inputs.firstOrNull()?.id
        content.removeAllViews()
        (preview.parent as? LinearLayout)?.removeView(preview)

        val header = content.column().apply {
            setBackgroundColor(accent)
            setPadding(24, 16, 24, 16)
        }
        header.text("${branding.systemTitle} · ${branding.schoolName}", 28f, Color.BLACK).setTypeface(null, Typeface.BOLD)
        header.text(branding.subTitle, 16f, Color.BLACK)
        header.text("Raum ${state.room} · ${client.boardName}", 20f, Color.BLACK)
        content.text(statusNote, 14f, MUTED)
        content.row().apply {
            button("Raum wählen") { pickRoom() }
            button("Klasse wählen") { pickClass() }
            button("Tafel anmelden") { openRegistration() }
            button("Diagnose") { openDiagnostics() }
        }

        // Both columns get weight 1 and width 0, so each takes half of the row.
        val columns = content.row()
        val day = columns.column(1f)
        val board = columns.column(1f)
        day.section("Unterricht · Klasse ${state.activeClass}")
        day.text("Jetzt: " + (state.currentLesson?.let(::lessonLine) ?: "kein Unterricht"))
        day.text("Danach: " + (state.nextLesson?.let(::lessonLine) ?: "–"))
        day.section("Vertretungen der Klasse ${state.activeClass}")
        day.substitutions(state.classSubstitutions)
        day.section("Vertretungen im Raum ${state.room}")
        day.substitutions(state.roomSubstitutions)
        day.section("Aktuelles")
        state.announcements.forEach {
            day.text(it.title, 17f, if (it.highlight) accent.darker() else TEXT).setTypeface(null, Typeface.BOLD)
            day.text("${it.category} · ${it.dateLabel} · ${it.location}", 13f, MUTED)
            day.text(it.body, 14f)
        }

        board.section("Eingänge · ${state.profile.name}")
        inputs.forEach { input ->
            val marker = if (input.id == activeInputId) "▶ " else ""
            board.button("$marker${input.label} · ${input.signalState.label}") { selectInput(input) }
        }
        board.button("Tafel auf gewählten Eingang umschalten") { switchToActiveInput() }
        // The preview is re-added at a fixed height of 270 px.
        board.addView(preview, LinearLayout.LayoutParams(MATCH_PARENT, 270))
        board.text(previewStatus + if (previewFrozen) " · Vorschau eingefroren (Freeze)" else "", 14f, MUTED)
        board.section("Schnellstart")
        quickApps().forEach { item ->
            board.button("${if (item.isInstalled) "" else item.fallbackSymbol + " "}${item.label} · ${item.subtitle}") { item.onClick() }.apply {
                item.iconDrawable?.let {
                    // setCompoundDrawables draws using the drawable's bounds, so the icon must be
                    // given a 48×48 size first or it would not appear.
                    it.setBounds(0, 0, 48, 48)
                    setCompoundDrawables(it, null, null, null)
                }
                if (item.isPrimary) setBackgroundColor(accent)
                if (!item.isInstalled) setTextColor(MUTED)
            }
        }
    }

    /**
     * For example, period 3 from 09:50 to 10:35 in class 7b with a room change becomes "3. Stunde
     * 09:50–10:35 · 7b · … (Raumwechsel)".
     */
    private fun lessonLine(lesson: LessonSlot) =
        "${lesson.period}. Stunde ${lesson.startTime}–${lesson.endTime} · ${lesson.schoolClass} · ${lesson.subject} · " +
            "${lesson.teacher} · ${lesson.room}" + if (lesson.isRoomChange) " (Raumwechsel)" else ""

    private fun LinearLayout.substitutions(items: List<SubstitutionItem>) {
        // An empty list shows one "Keine Änderungen" line. A replacement room is appended after an
        // arrow only when it is not blank.
        if (items.isEmpty()) text("Keine Änderungen", 14f, MUTED)
        items.forEach {
            val newRoom = if (it.replacementRoom.isNotBlank()) " → ${it.replacementRoom}" else ""
            text("${it.typeLabel()} · ${it.date} ${it.period}. Std · ${it.className} ${it.subject} · ${it.teacher} · ${it.room}$newRoom · ${it.note}")
        }
    }

    // ── Raum und Klasse ───────────────────────────────────────────────────────

    private fun pickRoom() = showDialog(AlertDialog.Builder(this).setTitle("Raum wählen")
        .setItems(state.rooms.toTypedArray()) { _, which ->
            client.selectedRoom = state.rooms[which]
            // A new room drops any manually chosen class, so the class of the new room is shown.
            manualClass = null
            reload()
        })

    private fun pickClass() = showDialog(AlertDialog.Builder(this).setTitle("Klasse wählen")
        .setItems((listOf("Klasse des Raums") + state.knownClasses).toTypedArray()) { _, which ->
            manualClass = state.knownClasses.getOrNull(which - 1)
            reload()
        })

    private fun showDialog(builder: AlertDialog.Builder): AlertDialog =
        builder.show().also { openDialog = it }

    // ── Schnellstart ──────────────────────────────────────────────────────────

    private fun quickApps(): List<QuickAppDisplayItem> = state.profile.quickApps.map { app ->
        val installed = app.packageName.takeIf { it.isNotBlank() }
            ?.let { runCatching { packageManager.getApplicationInfo(it, 0) }.getOrNull() }
        QuickAppDisplayItem(
            id = app.id,
            label = app.label,
            subtitle = app.subtitle,
            iconDrawable = installed?.loadIcon(packageManager),
            fallbackSymbol = app.symbol,
            isInstalled = installed != null,
            isPrimary = app.packageName == AppLaunchManager.TAFEL_PACKAGE,
        ) {
            // openApp already falls back to the app's web address, so the toast appears only when
            // neither the package nor the address can be opened.
            if (!apps.openApp(app.packageName, app.webUrl)) {
                toast("${app.label} ist auf dieser Tafel nicht verfügbar.")
            }
        }
    }

    // ── Eingänge und Frontschalter ────────────────────────────────────────────

    private fun liveInputs(): List<BoardInput> = tvInputs.enrichInputsWithLiveSignal(state.profile.inputs)

    private fun selectInput(input: BoardInput) {
        activeInputId = input.id
        // The selection changes even while the preview is frozen; only the retuning is skipped.
        if (!previewFrozen) tunePreview(input)
        render()
    }

    private fun tunePreview(input: BoardInput) {
        // Status messages from the TV input side may arrive off the main thread, so each one is
        // applied on the UI thread and followed by a render.
        val tuned = tvInputs.tunePreview(preview, input) { _, message ->
            runOnUiThread {
                previewStatus = message
                render()
            }
        }
        // Ob Video kommt, meldet der TV-Input-Dienst später
        if (tuned) previewStatus = "Vorschau von ${input.label} wird aufgebaut …"
    }

    private fun switchToActiveInput() {
        // Does nothing when no input is active or the active input has gone from the live list.
        val input = liveInputs().firstOrNull { it.id == activeInputId } ?: return
        if (tvInputs.switchToInputExternally(input, apps)) {
            toast("Tafel zeigt jetzt ${input.label}")
        } else {
            toast("${input.label} lässt sich hier nicht umschalten.")
        }
    }

    private fun switchToInput(inputId: String) {
        // An unknown id only produces a toast. A known id is selected first, retuning the preview
        // unless it is frozen, and then switched to.
        val input = liveInputs().firstOrNull { it.id == inputId } ?: return toast("Eingang $inputId gibt es an dieser Tafel nicht.")
        selectInput(input)
        switchToActiveInput()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the diagnostics dialog is open, every key is recorded and consumed, so no
        // front-button action runs.
        if (diagnosticsLog != null) {
            capture(event)
            return true
        }
        // A key is looked up in the profile by key code, scan code and key name. A key with no
        // mapping falls through to the default handling.
        val mapping = state.profile.matchFrontButton(event.keyCode, event.scanCode, KeyEvent.keyCodeToString(event.keyCode))
            ?: return super.onKeyDown(keyCode, event)
        runAction(mapping.action)
        return true
    }

    private fun runAction(action: ButtonAction) {
        when (action) {
            ButtonAction.OPEN_TAFEL -> apps.openTafelBoard()
            // The profile copy carries the live inputs, so nextInput works on the current signal
            // states rather than the stored ones.
            ButtonAction.CYCLE_INPUT -> state.profile.copy(inputs = liveInputs()).nextInput(activeInputId)?.let(::selectInput)
            // These actions use the fixed ids "ops", "hdmi1" and "usbc1". A profile without such
            // an id only gets a toast.
            ButtonAction.SWITCH_OPS -> switchToInput("ops")
            ButtonAction.SWITCH_HDMI1 -> switchToInput("hdmi1")
            ButtonAction.SWITCH_USBC -> switchToInput("usbc1")
            ButtonAction.TOGGLE_FREEZE -> {
                previewFrozen = !previewFrozen
                // Unfreezing retunes the preview to the input that is selected now, which may
                // differ from the one shown when the picture froze.
                if (!previewFrozen) liveInputs().firstOrNull { it.id == activeInputId }?.let(::tunePreview)
                render()
            }
            ButtonAction.TOGGLE_BLANK -> blank.visibility = if (blank.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            ButtonAction.OPEN_DIAGNOSTICS -> openDiagnostics()
            ButtonAction.HOME -> {
                // content sits inside the ScrollView created in onCreate, so scrolling its parent
                // returns the screen to the top.
                openDialog?.dismiss()
                (content.parent as ScrollView).scrollTo(0, 0)
            }
        }
    }

    // ── Anmeldung ─────────────────────────────────────────────────────────────

    private fun openRegistration() {
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
        }
        val server = form.field("Server-Adresse", client.serverUrl)
        val schools = RadioGroup(this)
        // The typed server address is stored before the schools are fetched, so the list comes
        // from that server.
        form.button("Schulen laden") {
            client.serverUrl = server.text.toString()
            loadSchools(schools)
        }
        form.addView(schools)
        // The field is prefilled with the stored enrollment password and its text is masked.
        val password = form.field("Anmeldepasswort", client.enrollmentPassword)
        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val room = form.field("Raumnummer", "")
        val name = form.field("Tafelname", "")
        room.addTextChangedListener(BoardNameTextWatcher(name))
        registrationError = form.text("", 14f, Color.rgb(0xB9, 0x1C, 0x1C))
        // The positive button is given a null listener here; its real handler is attached through
        // getButton, which returns the button only after show.
        val dialog = showDialog(AlertDialog.Builder(this).setTitle("Tafel anmelden")
            .setView(ScrollView(this).apply { addView(form) })
            .setPositiveButton("Anmelden", null)
            .setNegativeButton("Abbrechen", null))
        // Eigener Listener, damit der Dialog bei einem Fehler offen bleibt
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // checkedRadioButtonId is -1 when no school is checked, and then findViewById returns
            // null. Each radio's tag holds the school id set in loadSchools.
            val school = schools.findViewById<RadioButton>(schools.checkedRadioButtonId)
            if (school == null) {
                registrationError?.text = "Bitte eine Schule wählen."
                return@setOnClickListener
            }
            // The address is stored again, in case it was edited after the schools were loaded.
            client.serverUrl = server.text.toString()
            val roomNumber = room.text.toString().trim()
            val boardName = name.text.toString().trim()
            // Whatever value a successful registration returns is replaced by client.boardName as
            // read when the callback runs.
            client.registerBoardAsync(school.tag as String, password.text.toString(), roomNumber, boardName, hardwareInfo()) { result ->
                runOnUiThread {
                    BoardRegistrationResultHandler(this, dialog, school.text.toString(), roomNumber, boardName)
                        .invoke(result.map { client.boardName })
                }
            }
        }
        // The school list starts loading as soon as the form opens.
        loadSchools(schools)
    }

    private fun loadSchools(group: RadioGroup) {
        client.fetchSchoolsAsync { result ->
            runOnUiThread {
                // Old radios are removed first, so a repeated load does not list schools twice. A
                // failed load leaves the list empty.
                group.removeAllViews()
                result.onSuccess { list ->
                    list.forEach {
                        group.addView(RadioButton(this).apply {
                            // Generated ids let the RadioGroup track which radio is checked. The
                            // school that was chosen before is checked again.
                            id = View.generateViewId()
                            text = it.name
                            tag = it.id
                            isChecked = it.id == client.selectedSchoolId
                        })
                    }
                }.onFailure { registrationError?.text = "Schulen nicht ladbar: ${it.message}" }
            }
        }
    }

    fun handleBoardRegistrationResult(
        dialog: AlertDialog,
        schoolName: String,
        room: String,
        boardName: String,
        result: Result<String>
    ) {
        // On success the dialog closes, the manual class is dropped and the state reloads. On
        // failure the dialog stays open and the error line shows the message.
        result.onSuccess { registeredName ->
            dialog.dismiss()
            toast("„$registeredName“ ist für $schoolName in Raum $room angemeldet.")
            manualClass = null
            reload()
        }.onFailure {
            registrationError?.text = "Anmeldung von „$boardName“ fehlgeschlagen: ${it.message}"
        }
    }

    /**
     * This device description goes with registration, diagnostics upload and every heartbeat.
     */
    private fun hardwareInfo(): JSONObject = JSONObject()
        .put("manufacturer", Build.MANUFACTURER)
        .put("model", Build.MODEL)
        .put("android", Build.VERSION.RELEASE)
        .put("sdk", Build.VERSION.SDK_INT)

    // ── Diagnose und Profil-Editor ────────────────────────────────────────────

    private fun openDiagnostics() {
        // The current profile is placed first because the first radio starts checked, which keeps
        // it matching editedProfile.
        val profiles = listOf(state.profile) + state.profiles.filter { it.id != state.profile.id }
        editedProfile = state.profile
        captures.clear()
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
        }
        view.section("System-Eingänge")
        // Lists what the system reports as its TV inputs, or a single notice when it reports none.
        val systemInputs = tvInputs.discoverSystemInputs()
        if (systemInputs.isEmpty()) view.text("Keine System-Eingänge gefunden.", 14f, MUTED)
        systemInputs.forEach {
            view.text("${it.label} · ${it.typeLabel}${if (it.isPassthrough) " · Passthrough" else ""} · ${it.signalState.label}")
        }
        view.section("Profil")
        view.radios(profiles.map { it.name }) { editedProfile = profiles[it] }
        view.section("Erfasste Tasten")
        // Setting diagnosticsLog marks diagnostics as open for onKeyDown; the dismiss listener
        // clears it again.
        diagnosticsLog = view.text("Taste an der Tafel drücken …", 14f, MUTED)
        view.section("Aktion für die letzte Taste")
        // Defaults to the first action, matching the radio that starts checked, since onPick runs
        // only on a click.
        var action = ButtonAction.entries.first()
        view.radios(ButtonAction.entries.map { it.label }) { action = ButtonAction.entries[it] }
        val result = view.text("", 14f)
        view.row().apply {
            button("Zuweisen") { result.text = assign(action) }
            button("Speichern") {
                val profile = editedProfile ?: return@button
                client.saveLocalProfile(profile)
                state = state.copy(profile = profile)
                render()
                result.text = "Profil „${profile.name}“ lokal gespeichert."
            }
            button("Hochladen") {
                val profile = editedProfile ?: return@button
                // toList hands over a snapshot, so keys recorded during the upload do not change
                // what is sent.
                client.uploadDiagnosticsProfileAsync(state.room, profile, captures.toList(), hardwareInfo()) { uploaded ->
                    runOnUiThread {
                        result.text = uploaded.fold({ "Hochgeladen als Profil $it" }, { "Hochladen fehlgeschlagen: ${it.message}" })
                    }
                }
            }
        }
        showDialog(AlertDialog.Builder(this).setTitle(ButtonAction.OPEN_DIAGNOSTICS.label)
            .setView(ScrollView(this).apply { addView(view) })
            .setNegativeButton("Schließen", null)
            .setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) return@setOnKeyListener false
                if (event.action == KeyEvent.ACTION_DOWN) capture(event)
                true
            }
            .setOnDismissListener { diagnosticsLog = null })
    }

    private fun capture(event: KeyEvent) {
        // A key event can have no device, in which case the name becomes "unbekannt" and both ids
        // become 0.
        val device = event.device
        captures += HardwareKeyCapture(
            keyCode = event.keyCode,
            scanCode = event.scanCode,
            keyName = KeyEvent.keyCodeToString(event.keyCode),
            deviceName = device?.name ?: "unbekannt",
            vendorId = device?.vendorId ?: 0,
            productId = device?.productId ?: 0,
        )
        // The log text is rebuilt from the whole list on each press, with one line per key.
        diagnosticsLog?.text = captures.joinToString("\n") {
            "${it.keyName} · Key ${it.keyCode} · Scan ${it.scanCode} · ${it.deviceName} (${it.vendorId}:${it.productId})"
        }
    }

    /** Die letzte erfasste Taste bekommt die Aktion; eine Zuordnung mit gleichen Codes wird ersetzt. */
    private fun assign(action: ButtonAction): String {
        // Without a recorded key there is nothing to assign, and a hint is returned instead.
        val key = captures.lastOrNull() ?: return "Erst eine Taste drücken."
        val profile = editedProfile ?: return ""
        val buttons = profile.frontButtons.toMutableList()
        val index = buttons.indexOfFirst { it.scanCode == key.scanCode && it.keyCode == key.keyCode }
        if (index >= 0) {
            buttons[index] = buttons[index].copy(action = action)
        } else {
            // A new mapping's id is built from both codes, so key code 131 with scan code 59
            // becomes "btn-131-59".
            buttons += FrontButtonMapping("btn-${key.keyCode}-${key.scanCode}", key.keyName,
                "Erfasst an ${key.deviceName}", key.keyCode, key.scanCode, key.keyName, action)
        }
        // Only the working copy changes; it reaches state and the server through Save or Upload.
        editedProfile = profile.copy(frontButtons = buttons)
        return "${key.keyName} → ${action.label}"
    }

    // ── Heartbeat und MDM ─────────────────────────────────────────────────────

    private fun sendHeartbeat() {
        // volume is null when the audio service is unavailable, and screenOn defaults to true
        // without a power service. Every returned command is executed in order.
        client.sendHeartbeatAsync(
            room = state.room,
            profileId = state.profile.id,
            activeInput = activeInputId ?: "",
            hardwareInfo = hardwareInfo(),
            volume = getSystemService(AudioManager::class.java)?.getStreamVolume(AudioManager.STREAM_MUSIC),
            screenOn = getSystemService(PowerManager::class.java)?.isInteractive ?: true,
        ) { commands -> commands.forEach(::executeCommand) }
    }

    /** Läuft auf dem Thread des Clients: lädt die APK und übergibt sie einer Installer-Sitzung. */
    private fun executeCommand(command: MdmCommand) {
        // Only install_app is handled; any other type is answered at once as failed.
        if (command.type != "install_app") {
            client.sendAckCommandAsync(command.id, "failed", "Unbekannter Befehl: ${command.type}")
            return
        }
        val label = command.payload.optString("label", "App")
        try {
            // The whole APK is read into memory. A missing "url" makes getString throw, which ends
            // up as a failed acknowledgement.
            val apk = URL(command.payload.getString("url")).openStream().use { it.readBytes() }
            val installer = packageManager.packageInstaller
            val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            installer.openSession(sessionId).use { session ->
                session.openWrite("${command.id}.apk", 0, apk.size.toLong()).use {
                    it.write(apk)
                    // fsync makes sure the written bytes reach storage before the session is
                    // committed.
                    session.fsync(it)
                }
                // The status broadcast is addressed to this app's own package and carries the
                // command id, the label and the size in MB. In the German format, 5 242 880 bytes
                // divided by 1 048 576 becomes "5,0".
                val status = Intent(AppInstallStatusReceiver.ACTION_INSTALL_STATUS)
                    .setPackage(packageName)
                    .putExtra(AppInstallStatusReceiver.EXTRA_COMMAND_ID, command.id)
                    .putExtra(AppInstallStatusReceiver.EXTRA_LABEL, label)
                    .putExtra(AppInstallStatusReceiver.EXTRA_SIZE_MB, String.format(Locale.GERMANY, "%.1f", apk.size / 1048576.0))
                // The PendingIntent must be mutable so the installer can add its result extras.
                // Using the session id as the request code gives each session its own
                // PendingIntent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                session.commit(PendingIntent.getBroadcast(this, sessionId, status, flags).intentSender)
            }
        } catch (e: Exception) {
            // Any failure during download, session setup or commit is reported as failed. On
            // success nothing is acknowledged here; the outcome is carried by the status
            // broadcast.
            client.sendAckCommandAsync(command.id, "failed", "Installation von $label nicht möglich: ${e.message}")
        }
    }

    // ── Bausteine der Oberfläche ──────────────────────────────────────────────

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * Halves each colour channel. For example, the default accent (0x38, 0xBD, 0xF8) becomes
     * (0x1C, 0x5E, 0x7C).
     */
    private fun Int.darker(): Int = Color.rgb(Color.red(this) / 2, Color.green(this) / 2, Color.blue(this) / 2)

    /**
     * Adds the TextView to the receiver and returns it, so callers can style it further or keep
     * it, as with diagnosticsLog and registrationError.
     */
    private fun LinearLayout.text(value: String, size: Float = 16f, color: Int = TEXT): TextView =
        TextView(context).also {
            it.text = value
            it.textSize = size
            it.setTextColor(color)
            it.setPadding(0, 4, 0, 4)
            addView(it)
        }

    /**
     * A section heading is an ordinary text line made bold and larger, with extra space above it.
     */
    private fun LinearLayout.section(title: String) =
        text(title, 20f).apply {
            setTypeface(null, Typeface.BOLD)
            setPadding(0, 20, 0, 6)
        }

    private fun LinearLayout.button(label: String, onClick: () -> Unit): Button =
        Button(context).also {
            it.text = label
            // Turning off all caps keeps labels exactly as written.
            it.isAllCaps = false
            it.setOnClickListener { onClick() }
            addView(it)
        }

    private fun LinearLayout.field(hint: String, value: String): EditText =
        EditText(context).also {
            it.hint = hint
            it.setText(value)
            addView(it)
        }

    /**
     * Uses the default horizontal orientation, so views added to a row sit side by side.
     */
    private fun LinearLayout.row(): LinearLayout =
        LinearLayout(context).also { addView(it) }

    private fun LinearLayout.column(weight: Float = 0f): LinearLayout =
        LinearLayout(context).also {
            it.orientation = LinearLayout.VERTICAL
            it.setPadding(0, 0, 24, 0)
            // With a positive weight the width is set to 0, so the weights alone share the row.
            // Without a weight the column fills the full width.
            addView(it, LinearLayout.LayoutParams(if (weight > 0f) 0 else MATCH_PARENT, WRAP_CONTENT, weight))
        }

    /**
     * The first radio starts checked without calling onPick, so callers must start from the value
     * at index 0.
     */
    private fun LinearLayout.radios(labels: List<String>, onPick: (Int) -> Unit) {
        val group = RadioGroup(context)
        labels.forEachIndexed { index, label ->
            group.addView(RadioButton(context).apply {
                id = View.generateViewId()
                text = label
                isChecked = index == 0
                setOnClickListener { onPick(index) }
            })
        }
        addView(group)
    }
}
