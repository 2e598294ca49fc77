package cn.renvofen.zs.ui.guide

import android.widget.Button
import android.widget.ImageView
import cn.renvofen.caeuicore.base.BaseFragment
import cn.renvofen.zs.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * One guide page; position 0 and 1 pick an image, any other position shows no image but keeps the
 * button.
 */
class GuideItemFragment(private val position: Int,private val presenter:GuidePageFragment.Presenter) : BaseFragment() {
    override fun layout(): Int = R.layout.item_guide_page
    override fun onViewInit() {
        super.onViewInit()
        when (position) {
            0 -> {
                Glide.with(this)
                    .load(R.drawable.guide_page_1)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(requireView().findViewById<ImageView>(R.id.guideImage))
            }
            1 -> {
                Glide.with(this)
                    .load(R.drawable.guide_page_2)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(requireView().findViewById<ImageView>(R.id.guideImage))
            }
        }

        requireView().findViewById<Button>(R.id.viewNext)
            .setOnClickListener {
                presenter.onItemClick(position)
            }
    }
}
