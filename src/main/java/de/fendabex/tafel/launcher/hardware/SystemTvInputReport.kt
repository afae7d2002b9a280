package de.fendabex.tafel.launcher.hardware

import de.fendabex.tafel.launcher.model.SignalState

/** One TV input as the system reports it. */
data class SystemTvInputReport(
    val inputId: String,
    val label: String,
    val typeLabel: String,
    val isPassthrough: Boolean,
    val signalState: SignalState
)
