package de.sytevia.tifosi.network

import android.util.Log
import com.amazonaws.amplify.generated.graphql.GetNewsItemsForAppIdQuery
import de.sytevia.tifosi.AppConfig
import de.sytevia.tifosi.model.MatchItem
import de.sytevia.tifosi.model.TableItem
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

/**
 * The data the screens show, cached for the app's lifetime. The fetches read the vendor's JSON files
 * over plain HTTP; a fetch whose URL is empty does nothing, and a failed one leaves the cache as it was.
 */
object RequestData {
    var tableProfis: List<TableItem>? = null
    var tableZwote: List<TableItem>? = null
    val matchesProfis = ArrayList<MatchItem>()

    /** The press news of the last answer, and the part of them the source filter shows. */
    val newsItems = ArrayList<GetNewsItemsForAppIdQuery.GetNewsItemsForAppId>()
    val newsItemsFiltered = ArrayList<GetNewsItemsForAppIdQuery.GetNewsItemsForAppId>()

    fun getMatchesProfis(): List<MatchItem> = matchesProfis.toList()

    fun fetchMatchData() {
        val matches = fetch(AppConfig.matchesProfis) { MatchItem(it.getString("datum"), it.getString("ergebnis")) } ?: return
        matchesProfis.clear()
        matchesProfis.addAll(matches)
    }

    fun fetchTifosiTable() {
        tableProfis = fetch(AppConfig.tabelleProfis, ::tableItem) ?: tableProfis
    }

    fun fetchTifosiGroupTable() {
        tableZwote = fetch(AppConfig.tabelleZwote, ::tableItem) ?: tableZwote
    }

    private fun tableItem(json: JSONObject) =
            TableItem(json.getInt("platz"), json.getString("team"), json.getInt("spiele"), json.getString("tore"), json.getInt("punkte"))

    private fun <T> fetch(url: String, item: (JSONObject) -> T): List<T>? {
        if (url.isEmpty()) return null
        return try {
            val json = JSONArray(URL(url).readText())
            List(json.length()) { item(json.getJSONObject(it)) }
        } catch (e: Exception) {
            Log.e("RequestData", "$url: $e")
            null
        }
    }
}
