package cn.renvofen.caeuicore.base

/**
 * A page of a ViewPager.
 */
abstract class ViewPagerFragment : BaseFragment()
