/*
 * Shows a list of TableItem rows from RequestData.tableProfis, or an error message when that data
 * is null or empty. It also shows an ad banner while the fragment is resumed. The banner
 * placement's auto-reload is started and its view attached in onResume, then both are undone in
 * onPause, so the two pairs of calls must stay matched.
 */
package de.sytevia.tifosi.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.intentsoftware.addapptr.AATKit
import de.sytevia.tifosi.AppConfig
import de.sytevia.tifosi.R
import de.sytevia.tifosi.adapter.TableItemAdapter
import de.sytevia.tifosi.ads.AATKitWrapper
import de.sytevia.tifosi.model.TableItem
import de.sytevia.tifosi.network.RequestData

class TableFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_table, container, false)
    }

    override fun onResume() {
        super.onResume()
        if (isAdded) {
            setItems()
        }

        AATKit.startPlacementAutoReload(AppConfig.bannerTableProfis)
        // Attaches the placement to the banner frame after auto-reload has started; onPause
        // reverses both steps in the same order.
        AATKitWrapper.addPlacementView(AppConfig.bannerTableProfis, requireView().findViewById<FrameLayout>(R.id.banner))
    }

    /**
     * Uses data already held by RequestData rather than requesting it, so the list shows whatever
     * was loaded at resume time. A new adapter is built on every resume.
     */
    private fun setItems() {
        requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView).layoutManager = LinearLayoutManager(activity)
        val tableItemListProfis: List<TableItem>? = RequestData.tableProfis
        when {
            // A null or empty list both take the error path, and isNullOrEmpty lets the else
            // branch pass the list on as non-null.
            tableItemListProfis.isNullOrEmpty() -> {
                setErrorState(R.string.error_empty_message)
                return
            }
            else -> {
                requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView).adapter = TableItemAdapter(tableItemListProfis)
                requireView().findViewById<TextView>(R.id.errorTextView).visibility = View.INVISIBLE
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView).visibility = View.VISIBLE
            }
        }
    }

    private fun setErrorState(messageResId: Int) {
        // Posts the view changes to the UI thread, leaving only the message visible and both the
        // progress bar and the list hidden.
        ThreadUtils.runOnUiThread {
            requireView().findViewById<TextView>(R.id.errorTextView).text = getString(messageResId)
            requireView().findViewById<TextView>(R.id.errorTextView).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView).visibility = View.INVISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        AATKit.stopPlacementAutoReload(AppConfig.bannerTableProfis)
        // Detaches the banner view after reload is stopped, mirroring the attach in onResume.
        AATKitWrapper.removePlacementView(requireView().findViewById<FrameLayout>(R.id.banner))
    }

}
