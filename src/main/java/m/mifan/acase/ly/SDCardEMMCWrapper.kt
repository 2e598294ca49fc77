/*
 * Holds the parsed reply's command, its status ("-1" until set) and the storage entries.
 */
package m.mifan.acase.ly

data class SDCardEMMCWrapper(
    var cmd: String = "",
    var status: String = "-1",
    var list: List<SDCardEMMCBean> = mutableListOf()
)
