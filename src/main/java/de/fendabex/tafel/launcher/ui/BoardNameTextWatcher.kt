/*
 * Watches a number field and copies each edit into a paired name field as "Tafel <number>", but
 * leaves names the user typed alone.
 */
package de.fendabex.tafel.launcher.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class BoardNameTextWatcher(
    private val nameEdit: EditText
) : TextWatcher {

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) = Unit

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
        // A null sequence gives an empty number, so the name becomes "Tafel ".
        val enteredNumber = s?.toString()
            ?.trim()
            ?: ""
        val currentName = nameEdit.text.toString().trimStart()

        // Only overwrite the name while it is empty or still the generated default
        if (!currentName.startsWith("Tafel ") && currentName.isNotBlank()) {
            return
        }

        // Example: entering " 12 " gives "Tafel 12". The prefix keeps later edits eligible to
        // overwrite it.
        nameEdit.setText("Tafel $enteredNumber")
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
