package de.sytevia.tifosi.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The pages of a ViewPager2, each a fragment with its tab title, in the order they are added. */
class ViewPager2FragmentAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
        FragmentStateAdapter(fragmentManager, lifecycle) {

    private val items = ArrayList<Pair<String, Fragment>>()

    fun addItem(item: Pair<String, Fragment>) {
        items.add(item)
    }

    fun getTitle(position: Int) = items[position].first

    override fun getItemCount() = items.size

    override fun createFragment(position: Int) = items[position].second
}
