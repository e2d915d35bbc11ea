package de.sytevia.tifosi.model

/** A row of the league table: place, team, games played, goals ("45:30") and points. */
data class TableItem(val platz: Int, val team: String, val spiele: Int, val tore: String, val punkte: Int)
