/*
 * Holds one media file entry, with every field kept as text.
 */
package m.mifan.acase.hisi

data class MediaFileBean(
    var index: String,
    var size: String, // 或根据实际数量类型调整
    var path: String,
    var time: String,
    var create: String
)
