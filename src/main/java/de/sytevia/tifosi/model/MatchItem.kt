package de.sytevia.tifosi.model

/** A match of the schedule: its kick-off as "dd.MM-yyyy HH:mm" and its result, "-:-" until played. */
data class MatchItem(val datum: String, val ergebnis: String)
