/*
 * Immutable value holding a school's id, name, city and accent color.
 */
package de.fendabex.tafel.launcher.network

data class SchoolItem(
    val id: String,
    val name: String,
    val city: String,
    val accentColor: String
)
