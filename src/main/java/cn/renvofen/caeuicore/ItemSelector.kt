package cn.renvofen.caeuicore

/**RecylerView选中,多选
 *@description:
 */
class ItemSelector<T> {
    //选中状态
    private val mapSelected: MutableMap<Int, Boolean> = LinkedHashMap()

    //数据集合
    private val items: List<T>

    constructor(items: List<T>) {
        this.items = items
    }

    /**
     * 设置Item 选中与未选中
     *
     * @param position  索引 0-N
     * @param selected 是否选中
     */
    fun setSelectValue(position: Int, selected: Boolean) {
        // Any Int is accepted; positions are not checked against items.indices.
        mapSelected[position] = selected
    }

    /**
     * 选中Item
     *
     * @param position 索引 0-N
     */
    fun select(position: Int) {
        setSelectValue(position, true)
    }

    /**
     * 取消选中Item
     *
     * @param position 索引 0-N
     */
    fun unSelect(position: Int) {
        setSelectValue(position, false)
    }

    /**
     * 全选中
     */
    fun selectAll() {
        for (i in items.indices) {
            setSelectValue(i, true)
        }
    }

    fun reset() {
        // Unlike unSelectAll, which stores false for each index, this empties the map; isSelected
        // is false afterwards either way.
        mapSelected.clear()
    }

    /**
     * 全不选中
     */
    fun unSelectAll() {
        for (i in items.indices) {
            setSelectValue(i, false)
        }
    }

    /**
     * 获取选中的Item集合
     *
     * @return 选中的集合
     */
    val selectedItems: List<T>
        get() {
            val selection: MutableList<T> = ArrayList()
            for (entry in items.withIndex()) {
                // Only indices inside items are read here, while selectedItemCount counts every
                // true entry in the map, including positions outside items.
                if (isSelected(entry.index)) selection.add(entry.value)
            }
            return selection
        }

    fun selectedItemCount(): Int {
        var count = 0
        if (!mapSelected.isEmpty()) {
            for (entry in mapSelected.entries) {
                if (entry.value) {
                    ++count
                }
            }
        }
        return count
    }

    /**
     * 单个Item是够选中
     *
     * @param position Item position
     * @return true -> 选中  false ->未选中
     */
    fun isSelected(position: Int): Boolean {
        // A position that was never set reads as unselected.
        return mapSelected[position] ?: false
    }
}
