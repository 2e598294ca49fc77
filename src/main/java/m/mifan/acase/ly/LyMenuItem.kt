package m.mifan.acase.ly

/**
 * One device setting: its command id, name and selectable options.
 */
class LyMenuItem {
    var cmd: String = ""
    var name: String = ""
    var list = listOf<Option>()

    class Option(val index: String, val name: String)
}
