/*
 * A mutable holder for one resolution entry, with every field kept as text and empty by default.
 */
package m.mifan.acase.ly

class LyResItem {

    var name: String = ""
    var index: String = ""
    var size: String = ""
    var rate: String = ""
}
