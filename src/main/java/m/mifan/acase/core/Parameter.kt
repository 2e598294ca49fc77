/*
 * Holds one setting as a mutable bean: command, current value, display fields and the key/value
 * items it can take.
 */
package m.mifan.acase.core

class Parameter {
    var uiType = 0
    var enable = true
    var uiKey = ""
    var cmd = ""
    var title = ""
    var value = ""
    var items: List<Item> = emptyList()


    override fun toString(): String {

        return "[cmd=$cmd,value=$value,items=${items.joinToString()}]"
    }

    class Item(val key: String, val value: String)
}
