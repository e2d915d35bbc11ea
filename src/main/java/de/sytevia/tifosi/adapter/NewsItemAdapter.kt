/*
 * Lays out news items in blocks when showAds is on: each block of AD_SPACING + 1 positions holds
 * AD_SPACING items, followed by one ad row. getItemViewType picks the row kind from the position,
 * and onBindViewHolder maps an item position back to its list index by subtracting the ad rows
 * before it. Pictures load on a new thread per bind, and the ImageView's tag holds the URL it was
 * last bound to, so a late download never lands in a recycled row.
 */
package de.sytevia.tifosi.adapter

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.amplify.generated.graphql.GetNewsItemsForAppIdQuery
import de.sytevia.tifosi.AppConfig
import de.sytevia.tifosi.Prefs
import de.sytevia.tifosi.R
import de.sytevia.tifosi.ads.AATKitWrapper
import java.net.URL
import kotlin.concurrent.thread

/**
 * News items, and while showAds an ad row of the in-feed placement after every AD_SPACING items.
 * A tap opens the item's link in the external browser or, by default, in the app (Custom Tabs).
 */
class NewsItemAdapter(
        private val items: List<GetNewsItemsForAppIdQuery.GetNewsItemsForAppId>,
        adController: AATKitWrapper,
        private val showAds: Boolean,
        private val placement: Int = AppConfig.squareFeedNews) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One ad row per full block: 12 items give 12 + 12/5 = 14 rows with ads at positions 5 and 11;
     * 10 items give 12 rows, so the list ends on an ad.
     */
    override fun getItemCount() = if (showAds) items.size + items.size / AD_SPACING else items.size

    /**
     * With AD_SPACING 5 the ad rows are the positions where position % 6 == 5, that is 5, 11, 17
     * and so on.
     */
    override fun getItemViewType(position: Int) =
            if (showAds && position % (AD_SPACING + 1) == AD_SPACING) TYPE_AD else TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = if (viewType == TYPE_AD) {
            FrameLayout(parent.context).apply { layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT) }
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)
        }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        if (getItemViewType(position) == TYPE_AD) {
            // addPlacementView moves the one placement view into this row and takes it out of any
            // earlier parent, so only the most recently bound ad row holds the ad.
            AATKitWrapper.addPlacementView(placement, view as FrameLayout)
            return
        }
        // Subtracts the ad rows above: position 8 gives 8 - 8/6 = 7, so item 7, after items 0 to
        // 4, the ad, and items 5 and 6.
        val item = items[if (showAds) position - position / (AD_SPACING + 1) else position]
        view.findViewById<TextView>(R.id.title).text = item.title()
        view.findViewById<TextView>(R.id.source).text = view.context.getString(R.string.news_source_date, item.source(), item.date())
        view.setOnClickListener { open(it.context, Uri.parse(item.link())) }

        val picture = view.findViewById<ImageView>(R.id.picture)
        val url = item.image()
        // The previous picture and the new tag are set before any download starts, so a recycled
        // row shows no stale image meanwhile.
        picture.setImageDrawable(null)
        picture.tag = url
        // The picture is hidden when the item has no image URL or when news pictures are turned
        // off in Prefs, which is read on each bind.
        picture.visibility = if (url != null && Prefs(view.context).loadNewsPictures) View.VISIBLE else View.GONE
        if (picture.visibility == View.VISIBLE) {
            thread {
                // Any load or decode failure yields null, which the post below sets and so leaves
                // the picture empty.
                val bitmap = try { URL(url).openStream().use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
                // The tag check drops the bitmap if the row was rebound to another URL while
                // downloading.
                picture.post { if (picture.tag == url) picture.setImageBitmap(bitmap) }
            }
        }
    }

    private fun open(context: Context, link: Uri) {
        if (Prefs(context).useExternalBrowser) {
            context.startActivity(Intent(Intent.ACTION_VIEW, link))
        } else {
            CustomTabsIntent.Builder().build().launchUrl(context, link)
        }
    }

    companion object {
        const val AD_SPACING = 5
        private const val TYPE_ITEM = 0
        private const val TYPE_AD = 1
    }
}
