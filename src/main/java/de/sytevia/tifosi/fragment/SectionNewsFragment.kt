/*
 * Hosts a horizontal pager of news tabs with a TabLayout linked to it. createAdapterWithTabs adds
 * pages in a fixed order, so a tab's position depends on whether tvId and leagueId are set.
 * onViewCreated attaches the adapter, picks a starting page from those same ids and links tab
 * titles through TabLayoutMediator.
 */
package de.sytevia.tifosi.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import de.sytevia.tifosi.AppConfig
import de.sytevia.tifosi.R
import de.sytevia.tifosi.adapter.ViewPager2FragmentAdapter

class SectionNewsFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_view_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ViewPager2>(R.id.pager).orientation = ViewPager2.ORIENTATION_HORIZONTAL
        // Two pages on each side of the current one are kept created.
        view.findViewById<ViewPager2>(R.id.pager).offscreenPageLimit = 2
        val adapter = createAdapterWithTabs()
        view.findViewById<ViewPager2>(R.id.pager).adapter = adapter

        // Both ids set gives 2 (Press after Highlights and League). Only leagueId set gives 1
        // (Press after League). A blank leagueId gives 0, which is Press when tvId is also blank
        // and Highlights when tvId is set.
        val pagerCurrentIndex = if(AppConfig.tvId.isBlank() || AppConfig.leagueId.isBlank()) {
            if(AppConfig.leagueId.isBlank()) 0 else 1
        } else {
            2
        }
        // Passing false jumps straight to the page with no scroll animation.
        view.findViewById<ViewPager2>(R.id.pager).setCurrentItem(pagerCurrentIndex, false)

        // The mediator takes each tab title from the adapter by position, so it is attached only
        // after the adapter is set.
        TabLayoutMediator(view.findViewById(R.id.tabLayout), view.findViewById<ViewPager2>(R.id.pager)) { tab, position ->
            tab.text = adapter.getTitle(position)
        }.attach()
    }

    /**
     * Highlights and League are added only when their ids are non-blank, and the Press and social
     * tabs follow in a fixed order.
     */
    private fun createAdapterWithTabs(): ViewPager2FragmentAdapter {
        // Create a new Viewpager2 adapter
        val adapter = ViewPager2FragmentAdapter(childFragmentManager, lifecycle)

        if(AppConfig.tvId.isNotBlank()) adapter.addItem(Pair(getString(R.string.highlights), HighlightsFragment()))

        if (AppConfig.leagueId.isNotBlank()) adapter.addItem(Pair(getString(R.string.league), LeagueNewsFragment()))

        adapter.addItem(Pair(getString(R.string.press), NewsFragment()))

        adapter.addItem(Pair(getString(R.string.instagram), InstagramFragment()))

        adapter.addItem(Pair(getString(R.string.twitter), TwitterFragment()))

        adapter.addItem(Pair(getString(R.string.facebook), FacebookFragment()))

        adapter.addItem(Pair(getString(R.string.youtube), YoutubeFragment()))

        return adapter
    }
}
