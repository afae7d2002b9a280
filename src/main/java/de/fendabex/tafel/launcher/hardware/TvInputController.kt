/*
 * Reads the panel's hardware TV inputs through the platform TvInputManager and lets the launcher
 * preview or switch to a configured input. discoverSystemInputs turns each system input into a
 * report with a label, a type label and a SignalState. enrichInputsWithLiveSignal then copies
 * those states onto configured BoardInputs that share the same input ID. tunePreview plays a
 * source inside an embedded TvView and reports progress through a callback.
 * switchToInputExternally instead opens the source full screen by firing an ACTION_VIEW intent for
 * a channel URI.
 */
package de.fendabex.tafel.launcher.hardware

import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.media.tv.TvView
import android.net.Uri

import de.fendabex.tafel.launcher.model.BoardInput
import de.fendabex.tafel.launcher.model.SignalState

/**
 * Tafelmonitor-Hardware-Steuerung über die plattform-nativen Android TV-Input-Schnittstellen.
 * Erfasst Live-Signale der Hardware-Inputs und tuned Input-Quellen.
 */
class TvInputController(private val context: Context) {

    /**
     * The safe cast gives null when the system has no TV input service, and every method that
     * reads it then takes its empty path.
     */
    private val tvInputManager: TvInputManager? =
        context.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager

