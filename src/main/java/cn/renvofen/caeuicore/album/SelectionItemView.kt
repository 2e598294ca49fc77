package cn.renvofen.caeuicore.album

/**
 * A row view of the album grid that shows its data and, in selection mode, its selection.
 */
interface SelectionItemView<T> {
    fun bindData(data: T)
    fun onSelectView(on: Boolean)
    fun onSelect(isSelected: Boolean)
}
