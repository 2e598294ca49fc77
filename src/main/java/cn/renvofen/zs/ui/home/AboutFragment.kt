/*
 * Sets up the about screen: a fixed version text goes into its label, and tapping the clear-cache
 * entry shows a success toast.
 */
package cn.renvofen.zs.ui.home

import android.widget.TextView
import cn.renvofen.caeuicore.toast
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.BaseFragment

class AboutFragment : BaseFragment() {
    override fun layout(): Int = R.layout.frg_about
    override fun onViewInit() {
        super.onViewInit()
        requireView().findViewById<TextView>(R.id.viewVersion)
            .setText("1.0.33.20251208")

        requireView().findViewById<TextView>(R.id.viewActionClearCache)
            .setOnClickListener {
                it.toast(R.string.success_clean_cache)
            }
    }
}
