/*
 * Unit tests of the model classes that need no Android runtime. They cover JSON round trips and
 * defaults of BoardProfile, the order of front-button matching, and input cycling. They also cover
 * bootstrap parsing with fallbacks, the built-in state chosen by room, and substitution labels.
 * The expected values pin down the built-in profiles and fallbacks, so changing those defaults
 * breaks these checks.
 */
package de.fendabex.tafel.launcher

import de.fendabex.tafel.launcher.model.BoardInput
import de.fendabex.tafel.launcher.model.BoardProfile
import de.fendabex.tafel.launcher.model.ButtonAction
import de.fendabex.tafel.launcher.model.FrontButtonMapping
import de.fendabex.tafel.launcher.model.LauncherBootstrapState
import de.fendabex.tafel.launcher.model.SignalState
import de.fendabex.tafel.launcher.model.SubstitutionItem
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelTest {
    /**
     * The first built-in profile, whose id clevertouch_ce86sg is also what a profile without an id
     * falls back to.
     */
    private val ce86sg = BoardProfile.defaultProfiles()[0]

    @Test
    fun profilesSurviveTheRoundTripAndABareProfileGetsDefaults() {
        // Writing every built-in profile to a string and parsing it back must give an equal
        // profile.
        BoardProfile.defaultProfiles().forEach { assertEquals(it, BoardProfile.fromJson(JSONObject(it.toJson().toString()))) }
        // The entry 3 is not an object and must be skipped. The missing id, quick apps and front
        // buttons fall back to the defaults checked below.
        val bare = BoardProfile.fromJson(JSONObject("""{"inputs":[{"id":"x","signalState":"STANDBY"}, 3]}"""))
        assertEquals("clevertouch_ce86sg", bare.id)
        assertEquals(SignalState.STANDBY, bare.inputs.single().signalState)
        assertEquals(BoardProfile.defaultQuickApps(), bare.quickApps)
        assertTrue(bare.frontButtons.isEmpty())
    }

    @Test
    fun frontButtonsMatchFromStrictToLoose() {
        // Matching goes from strict to loose: both codes, then key code alone, then scan code
        // alone, then the key name, as with keycode_f10. Zero codes with an empty name match
        // nothing.
        assertEquals("btn-input", ce86sg.matchFrontButton(178, 249)?.id)
        assertEquals("btn-tafel", ce86sg.matchFrontButton(138, 216)?.id)   // key code alone
        assertEquals("btn-freeze", ce86sg.matchFrontButton(999, 164)?.id)  // scan code alone
        assertEquals("btn-blank", ce86sg.matchFrontButton(0, 0, "keycode_f10")?.id)
        assertNull(ce86sg.matchFrontButton(0, 0, ""))
        // Both mappings share scan code 5. The one whose key code also matches must win over the
        // earlier one in the list.
        val shared = ce86sg.copy(frontButtons = listOf(
            FrontButtonMapping("a", "A", "", 1, 5, "", ButtonAction.HOME),
            FrontButtonMapping("b", "B", "", 2, 5, "", ButtonAction.TOGGLE_BLANK)))
        assertEquals("b", shared.matchFrontButton(2, 5)?.id)
        // An action name that is not known falls back to OPEN_TAFEL.
        assertEquals(ButtonAction.OPEN_TAFEL, FrontButtonMapping.fromJson(JSONObject("""{"action":"unknown"}""")).action)
    }

    @Test
    fun nextInputSkipsDisconnectedSourcesWhileTwoRemain() {
        // From usbc1, the disconnected hdmi2 is skipped and the cycle wraps to android; a null
        // start also gives android.
        assertEquals("android", ce86sg.nextInput("usbc1")?.id)
        assertEquals("android", ce86sg.nextInput(null)?.id)
        // preferConnected = false stops the skipping, so hdmi2 follows usbc1.
        assertEquals("hdmi2", ce86sg.nextInput("usbc1", preferConnected = false)?.id)
        val input = ce86sg.inputs[1]
        // With only one connected input, skipping would leave nothing to switch to, so the
        // disconnected input is returned.
        val oneConnected = ce86sg.copy(inputs = listOf(input, input.copy(id = "off", signalState = SignalState.DISCONNECTED)))
        assertEquals("off", oneConnected.nextInput(input.id)?.id)
        // An empty input list gives null.
        assertNull(ce86sg.copy(inputs = emptyList<BoardInput>()).nextInput("ops"))
    }

    @Test
    fun bootstrapParsingFallsBackForMissingParts() {
        // An empty object gets the built-in rooms, the first room, the class list and the first
        // profile. It still counts as synced from the server, with no current lesson.
        val empty = LauncherBootstrapState.fromJson(JSONObject())
        assertEquals(listOf("R 204", "Physik 1", "R 108"), empty.rooms)
        assertEquals("R 204", empty.room)
        assertEquals(listOf("8b", "10a", "9c", "6a"), empty.knownClasses)
        assertEquals("clevertouch_ce86sg", empty.profile.id)
        assertTrue(empty.syncedFromServer && empty.currentLesson == null)

        val sparse = LauncherBootstrapState.fromJson(JSONObject(
            """{"rooms":["", "R 9"], "classSubstitutions":[{"type":"exam"}, "x"], "profiles":[{"id":"p2"}]}"""))
        assertEquals("R 9", sparse.room)
        assertEquals("Klausur", sparse.classSubstitutions.single().typeLabel())
        assertEquals("p2", sparse.profile.id)
    }

    @Test
    fun builtInStateFollowsTheRoom() {
        // The built-in state chooses its profile by room, so Physik 1 gets a different profile and
        // no class changes.
        val physics = LauncherBootstrapState.fallbackDefault("Physik 1")
        assertEquals("promethean_ap9", physics.profile.id)
        assertTrue(physics.classSubstitutions.isEmpty())
        // Without a room, the fallback is R 204 with two class changes, and it is marked as not
        // synced.
        val r204 = LauncherBootstrapState.fallbackDefault()
        assertEquals(listOf("Raumwechsel", "Entfall"), r204.classSubstitutions.map { it.typeLabel() })
        assertEquals("R 204", r204.classSubstitutions[0].replacementRoom)
        assertTrue(!r204.syncedFromServer)
    }

    @Test
    fun substitutionsParseSparseEntriesAndLabelTypesExactly() {
        // An empty object gives period 1 and the general Vertretung label.
        val sparse = SubstitutionItem.fromJson(JSONObject())
        assertEquals(1, sparse.period)
        assertEquals("Vertretung", sparse.typeLabel())
        // Type names are matched exactly, so EXAM gets the generic Hinweis label, not Klausur.
        assertEquals("Hinweis", sparse.copy(type = "EXAM").typeLabel())
        assertEquals("Raumwechsel", SubstitutionItem.fromJson(JSONObject("""{"type":"room_change"}""")).typeLabel())
    }
}
