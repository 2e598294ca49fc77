/*
 * Grid cell for a MediaItem. bindData shows the duration only for videos and loads the cover
 * through loadCover, which subclasses override to load it another way. The adapter shows or hides
 * the check mark with onSelectView and sets its state with onSelect.
 */
package cn.renvofen.caeuicore.album.widget

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.SelectionItemView
import cn.renvofen.caeuicore.formatTime2
import cn.renvofen.caeuicore.loadImageWithRound
import m.mifan.ui.widget.SwitchImageView

/**
 * Square cell of the album grid: the cover, a video's duration and, in selection mode, the check
 * mark.
 */
open class LocalMediaItemView(context: Context) : FrameLayout(context), SelectionItemView<Any> {

    /**
     * Protected so that a subclass's loadCover can load into it.
     */
    protected val viewCover: ImageView
    private val viewDuration: TextView
    private val viewCheck: SwitchImageView

    init {
        inflate(context, R.layout.view_album_media_item, this)
        viewCover = findViewById(R.id.viewCover)
        viewDuration = findViewById(R.id.viewDuration)
        viewCheck = findViewById(R.id.viewCheck)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Passing the width spec as the height makes each cell as tall as it is wide, whatever
        // height the grid offers.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

    override fun bindData(data: Any) {
        val item = data as MediaItem
        viewDuration.visibility = if (item.isMediaItemVideo) View.VISIBLE else View.GONE
        // The duration text is set for photos too, but it stays hidden for them.
        viewDuration.text = formatTime2(item.mediaItemDuration)
        loadCover(item)
    }

    protected open fun loadCover(item: MediaItem) {
        viewCover.loadImageWithRound(item.mediaItemCoverPath)
    }

    override fun onSelectView(on: Boolean) {
        viewCheck.visibility = if (on) View.VISIBLE else View.GONE
    }

    override fun onSelect(isSelected: Boolean) {
        viewCheck.setChecked(isSelected)
    }
}
