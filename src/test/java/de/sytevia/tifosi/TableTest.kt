/*
 * Tests the table fetch and the table tab, and how TifosiApp.setTickerUrl picks the live-ticker
 * URL from the fetched matches. Because the app is created lazily, each test can reset RequestData
 * or close the proxy port before the app starts and fetches.
 */
package de.sytevia.tifosi

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.sytevia.tifosi.model.MatchItem
import de.sytevia.tifosi.network.RequestData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowSystem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app is created at the first launch of a test, after the test has set up the backend. */
@LazyApplication(LazyApplication.LazyLoad.ON)
class TableTest : AppTest() {
    private fun tableTab() = launch().get().select(R.id.tableFragment)

    @Test
    fun theStartFetchesTheTableAndTheTableTabListsItsRows() {
        RequestData.tableProfis = null
        app // created now: it starts fetching from the stand-in backend
        // The fetch runs in the background, so the table tab is opened only after the table has
        // arrived.
        waitUntil { RequestData.tableProfis != null }
        val list = tableTab().findViewById<RecyclerView>(R.id.itemsRecyclerView)
        assertEquals(listOf("FC Hansa Rostock", "Holstein Kiel", "SC Paderborn"),
                (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.team).text.toString() })
    }

    @Test
    fun withoutATableTheTableTabShowsTheEmptyMessage() {
        RequestData.tableProfis = null
        // With the proxy port closed the fetch fails and the table stays null, which the tab must
        // show as the empty message, not an error.
        System.setProperty("http.proxyPort", closedPort())
        val message = tableTab().findViewById<TextView>(R.id.errorTextView)
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals(app.getString(R.string.error_empty_message), message.text)
    }

    @Test
    fun theTickerFollowsTheNextMatchElseTheFallback() {
        // Formatted as "dd.MM-yyyy HH:mm" from Robolectric's clock, the same pattern as the match
        // dates below, so this match counts as today.
        val today = SimpleDateFormat("dd.MM-yyyy HH:mm", Locale.getDefault()).format(Date(ShadowSystem.currentTimeMillis()))
        val played = MatchItem("01.08-2026 15:30", "2:1")
        // Resets the URL to "club" and replaces the match list before each call, so every result
        // comes from setTickerUrl alone.
        fun tickerAfter(vararg matches: MatchItem): String {
            AppConfig.livetickerUrl = "club"
            RequestData.matchesProfis.clear()
            RequestData.matchesProfis.addAll(matches)
            TifosiApp.setTickerUrl()
            return AppConfig.livetickerUrl
        }
        // A match today, or an upcoming one with no score ("-:-"), keeps the club ticker URL.
        assertEquals("club", tickerAfter(played, MatchItem(today, "1:0")))
        assertEquals("club", tickerAfter(played, MatchItem("08.08-2026 15:30", "-:-")))
        val fallback = "https://www.sport1.de/eishockey/del/live-ticker"
        // A last match whose date cannot be read, or no matches at all, switches to the fallback
        // URL.
        assertEquals(fallback, tickerAfter(played, MatchItem("no date", "0:0")))
        assertEquals(fallback, tickerAfter())
    }
}
