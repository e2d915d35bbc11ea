/*
 * Shows the press news feed loaded from AppSync and narrowed to the sources the user has enabled.
 * onViewCreated starts one network query, and newsCallback sorts the result newest first, removes
 * duplicates and "intern-ios" items, and stores the full list in RequestData.newsItems. It stores
 * the source-filtered subset in RequestData.newsItemsFiltered and hands that subset to an adapter.
 * The filter dialog saves source choices to AppConfig, and refresh rebuilds the filtered list from
 * the stored newsItems without querying again. onResume and onPause show or hide the filter button
 * and resume or pause the feed's ad placement.
 */
package de.sytevia.tifosi.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.amplify.generated.graphql.GetNewsItemsForAppIdQuery
import com.amazonaws.mobileconnectors.appsync.AWSAppSyncClient
import com.amazonaws.mobileconnectors.appsync.fetcher.AppSyncResponseFetchers
import com.apollographql.apollo.GraphQLCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.intentsoftware.addapptr.AATKit
import de.sytevia.tifosi.AppConfig
import de.sytevia.tifosi.R
import de.sytevia.tifosi.adapter.NewsItemAdapter
import de.sytevia.tifosi.network.AppSyncClient
import de.sytevia.tifosi.network.RequestData
import de.sytevia.tifosi.util.AppUtils

