/*
 * Exercises the press list and the feed tabs against the local backend that the tests reach as
 * HTTP proxy. It covers which sources are listed and in what order, the messages for an empty
 * answer and a failed request, and the filter dialog behind the floating button. It also covers
 * how a tapped item opens and the source rules in AppConfig. Network failures are forced by
 * setting http.proxyPort to a closed port, so the port must be set before the launch or the click
 * that triggers the request.
 */
package de.sytevia.tifosi

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.BackendServer
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.sytevia.tifosi.fragment.InstagramFragment
import de.sytevia.tifosi.fragment.NewsFragment
import de.sytevia.tifosi.network.RequestData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

class NewsTest : AppTest() {
    /**
     * Waits for the adapter because the items arrive from a background request after the
     * fragment's view exists.
     */
    private fun pressList(activity: MainActivity) = activity.fragment<NewsFragment>().requireView()
            .findViewById<RecyclerView>(R.id.itemsRecyclerView).also { waitUntil { it.adapter != null } }

    /**
     * The error text view is only shown once the request has ended, so reading it earlier would
     * give a stale or empty text.
     */
    private fun pressMessage(activity: MainActivity) = activity.fragment<NewsFragment>().requireView()
            .findViewById<TextView>(R.id.errorTextView).also { waitUntil { it.isShown } }.text.toString()

    @Test
    fun pressListsTheEnabledSourcesNewestFirstWithoutDuplicatesAndWithAdRows() {
        val list = pressList(launch().get())
        assertEquals(listOf("fc-hansa.de", "kicker", "svz.de", "sportbuzzer", "liga3-online.de"),
                RequestData.newsItemsFiltered.map { it.source() })
        // Five filtered news items but six rows: the extra row is the ad row the test name refers
        // to.
        assertEquals(6, list.adapter!!.itemCount)
    }

    @Test
    fun anEmptyAnswerAndAFailedRequestShowTheirMessages() {
        // A news.json holding an empty array makes the backend answer the news query with no
        // items, which must give the empty message rather than the error one.
        val noNews = Files.createTempDirectory("news").toFile()
        File(noNews, "news.json").writeText("[]")
        BackendServer(noNews).useAsProxy()
        assertEquals(app.getString(R.string.error_empty_message), pressMessage(launch().get()))

        System.setProperty("http.proxyPort", closedPort())
        assertEquals(app.getString(R.string.error_unknown_message), pressMessage(launch().get()))
    }

    @Test
    fun theFilterDialogHidesASourceAndOkFiltersTheCacheAgain() {
        val activity = launch().get()
        val list = pressList(activity)
        val fab = activity.fragment<NewsFragment>().requireView().findViewById<FloatingActionButton>(R.id.fab)
        assertTrue(fab.isShown)
        // Scrolling down by 100 pixels must start hiding the button and scrolling back must start
        // showing it; the "OrWill" checks accept a running animation.
        list.scrollBy(0, 100)
        assertTrue(fab.isOrWillBeHidden)
        list.scrollBy(0, -100)
        assertTrue(fab.isOrWillBeShown)

        fab.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Index 3 is svz.de in the order of AppConfig.getAllSourcesAsArray, checked as long as
        // that source is enabled; one click unchecks it.
        waitUntil { dialog.listView.isItemChecked(3) }
        dialog.listView.performItemClick(null, 3, 3)
        // The port is closed before OK so that the list shown afterwards can only come from
        // refiltering the cached items, not from a new fetch.
        System.setProperty("http.proxyPort", closedPort())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }

        // Hiding a source in the dialog must also turn off its notifications.
        assertFalse(Prefs(app).svzVisibility || Prefs(app).svzNotifications)
        assertEquals(listOf("fc-hansa.de", "kicker", "sportbuzzer", "liga3-online.de"), RequestData.newsItemsFiltered.map { it.source() })
        assertEquals(View.VISIBLE, list.visibility)
    }

    @Test
    fun aFeedTabListsOnlyItsOwnSource() {
        val activity = launch().get()
        // Pager index 3 is the Instagram tab in the tab order checked in MainScreenTest.
        activity.findViewById<ViewPager2>(R.id.pager).currentItem = 3
        val list = activity.fragment<InstagramFragment>().requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView)
        waitUntil { list.childCount > 0 }
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Impressionen vom Abschlusstraining", list.getChildAt(0).findViewById<TextView>(R.id.title).text)
    }

    @Test
    fun aTapOpensTheLinkInTheAppOrTheBrowserAndPicturesFollowThePrefs() {
        val activity = launch().get()
        val list = pressList(activity)
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.picture).visibility)
        list.getChildAt(0).performClick()
        val inApp = shadowOf(activity).nextStartedActivity
        assertEquals("http://www.fc-hansa.example/news/1", inApp.dataString)
        // The custom-tabs session extra marks the in-app browser; with useExternalBrowser set it
        // must be absent.
        assertTrue(inApp.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        Prefs(app).useExternalBrowser = true
        Prefs(app).loadNewsPictures = false
        list.getChildAt(0).performClick()
        assertFalse(shadowOf(activity).nextStartedActivity.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        // Rebinding row 0 makes the adapter read loadNewsPictures again, so the picture goes GONE
        // only after this.
        list.adapter!!.notifyItemChanged(0)
        waitUntil { list.getChildAt(0).findViewById<View>(R.id.picture).visibility == View.GONE }
    }

    @Test
    fun theSourceRulesShareOneOrder() {
        val sources = AppConfig.getAllSourcesAsArray(app).toList()
        assertEquals(listOf("fc-hansa.de", "sportbuzzer", "liga3-online.de", "svz.de", "kicker", "ndr.de"), sources)
        // Indexes 6 and -1 lie outside the six sources and change nothing, so only index 2
        // (liga3-online.de) and index 5 (ndr.de) become disabled, as the next line expects.
        for (which in listOf(2, 5, 6, -1)) AppConfig.setSourceVisibilityState(app, which, false)
        assertEquals(listOf(true, true, false, true, true, false), AppConfig.getSourcesEnabledStateAsArray(app).toList())
        assertEquals(sources - sources[2] - sources[5], AppConfig.getEnabledSources(app))
        // Hiding ndr.de also turns off its notification pref.
        assertFalse(Prefs(app).ndrNotifications)
        // A null context gives an empty source list instead of an exception.
        assertEquals(emptyList<String>(), AppConfig.getEnabledSources(null))
    }
}
