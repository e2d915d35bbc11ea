package de.sytevia.tifosi.ads

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import com.intentsoftware.addapptr.AATKit

/** The app's side of AATKit: its delegate, and the placements' views in the screens. */
class AATKitWrapper(context: Context) : AATKit.Delegate {

    override fun aatkitHaveAd(placementId: Int) {
        Log.d("AATKit", "ad loaded for placement $placementId")
    }

    override fun aatkitNoAd(placementId: Int) {
        Log.d("AATKit", "no ad for placement $placementId")
    }

    fun onResume(placement: Int) {
        AATKit.startPlacementAutoReload(placement)
    }

    fun onPause(placement: Int) {
        AATKit.stopPlacementAutoReload(placement)
    }

    companion object {
        /** Moves the placement's view into the container; a placement without a view leaves it as it is. */
        fun addPlacementView(placement: Int, container: ViewGroup) {
            val view = AATKit.getPlacementView(placement) ?: return
            (view.parent as ViewGroup?)?.removeView(view)
            container.removeAllViews()
            container.addView(view)
        }

        fun removePlacementView(container: ViewGroup) {
            container.removeAllViews()
        }
    }
}