class NewsFragment: BaseContentFragment() {
    private val newsCallback = object :
        GraphQLCall.Callback<GetNewsItemsForAppIdQuery.Data>() {
        override fun onResponse(response: Response<GetNewsItemsForAppIdQuery.Data>) {
            // The stored list is cleared before the response is checked, so an empty or null
            // result leaves it empty and a later refresh shows the empty message.
            RequestData.newsItems.clear()

            // A null data object or a null list gives null here, which the empty check below
            // treats the same as no items.
            val sortedList = response.data()?.newsItemsForAppId?.toMutableList()?.sortedByDescending { it.date() }

            if(sortedList.isNullOrEmpty()) { setErrorState(R.string.error_empty_message); return }

            // Sorting happens before duplicates are removed, and the same "intern-ios" exclusion
            // is repeated in refresh so both paths show the same items.
            val uniqueList = AppUtils.removeDuplicates(sortedList).filter {
                it.source() != "intern-ios"
            }
            RequestData.newsItems.addAll(uniqueList)

            val filteredList = uniqueList.filter {
                // The enabled sources are read from AppConfig once per item, so choices saved in
                // the dialog apply on the next load or refresh.
                AppConfig.getEnabledSources(context).contains(it.source())
            }
            if(filteredList.isEmpty()) {
                setErrorState(R.string.error_empty_message)
            } else {
                RequestData.newsItemsFiltered.clear()
                RequestData.newsItemsFiltered.addAll(filteredList)

                // adController must already be non-null when a non-empty result arrives, because
                // it is dereferenced with !!.
                setItems(NewsItemAdapter(RequestData.newsItemsFiltered, adController!!, AppUtils.adsEnabled(context)))
            }
        }

        // Failure leaves RequestData.newsItems untouched, so it keeps whatever the last successful
        // response stored.
        override fun onFailure(e: ApolloException) {
            setErrorState(R.string.error_unknown_message)
            Log.e("ERROR", e.toString())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The query runs only while the fragment is attached, because loadData needs the view and
        // the activity.
        if(isAdded) loadData()
    }

    override fun onResume() {
        super.onResume()

        initFilterButton()

        // Resume the news feed placement and reload its ad.
        if(AppUtils.adsEnabled(context)) {
            adController?.onResume(AppConfig.squareFeedNews)
            AATKit.reloadPlacement(AppConfig.squareFeedNews)
        }
    }

    /**
     * Runs on every resume, so the click and scroll listeners are set again each time the fragment
     * returns.
     */
    private fun initFilterButton() {
        view!!.findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
        view!!.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { createFilterDialog() }
        // Scrolling down hides the button and scrolling up shows it; dy of 0 leaves it unchanged.
        // The last resume's listener is cleared first, so only one runs.
        view!!.findViewById<RecyclerView>(R.id.itemsRecyclerView).clearOnScrollListeners()
        view!!.findViewById<RecyclerView>(R.id.itemsRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) view!!.findViewById<FloatingActionButton>(R.id.fab).hide()
                else if (dy < 0) view!!.findViewById<FloatingActionButton>(R.id.fab).show()
            }
        })
    }

    private fun loadData() {
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        view!!.findViewById<RecyclerView>(R.id.itemsRecyclerView).visibility = View.INVISIBLE

        // The application context is passed to the client, not the activity.
        val appSyncClient : AWSAppSyncClient = AppSyncClient().get(activity!!.applicationContext)!!

        // NETWORK_ONLY skips the AppSync cache, so each load waits for a fresh network answer.
        appSyncClient.query(GetNewsItemsForAppIdQuery.builder().app_id(AppConfig.appId).build())
                .responseFetcher(AppSyncResponseFetchers.NETWORK_ONLY)
                .enqueue(newsCallback)
    }

    /**
     * Reuses RequestData.newsItems from the last query and re-applies the current source filter;
     * it does not fetch again.
     */
    private fun refresh() {
        if(!isAdded) return

        // Channel subscriptions are renewed after the user changes which sources are enabled.
        AppConfig.subscribeToChannels(context!!)
        view!!.findViewById<RecyclerView>(R.id.itemsRecyclerView).adapter = null

        val uniqueList = AppUtils.removeDuplicates(RequestData.newsItems).filter {
            it.source() != "intern-ios"
        }
        val filteredList = uniqueList.filter {
            AppConfig.getEnabledSources(context).contains(it.source())
        }

        if(filteredList.isEmpty()) {
            setErrorState(R.string.error_empty_message)

        } else {
            // Configure the RecyclerView
            RequestData.newsItemsFiltered.clear()
            RequestData.newsItemsFiltered.addAll(filteredList)

            view!!.findViewById<RecyclerView>(R.id.itemsRecyclerView).apply {
                // A fresh adapter and layout manager replace the old ones, and scrolling resets to
                // the top so the new list starts at its newest item.
                layoutManager = LinearLayoutManager(activity)
                adapter = NewsItemAdapter(RequestData.newsItemsFiltered, adController!!, AppUtils.adsEnabled(this@NewsFragment.context))
            }

            view!!.findViewById<RecyclerView>(R.id.itemsRecyclerView).scrollToPosition(0)

            // These views are switched here because refresh sets the adapter directly instead of
            // calling setItems.
            view!!.findViewById<TextView>(R.id.errorTextView)?.visibility = View.INVISIBLE
            view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.INVISIBLE
            view!!.findViewById<RecyclerView>(R.id.itemsRecyclerView)?.visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        adController?.onPause(AppConfig.squareFeedNews)
        // The button is hidden on pause and made visible again in initFilterButton on resume.
        view!!.findViewById<FloatingActionButton>(R.id.fab).visibility = View.INVISIBLE

        super.onPause()
    }

    private fun createFilterDialog() {
        if(!isAdded) return

        AlertDialog.Builder(context!!).apply {
            setTitle(R.string.filter_dialog_title)
            // The checked states line up with the source names by index, so `which` is the
            // position of the source that was toggled. Each toggle is saved at once, not only when
            // OK is pressed.
            setMultiChoiceItems(AppConfig.getAllSourcesAsArray(this@NewsFragment.context!!),
                AppConfig.getSourcesEnabledStateAsArray(this@NewsFragment.context!!)
            ) { _, which, checked ->
                AppConfig.setSourceVisibilityState(this@NewsFragment.context!!, which, checked)
            }
            setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                refresh()
            }
            // Because the dialog cannot be cancelled, OK is the only way to close it, so refresh
            // always runs after sources change.
            setCancelable(false)
        }.create().show()
    }
}
