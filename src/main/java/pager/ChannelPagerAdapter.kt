/*
 * Keeps an ordered list of titled page factories for a FragmentStatePagerAdapter; adding or
 * clearing pages notifies the pager.
 */
package pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * Pages built on demand by each PageItem's factory; the title is the tab text.
 */
class ChannelPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    class PageItem(val title: String, val factory: () -> Fragment)

    private val pages = ArrayList<PageItem>()

    fun addPage(page: PageItem) {
        pages.add(page)
        notifyDataSetChanged()
    }

    fun clear() {
        pages.clear()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = pages.size

    /**
     * Calls the factory anew each time the pager asks for a page, so each call builds a fresh
     * fragment.
     */
    override fun getItem(position: Int): Fragment = pages[position].factory()

    override fun getPageTitle(position: Int): CharSequence = pages[position].title
}
