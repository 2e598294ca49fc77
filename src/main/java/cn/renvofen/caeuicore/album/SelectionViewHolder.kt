/*
 * Forwards selection and binding calls straight to its item view; the cast at construction
 * requires the view to be a SelectionItemView and fails otherwise.
 */
package cn.renvofen.caeuicore.album

import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class SelectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val view = itemView as SelectionItemView<Any>

    fun onSelectView(on: Boolean) {
        view.onSelectView(on)
    }

    fun onSelect(isSelected: Boolean) {
        view.onSelect(isSelected)
    }

    fun bindData(data: Any) {
        view.bindData(data)
    }

}
