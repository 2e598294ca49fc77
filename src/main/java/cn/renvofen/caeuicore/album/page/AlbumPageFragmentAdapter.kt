/*
 * Supplies one album page fragment per title resource id to a ViewPager, using each id as both the
 * page id and the tab label. Pages live in the host's child fragment manager, and only the current
 * page is resumed.
 */
package cn.renvofen.caeuicore.album.page

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter

import cn.renvofen.caeuicore.album.page.fragment.AlbumPageFragment

open class AlbumPageFragmentAdapter(
    private val fragment: Fragment,
    protected val title: IntArray,
    private val delegate: AlbumPageDelegate,
    private val event: PageFragmentEvent
) : FragmentStatePagerAdapter(fragment.childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Builds a new fragment on each call; position indexes title directly, so it must stay below
     * getCount.
     */
    override fun getItem(position: Int): Fragment {
        return AlbumPageFragment(
            pageId = title[position],
            delegate = delegate,
            event = event
        )
    }

    override fun getCount(): Int {
        return title.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return fragment.getString(title[position])
    }
}
