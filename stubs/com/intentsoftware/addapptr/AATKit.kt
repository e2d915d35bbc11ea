// Stand-in for the AATKit ad SDK, which is not served: only the members the app calls, and no network.
// A placement "loads" at once; its view is a plain "Ad" placeholder, shown in a dialog for a fullscreen one.
package com.intentsoftware.addapptr

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

enum class PlacementSize(val heightDp: Int) { Fullscreen(ViewGroup.LayoutParams.MATCH_PARENT), Banner320x53(53), Banner300x250(250) }

enum class AdNetwork { SMARTAD }

class AATKitConfiguration(val application: Application) {
    var delegate: AATKit.Delegate? = null
}

object AATKit {
    interface Delegate {
        fun aatkitHaveAd(placementId: Int)
        fun aatkitNoAd(placementId: Int)
    }

    private var configuration: AATKitConfiguration? = null
    private val placements = ArrayList<PlacementSize>()
    private val views = HashMap<Int, View>()
    private var activity: Activity? = null

    /** Starts the kit afresh: placements of an earlier start are gone. */
    fun init(configuration: AATKitConfiguration) {
        this.configuration = configuration
        placements.clear()
        views.clear()
    }

    /** The stand-in has no ad networks to switch. */
    fun setNetworkEnabled(network: AdNetwork, enabled: Boolean) {}

    fun createPlacement(name: String, size: PlacementSize): Int {
        placements.add(size)
        return placements.size - 1
    }

    fun startPlacementAutoReload(placementId: Int) {
        reloadPlacement(placementId)
    }

    fun stopPlacementAutoReload(placementId: Int) {}

    fun reloadPlacement(placementId: Int): Boolean {
        val known = placementId in placements.indices
        if (known) configuration?.delegate?.aatkitHaveAd(placementId) else configuration?.delegate?.aatkitNoAd(placementId)
        return known
    }

    fun showPlacement(placementId: Int): Boolean {
        val activity = activity ?: return false
        if (placements.getOrNull(placementId) != PlacementSize.Fullscreen) return false
        Dialog(activity).apply { setContentView(placeholder(activity, PlacementSize.Fullscreen)) }.show()
        return true
    }

    fun onActivityResume(activity: Activity) {
        this.activity = activity
    }

    fun onActivityPause(activity: Activity) {
        this.activity = null
    }

    /** The banner view of a placement; null for a fullscreen or an unknown one. */
    fun getPlacementView(placementId: Int): View? {
        val size = placements.getOrNull(placementId)
        if (size == null || size == PlacementSize.Fullscreen) return null
        return views.getOrPut(placementId) { placeholder(configuration!!.application, size) }
    }

    private fun placeholder(context: Context, size: PlacementSize) = TextView(context).apply {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.rgb(255, 224, 130))
        val height = if (size.heightDp > 0) (size.heightDp * resources.displayMetrics.density).toInt() else size.heightDp
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }
}
