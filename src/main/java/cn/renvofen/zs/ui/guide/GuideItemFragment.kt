package cn.renvofen.zs.ui.guide

import android.widget.Button
import android.widget.ImageView
import androidx.core.os.bundleOf
import cn.renvofen.caeuicore.base.BaseFragment
import cn.renvofen.zs.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * One guide page; position 0 and 1 pick an image, any other position shows no image but keeps the
 * button. The system rebuilds a saved page with the no-argument constructor: the position comes
 * back from the arguments, and the guide gives a new presenter.
 */
class GuideItemFragment() : BaseFragment() {
    private val position get() = requireArguments().getInt("position")
    private var presenter: GuidePageFragment.Presenter? = null

    constructor(position: Int, presenter: GuidePageFragment.Presenter) : this() {
        arguments = bundleOf("position" to position)
        this.presenter = presenter
    }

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
                (presenter ?: (requireParentFragment() as GuidePageFragment).Presenter()).onItemClick(position)
            }
    }
}