    /**
     * Scannt die nativen Hardware-Inputs des Panels (inkl. Hersteller-Quellen) und übersetzt
     * deren Systemstatus in unsere verständlichen Enumerations (ACTIVE, STANDBY, DISCONNECTED).
     */
    fun discoverSystemInputs(): List<SystemTvInputReport> {
        // With no manager there is nothing to scan, so an empty list is returned, which
        // enrichInputsWithLiveSignal treats as "leave inputs unchanged".
        val manager = tvInputManager ?: return emptyList()
        // An exception while listing or mapping any input discards the whole result and yields an
        // empty list, not a partial one.
        return try {
            manager.tvInputList.map { info ->
                val stateInt = try {
                    manager.getInputState(info.id)
                } catch (_: Exception) {
                    // If the state query throws for one input, that input is treated as connected
                    // and so is reported as ACTIVE.
                    TvInputManager.INPUT_STATE_CONNECTED
                }

                // Any other state code also maps to ACTIVE, matching the fallback above.
                val mappedState = when (stateInt) {
                    TvInputManager.INPUT_STATE_CONNECTED -> SignalState.ACTIVE
                    TvInputManager.INPUT_STATE_CONNECTED_STANDBY -> SignalState.STANDBY
                    TvInputManager.INPUT_STATE_DISCONNECTED -> SignalState.DISCONNECTED
                    else -> SignalState.ACTIVE
                }

                val label = try {
                    // A null or blank label, or a failure while loading it, falls back to the raw
                    // input ID, so the label is never blank unless the ID is.
                    info.loadLabel(context)?.toString().takeUnless { it.isNullOrBlank() } ?: info.id
                } catch (_: Exception) {
                    info.id
                }

                SystemTvInputReport(
                    inputId = info.id,
                    label = label,
                    typeLabel = describeInputType(info.type),
                    isPassthrough = info.isPassthroughInput,
                    signalState = mappedState
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Reichert die konfigurierten Inputs mit dem Live-Signalstatus der
     * nativen Einträge gleicher Input-ID an.
     */
    fun enrichInputsWithLiveSignal(inputs: List<BoardInput>): List<BoardInput> {
        // associateBy keeps the last report when two system inputs share an ID.
        val liveDeviceMap = discoverSystemInputs().associateBy { it.inputId }
        
        // Fallback: Falls das Gerät keinen TvInputManager besitzt (z.B. leeres System-Image),
        // geben wir die statischen Inputs unveränderten zurück.
        if (liveDeviceMap.isEmpty()) return inputs

        // Configured inputs with no matching system ID keep their configured signalState. Matched
        // ones get a copy with only the state replaced.
        return inputs.map { input ->
            val mapped = liveDeviceMap[input.tvInputId]
            if (mapped != null) {
                input.copy(signalState = mapped.signalState)
            } else {
                input
            }
        }
    }

    /**
     * Tuned das Signal der Quelle in der übergebenen TvView.
     * Meldet den Zustand des Video-Outputs über Callbacks.
     */
    fun tunePreview(
        tvView: TvView,
        input: BoardInput,
        onStatusChanged: (isLive: Boolean, message: String) -> Unit
    ): Boolean {
        // Internal sources, inputs without an ID and inputs marked as not previewable are not
        // tuned. The view is reset so that no earlier stream keeps playing, and the caller is told
        // the preview is not live.
        if (input.type == "internal" || input.tvInputId.isBlank() || !input.previewSupported) {
            try {
                tvView.reset()
            } catch (_: Exception) {
            }
            onStatusChanged(false, "System-Vorschau (${input.label})")
            return false
        }

        // The callback is registered before tune is called, so that status events caused by this
        // tune reach onStatusChanged. It replaces any callback set by an earlier call on the same
        // view.
        tvView.setCallback(object : TvView.TvInputCallback() {
            override fun onVideoAvailable(inputId: String) {
                onStatusChanged(true, "Live-Videosignal aktiv (${input.label})")
            }

            override fun onVideoUnavailable(inputId: String, reason: Int) {
                // Tuning, weak signal and buffering get their own messages. Any other reason code
                // is reported as the stream being held by the manufacturer's scaler.
                val reasonStr = when(reason) {
                    TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING -> "Synchronisiere Signal …"
                    TvInputManager.VIDEO_UNAVAILABLE_REASON_WEAK_SIGNAL -> "Kein/schwaches HDMI-Signal"
                    TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING -> "Puffert …"
                    else -> "Vorschau-Stream durch Hersteller-Scaler reserviert"
                }
                onStatusChanged(false, reasonStr)
            }

            override fun onConnectionFailed(inputId: String) {
                onStatusChanged(false, "TV-Input-Dienst nicht verbunden ($inputId)")
            }
        })

        return try {
            val channelUri = if (input.switchTarget.startsWith("content://")) {
                Uri.parse(input.switchTarget)
            } else {
                TvContract.buildChannelUriForPassthroughInput(input.tvInputId)
            }
            tvView.tune(input.tvInputId, channelUri)
            // True only means the tune request was issued. Whether video actually appears is
            // reported later through the callback.
            true
        } catch (e: Exception) {
            // Only the exception's simple class name reaches the caller's message.
            onStatusChanged(false, "Vorschau-Hinweis: ${e.javaClass.simpleName}")
            false
        }
    }

    /**
     * Wechselt aktiv den Hardware-Input via nativem Intent in die Hauptansicht des Boards.
     */
    fun switchToInputExternally(input: BoardInput, appLaunchManager: AppLaunchManager): Boolean {
        // The internal source is the board itself, so the result comes from AppLaunchManager
        // rather than from an intent.
        if (input.type == "internal") {
            return appLaunchManager.openTafelBoard()
        }

        return try {
            val channelUri = if (input.switchTarget.startsWith("content://")) {
                Uri.parse(input.switchTarget)
            } else if (input.tvInputId.isNotBlank()) {
                TvContract.buildChannelUriForPassthroughInput(input.tvInputId)
            } else null

            if (channelUri != null) {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                // Activity.
                val intent = Intent(Intent.ACTION_VIEW, channelUri).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Checking for a handler first makes a device with no viewer for the URI return
                // false instead of throwing ActivityNotFoundException.
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(intent)
                    true
                } else {
                    false
                }
            } else {
                false
            }
        } catch (e: Exception) {
            // Any failure while building the URI or starting the activity is reported only as
            // false.
            false
        }
    }

    /** Wandelt android.media.tv.TvInputInfo Konstanten in lesbare Typbezeichnungen um. */
    private fun describeInputType(type: Int): String {
        // Input types without a mapping keep their numeric code in the label, so they can still be
        // told apart.
        return when (type) {
            TvInputInfo.TYPE_TUNER -> "Tuner"
            TvInputInfo.TYPE_HDMI -> "HDMI"
            TvInputInfo.TYPE_DISPLAY_PORT -> "DisplayPort / USB-C"
            TvInputInfo.TYPE_DVI -> "DVI / OPS"
            TvInputInfo.TYPE_VGA -> "VGA"
            else -> "Hardware-Quelle ($type)"
        }
    }
}
