/*
 * RecyclerView adapter over a grouped item list that switches between a tap mode and a
 * multi-select mode. Selection is tracked by adapter position in an ItemSelector built from items.
 * Changes to it reach visible rows as the "optSelect" payload, so only their selection UI is
 * rebound, while other payload strings go to the subclass's abstract bind. Taps on data rows
 * either toggle selection and report the new count, or report the item with a position that skips
 * group headers.
 */
package cn.renvofen.caeuicore.album.page.adapter

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import cn.renvofen.caeuicore.ItemSelector
import cn.renvofen.caeuicore.album.GroupAdapter
import cn.renvofen.caeuicore.album.SelectionViewHolder

abstract class SelectionAdapter<D : Any, VH : SelectionViewHolder>(
    private val event: Event<D>,
) : GroupAdapter<D, SelectionViewHolder>() {
    private var recyclerView: RecyclerView? = null
    private var selectView = false

    /**
     * Lookups take raw adapter positions, so header rows occupy indexes here too.
     */
    private val selector = ItemSelector(items)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        // Group headers get no click listener, so they can never be toggled or reported as taps.
        if (viewType != GROUP) {
            holder.itemView.setOnClickListener(onItemClick)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: SelectionViewHolder, position: Int) {
        val data = items[position]
        holder.bindData(data)
        holder.onSelectView(selectView)
        holder.onSelect(selector.isSelected(position))

        // A full bind hands the subclass an empty payload string; headers are bound only through
        // bindData.
        if (getItemViewType(position) != GROUP) {
            @Suppress("UNCHECKED_CAST")
            onBindViewHolder(holder as VH, position, data, "")
        }
    }

    override fun onBindViewHolder(holder: SelectionViewHolder, position: Int, payloads: MutableList<Any>) {
        // Each "optSelect" payload refreshes only the checkbox state and select-mode look. Any
        // other payload is passed to the subclass as its string. An empty list falls back to the
        // full two-argument bind.
        if (payloads.isNotEmpty()) {
            payloads.forEach {
                val opt = it.toString()
                if (opt == optSelect) {
                    holder.onSelect(selector.isSelected(position))
                    holder.onSelectView(selectView)
                } else {
                    if (getItemViewType(position) != GROUP) {
                        @Suppress("UNCHECKED_CAST")
                        onBindViewHolder(holder as VH, position, items[position], opt)
                    }
                }
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    abstract fun onBindViewHolder(holder: VH, position: Int, item: D, payload: String)

    fun setSelectView(on: Boolean) {
        selectView = on
        // Leaving select mode drops every selection, while entering it keeps any existing one.
        if (!on) {
            selector.reset()
        }
        notifyItemRangeChanged(0, itemCount, optSelect)
    }

    fun setItemSelectValue(position: Int, selected: Boolean) {
        selector.setSelectValue(position, selected)
        notifyItemChanged(position, optSelect)
    }

    fun selectAll() {
        selector.selectAll()
        // The reported count is the number of data rows, excluding headers.
        event.onItemSelectedChange(getItemList().size)
        notifyItemRangeChanged(0, itemCount, optSelect)
    }

    fun unSelectAll() {
        selector.unSelectAll()
        event.onItemSelectedChange(0)
        notifyItemRangeChanged(0, itemCount, optSelect)
    }

    fun getSelectedItems(): MutableList<D> {
        // Headers are filtered out so callers and counts see only data rows.
        return selector.selectedItems.filterNot { isGroupItem(it) }.toMutableList()
    }

    fun getItemList(): MutableList<D> {
        return items.filterNot { isGroupItem(it) }.toMutableList()
    }

    fun clean() {
        items.clear()
        selector.reset()
        notifyDataSetChanged()
    }

    // Adapter position minus the group headers that precede it.
    private fun getItemPos(position: Int): Int {
        // For items [G, a, b, G, c] and position 4, headers sit at 0 and 3, giving 4 - 2 = 2. The
        // early return skips only the current element, so the pos < position test is what keeps
        // later headers out of the count.
        var groupCount = 0
        items.forEachIndexed { pos, d ->
            if (pos < position) {
                if (isGroupItem(d)) {
                    groupCount++
                }
            } else return@forEachIndexed
        }
        return position - groupCount
    }

    fun selectedItemCount(): Int {
        return getSelectedItems().size
    }

    private val onItemClick = View.OnClickListener {
        recyclerView?.apply {
            val itemPos = getChildAdapterPosition(it)
            // A row being removed or moved has no position yet, so its tap is dropped.
            if (itemPos == RecyclerView.NO_POSITION) return@apply
            if (selectView) {
                // Toggles the tapped row, then reports the selected count, which excludes headers.
                setItemSelectValue(itemPos, !selector.isSelected(itemPos))
                event.onItemSelectedChange(selectedItemCount())
            } else {
                event.onItemClick(getItemPos(itemPos), items[itemPos])
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    interface Event<D> {
        fun onItemClick(position: Int, item: D)
        fun onItemSelectedChange(selectedCount: Int)
    }

    private val optSelect = "optSelect"
}
