/*
 * Supplies two guide pages to a pager, each a GuideItemFragment with its position and the shared
 * presenter; only the visible page is resumed.
 */
package cn.renvofen.zs.ui.guide

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter

class GuidePageAdapter(private val fragment: Fragment,private val presenter: GuidePageFragment.Presenter) : FragmentStatePagerAdapter(fragment.childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = GuideItemFragment(position, presenter)

    override fun getCount(): Int = 2
}
