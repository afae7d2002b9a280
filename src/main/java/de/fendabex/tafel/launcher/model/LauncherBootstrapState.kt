/*
 * Builds the launcher's startup snapshot for one board: the current room, the list of rooms, the
 * lesson period and class, the current and next lesson, substitutions, announcements, board
 * profiles and branding. A snapshot comes from one of two sources. One is a hard-coded sample
 * built from a room name and marked as not synced. The other is a server JSON object, parsed
 * through the fromJson factories of the nested types and marked as synced. JSON parsing skips
 * array entries that are not objects or are blank strings, and falls back to fixed defaults where
 * profiles, rooms or known classes come out empty.
 */
package de.fendabex.tafel.launcher.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable snapshot; syncedFromServer is the only field telling sample data apart from parsed
 * server data, and branding falls back to a default SchoolBranding when omitted.
 */
data class LauncherBootstrapState(
    val room: String,
    val rooms: List<String>,
    val activePeriod: Int,
    val activeClass: String,
    val detectedClass: String,
    val knownClasses: List<String>,
    val currentLesson: LessonSlot?,
    val nextLesson: LessonSlot?,
    val classSubstitutions: List<SubstitutionItem>,
    val roomSubstitutions: List<SubstitutionItem>,
    val announcements: List<SchoolAnnouncement>,
    val profile: BoardProfile,
    val profiles: List<BoardProfile>,
    val branding: SchoolBranding = SchoolBranding(),
    val syncedFromServer: Boolean = false,
) {
    companion object {
        // Built-in sample state for the given room, not synced from the server.
        fun fallbackDefault(room: String = "R 204"): LauncherBootstrapState {
            val profiles = BoardProfile.defaultProfiles()
            // Only "Physik 1" selects the second default profile; every other room gets the first,
            // so defaultProfiles must return at least two entries or profiles[1] throws.
            val profile = when (room) {
                "Physik 1" -> profiles[1]
                else -> profiles[0]
            }
            // Unknown rooms map to "8b"; for example "R 108" yields "6a" and "R 204" yields "8b".
            val detectedClass = when (room) {
                "Physik 1" -> "9c"
                "R 108" -> "6a"
                else -> "8b"
            }
            val rooms = listOf("R 204", "Physik 1", "R 108")
            val classes = listOf("6a", "8b", "9c", "10a")
            val currentLesson = LessonSlot(
                period = 5,
                startTime = "11:35",
                endTime = "12:20",
                schoolClass = detectedClass,
                subject = "Englisch",
                teacher = "Fr. Lindner",
                room = room,
            )
            // The next lesson is fixed to class 8b and flagged as a room change, whatever class
            // was detected for the room.
            val nextLesson = LessonSlot(
                period = 6,
                startTime = "12:20",
                endTime = "13:05",
                schoolClass = "8b",
                subject = "Biologie (Raumwechsel)",
                teacher = "Hr. Vogt",
                room = room,
                isRoomChange = true,
            )
            // Keeps only the sample items whose class matches detectedClass, ignoring case. For "R
            // 204" (8b) both items remain, while for "Physik 1" (9c) or "R 108" (6a) the list ends
            // up empty.
            val classSubstitutions = listOf(
                SubstitutionItem(
                    id = "sub-1",
                    date = "Heute",
                    period = 6,
                    className = "8b",
                    subject = "Biologie",
                    teacher = "Hr. Vogt",
                    room = "R 108",
                    replacementRoom = "R 204",
                    type = "room_change",
                    note = "Unterricht heute in Raum 204 statt R 108.",
                ),
                SubstitutionItem(
                    id = "sub-2",
                    date = "Heute",
                    period = 7,
                    className = "8b",
                    subject = "Sport",
                    teacher = "–",
                    room = "TH 2",
                    replacementRoom = "",
                    type = "cancelled",
                    note = "7. Stunde entfällt heute.",
                ),
            ).filter { it.className.equals(detectedClass, ignoreCase = true) }
            // The sample never carries room substitutions.
            val roomSubstitutions = emptyList<SubstitutionItem>()
            val announcements = listOf(
                SchoolAnnouncement(
                    id = "p1",
                    title = "MINT-Wettbewerb: Brücke aus Papier & Holz",
                    category = "Aktuelles Projekt",
                    dateLabel = "Fr · 13:15 Uhr",
                    body = "Teams der Jahrgangsstufen 7–10 testen ihre Brückenmodelle im Atrium. Anmeldung bis Mittwoch bei Hr. Keller.",
                    location = "Atrium & Physik 1",
                    highlight = true,
                ),
                SchoolAnnouncement(
                    id = "p2",
                    title = "Ausstellung: Klimadaten unserer Schule",
                    category = "Schulleben",
                    dateLabel = "1. OG Ostflügel",
                    body = "Die Geographie- und Informatik-Kurse zeigen Live-Auswertungen der Wetterstation auf dem Schuldach.",
                    location = "1. OG Ostflügel",
                    highlight = true,
                ),
                SchoolAnnouncement(
                    id = "p3",
                    title = "Offene Robotik- & 3D-Druck-Werkstatt",
                    category = "AG & Projekte",
                    dateLabel = "Di & Do · 13:45",
                    body = "Freies Arbeiten an CAD-Modellen und Mikrocontrollern für alle Jahrgangsstufen.",
                    location = "MakerSpace (U 12)",
                    highlight = false,
                ),
            )
            // In the sample, activeClass starts out equal to detectedClass and the period is fixed
            // at 5.
            return LauncherBootstrapState(
                room = room,
                rooms = rooms,
                activePeriod = 5,
                activeClass = detectedClass,
                detectedClass = detectedClass,
                knownClasses = classes,
                currentLesson = currentLesson,
                nextLesson = nextLesson,
                classSubstitutions = classSubstitutions,
                roomSubstitutions = roomSubstitutions,
                announcements = announcements,
                profile = profile,
                profiles = profiles,
                branding = SchoolBranding(),
                syncedFromServer = false,
            )
        }

        /**
         * Tolerates missing keys: absent arrays become empty lists, absent objects become null or
         * defaults, and the result is always marked as synced.
         */
        fun fromJson(obj: JSONObject): LauncherBootstrapState {
            // optJSONArray gives null when the key is missing or not an array; substituting an
            // empty array lets the loop below run zero times.
            val profilesArray = obj.optJSONArray("profiles") ?: JSONArray()
            val profiles = buildList {
                for (i in 0 until profilesArray.length()) {
                    // Entries that are not JSON objects make optJSONObject return null and are
                    // silently skipped rather than failing the parse.
                    profilesArray.optJSONObject(i)?.let { add(BoardProfile.fromJson(it)) }
                }
            }.ifEmpty { BoardProfile.defaultProfiles() }

            // A missing "profile" falls back to the first parsed profile, or to the first default
            // profile when none parsed. It is not checked against the profiles list.
            val profile = obj.optJSONObject("profile")?.let(BoardProfile::fromJson) ?: profiles.first()

            val roomsArray = obj.optJSONArray("rooms") ?: JSONArray()
            val rooms = buildList {
                for (i in 0 until roomsArray.length()) {
                    // Blank entries are dropped, so a rooms array holding only empty strings still
                    // falls back to the three built-in rooms.
                    roomsArray.optString(i).takeIf(String::isNotBlank)?.let(::add)
                }
            }.ifEmpty { listOf("R 204", "Physik 1", "R 108") }

            val classesArray = obj.optJSONArray("knownClasses") ?: JSONArray()
            val knownClasses = buildList {
                for (i in 0 until classesArray.length()) {
                    // Same filtering as rooms; the fallback order here differs from the sample's
                    // class list.
                    classesArray.optString(i).takeIf(String::isNotBlank)?.let(::add)
                }
            }.ifEmpty { listOf("8b", "10a", "9c", "6a") }

            val classSubsArray = obj.optJSONArray("classSubstitutions") ?: JSONArray()
            val roomSubsArray = obj.optJSONArray("roomSubstitutions") ?: JSONArray()
            val announcementsArray = obj.optJSONArray("announcements") ?: JSONArray()

            // room defaults to the first room only when the key is missing or null, and a given
            // room is not checked against rooms. activeClass and detectedClass default to "8b"
            // independently of knownClasses. Substitution and announcement lists have no fallback
            // and may stay empty. branding passes a possibly null object on to
            // SchoolBranding.fromJson.
            return LauncherBootstrapState(
                room = obj.optString("room", rooms.first()),
                rooms = rooms,
                activePeriod = obj.optInt("activePeriod", 5),
                activeClass = obj.optString("activeClass", "8b"),
                detectedClass = obj.optString("detectedClass", "8b"),
                knownClasses = knownClasses,
                currentLesson = obj.optJSONObject("currentLesson")?.let(LessonSlot::fromJson),
                nextLesson = obj.optJSONObject("nextLesson")?.let(LessonSlot::fromJson),
                classSubstitutions = buildList {
                    // Each substitution or announcement object is handed to its own fromJson, and
                    // entries that are not objects are skipped.
                    for (i in 0 until classSubsArray.length()) {
                        classSubsArray.optJSONObject(i)?.let { add(SubstitutionItem.fromJson(it)) }
                    }
                },
                roomSubstitutions = buildList {
                    for (i in 0 until roomSubsArray.length()) {
                        roomSubsArray.optJSONObject(i)?.let { add(SubstitutionItem.fromJson(it)) }
                    }
                },
                announcements = buildList {
                    for (i in 0 until announcementsArray.length()) {
                        announcementsArray.optJSONObject(i)?.let { add(SchoolAnnouncement.fromJson(it)) }
                    }
                },
                profile = profile,
                profiles = profiles,
                branding = SchoolBranding.fromJson(obj.optJSONObject("branding")),
                syncedFromServer = true,
            )
        }
    }
}
