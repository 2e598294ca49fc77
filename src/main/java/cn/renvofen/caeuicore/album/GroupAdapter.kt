/*
 * Keeps one flat list where header items sit before the items of each group, and shows it in a
 * RecyclerView with two view types. Subclasses say which items are headers, build a header from a
 * member item and decide when a new group starts. setItems and addItems route input through
 * addItemsByGroup, which inserts headers as needed.
 */
package cn.renvofen.caeuicore.album

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

abstract class GroupAdapter<D, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    /**
     * View type tag for header rows; every other row reports 0.
     */
    protected val GROUP = 1

    protected val items = mutableListOf<D>()

    fun isGroup(position: Int): Boolean {
        return getItemViewType(position) == GROUP
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return if (viewType == GROUP) {
            onCreateGroupViewHolder(parent, viewType)
        } else {
            onCreateSelectionViewHolder(parent, viewType)
        }
    }

    abstract fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): VH

    abstract fun onCreateSelectionViewHolder(parent: ViewGroup, viewType: Int): VH

    override fun getItemViewType(position: Int): Int {
        return if (isGroup(items[position])) GROUP else 0
    }

    override fun getItemCount(): Int = items.size

    /**
     * Returns null for a header row, so callers can tell headers apart from selectable items.
     */
    fun getItem(position: Int): D? {
        val item = items[position]
        return if (isGroup(item)) {
            null
        } else {
            item
        }
    }

    fun setItems(items: List<D>) {
        // An empty list leaves the current items and the view untouched.
        if (items.isEmpty()) return
        notifyItemRangeRemoved(0, this.items.size)
        this.items.clear()
        addItemsByGroup(items)
        notifyItemRangeInserted(0, this.items.size)
    }

    fun addItems(items: List<D>) {
        val position = this.items.size
        val addedGroupCount = addItemsByGroup(items)
        // The range covers the new items plus any new headers, e.g. 5 items that open 2 groups
        // insert 7 rows.
        notifyItemRangeInserted(
            position,
            items.size + addedGroupCount
        )
    }

    fun removeItem(position: Int) {

        println("=========removeItem:" + position + " , " + items.size)

        // Out-of-range positions and header rows are ignored; a header is only removed once its
        // group is empty.
        if (position >= items.size) return

        if (isGroup(items[position])) return

        items.removeAt(position)
        notifyItemRemoved(position)

        // If the removed item was last and its header is left trailing, the header goes too, e.g.
        // removing 1 from [H, a] leaves [H], then [].
        if (items.isNotEmpty() && position == items.size
            && isGroup(items.getOrNull(position - 1) ?: return)
        ) {
            items.removeAt(position - 1)
            notifyItemRemoved(position - 1)
        }

        if (position >= items.size) return

        // Two headers in a row mean the earlier group lost its last item, so that header is
        // removed, e.g. removing 1 from [H1, a, H2, b] gives [H1, H2, b], then [H2, b].
        if (position < items.size && isGroup(items[position]) && isGroup(items[position - 1])) {
            items.removeAt(position - 1)
            notifyItemRemoved(position - 1)
        } else if (position == items.size) {
            items.clear()
            notifyDataSetChanged()
        }

    }

    abstract fun isGroupItem(item: D): Boolean

    protected fun isGroup(item: D): Boolean {
        return isGroupItem(item)
    }

    abstract fun getGroupTitle(item: D): String

    abstract fun toGroupItem(item: D): D

    abstract fun isNeedAddGroupItem(item: D, preItem: D): Boolean

    /**
     * 按分组插入数据，返回新增的分组项数量
     */
    private fun addItemsByGroup(items: List<D>): Int {
        if (items.isEmpty()) return 0
        var addGroupItemSize = 0
        val firstItem = items.first()
        var preItem: D
        // An empty list always starts with a header made from the first item; otherwise a header
        // is added only if isNeedAddGroupItem says the first item breaks from the last stored
        // item.
        if (this.items.isEmpty()) {
            getGroupTitle(firstItem)
            this.items.add(toGroupItem(firstItem))
            ++addGroupItemSize
            preItem = firstItem
        } else {
            val lastItem = this.items.last()
            if (isNeedAddGroupItem(firstItem, lastItem)) {
                getGroupTitle(firstItem)
                this.items.add(toGroupItem(firstItem))
                ++addGroupItemSize
                preItem = firstItem
            } else {
                preItem = lastItem
            }
        }
        this.items.add(firstItem)
        if (items.size >= 2) {
            for (i in 1 until items.size) {
                val item = items[i]
                if (isNeedAddGroupItem(item, preItem)) {
                    ++addGroupItemSize
                    this.items.add(toGroupItem(item))
                }
                this.items.add(item)
                preItem = item
            }
        }
        return addGroupItemSize
    }

}
