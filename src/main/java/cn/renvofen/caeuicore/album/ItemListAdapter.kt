/*
 * Backs a RecyclerView adapter with a mutable list, reporting each replace, append and remove as
 * ranged changes.
 */
package cn.renvofen.caeuicore.album

import androidx.recyclerview.widget.RecyclerView

abstract class ItemListAdapter<D, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    protected val items = mutableListOf<D>()

    open fun setItems(items: List<D>) {
        // The removal is announced with the old size before clearing, so the view sees the correct
        // range.
        notifyItemRangeRemoved(0, this.items.size)
        this.items.clear()
        this.items.addAll(items)
        notifyItemRangeInserted(0, items.size)
    }

    open fun addItems(items: List<D>) {
        val position: Int = this.items.size
        this.items.addAll(items)
        notifyItemRangeInserted(position, items.size)
    }

    open fun removeItem(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }
}
