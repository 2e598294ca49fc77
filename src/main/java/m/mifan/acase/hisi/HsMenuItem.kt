/*
 * Mutable holder of a menu item's cmd, name, type, uiKey and entries.
 */
package m.mifan.acase.hisi

import m.mifan.acase.core.preferences.Entry

class HsMenuItem(
    var cmd: String = "",
    var name: String = "",
    var type: String,
    var uiKey: String,
    var list: List<Entry> = emptyList()
)
