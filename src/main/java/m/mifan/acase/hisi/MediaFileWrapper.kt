/*
 * Holds a list of MediaFileBean entries under the name filelist.
 */
package m.mifan.acase.hisi

data class MediaFileWrapper(
    val filelist: List<MediaFileBean> // 文件列表
)
