/*
 * Commands a host sends to one album page: selection mode, select-all, numbered actions and the
 * current selection count.
 */
package cn.renvofen.caeuicore.album.page

interface PageFragmentController {
    fun onSelectViewChange(on: Boolean)
    fun onSwitchShot(hasChange: Boolean)
    val selectedCount: Int
    fun onSelectedAll(yes: Boolean)
    fun onActionChange(action: Int)
    fun markAllSelected(allSelected: Boolean)
}
