/*
 * Switches a list screen between three views, progress bar, error text and list, and show makes
 * exactly one of them visible. A fragment with a feed app id queries AppSync from the network when
 * its view is created. It keeps only the items of feedSource, sorts them by date, drops repeated
 * titles and hands them to a NewsItemAdapter. An empty answer or a failure shows a message
 * instead. The answer arrives on a background thread, so setItems and setErrorState move onto the
 * UI thread themselves. While a feed fragment is resumed and ads are on, its placement reloads
 * automatically; onPause stops that.
 */
package de.sytevia.tifosi.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.amplify.generated.graphql.GetNewsItemsForAppIdQuery
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amazonaws.mobileconnectors.appsync.fetcher.AppSyncResponseFetchers
import com.apollographql.apollo.GraphQLCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.intentsoftware.addapptr.AATKit
import de.sytevia.tifosi.R
import de.sytevia.tifosi.TifosiApp
import de.sytevia.tifosi.adapter.NewsItemAdapter
import de.sytevia.tifosi.network.AppSyncClient
import de.sytevia.tifosi.util.AppUtils

/**
 * A news list with its progress, error and list states. A feed tab names its app id, the source it
 * keeps (null keeps all) and its in-feed placement, and loads that feed; NewsFragment loads its own.
 */
open class BaseContentFragment(
        private val feedAppId: String? = null,
        private val feedSource: String? = null,
        private val feedPlacement: Int = -1) : Fragment() {

    val adController get() = (activity?.application as TifosiApp?)?.adController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a feed app id nothing loads here; the subclass must call setItems or
        // setErrorState itself.
        val appId = feedAppId ?: return
        AppSyncClient().get(requireContext().applicationContext)!!
                .query(GetNewsItemsForAppIdQuery.builder().app_id(appId).build())
                .responseFetcher(AppSyncResponseFetchers.NETWORK_ONLY)
                .enqueue(object : GraphQLCall.Callback<GetNewsItemsForAppIdQuery.Data>() {
                    override fun onResponse(response: Response<GetNewsItemsForAppIdQuery.Data>) {
                        // No data counts as empty. Dates compare as strings, descending, and a
                        // null date sorts last.
                        val items = response.data()?.newsItemsForAppId.orEmpty()
                                .filter { feedSource == null || it.source() == feedSource }
                                .sortedByDescending { it.date() }
                        if (items.isEmpty()) {
                            setErrorState(R.string.error_empty_message)
                        } else {
                            // The default placement of -1 means no ads even when no ad-free
                            // product is owned; if the fragment is already detached, context is
                            // null and adsEnabled gives false.
                            val showAds = AppUtils.adsEnabled(context) && feedPlacement >= 0
                            // Deduplication runs after sorting, so of items with the same title
                            // the first in date order stays.
                            setItems(NewsItemAdapter(AppUtils.removeDuplicates(items), adController!!, showAds, feedPlacement))
                        }
                    }

                    override fun onFailure(e: ApolloException) {
                        setErrorState(R.string.error_unknown_message)
                    }
                })
    }

    override fun onResume() {
        super.onResume()
        if (feedAppId != null && AppUtils.adsEnabled(context)) {
            adController?.onResume(feedPlacement)
            AATKit.reloadPlacement(feedPlacement)
        }
    }

    override fun onPause() {
        // Auto reload is stopped even if ads were off and it was never started.
        if (feedAppId != null) adController?.onPause(feedPlacement)
        super.onPause()
    }

    /** Shows the list with this adapter; callable from any thread. */
    fun setItems(adapter: NewsItemAdapter) {
        ThreadUtils.runOnUiThread {
            // The answer may come after the view is destroyed; then the items are dropped
            // silently.
            val list = view?.findViewById<RecyclerView>(R.id.itemsRecyclerView) ?: return@runOnUiThread
            list.layoutManager = LinearLayoutManager(activity)
            list.adapter = adapter
            show(R.id.itemsRecyclerView)
        }
    }

    /** Shows the message instead of the list; callable from any thread. */
    fun setErrorState(messageResId: Int) {
        ThreadUtils.runOnUiThread {
            val errorTextView = view?.findViewById<TextView>(R.id.errorTextView) ?: return@runOnUiThread
            errorTextView.setText(messageResId)
            show(R.id.errorTextView)
        }
    }

    private fun show(id: Int) {
        for (state in intArrayOf(R.id.progressBar, R.id.errorTextView, R.id.itemsRecyclerView)) {
            // Hidden states become INVISIBLE, not GONE, so they keep their place in the layout.
            requireView().findViewById<View>(state).visibility = if (state == id) View.VISIBLE else View.INVISIBLE
        }
    }
}
