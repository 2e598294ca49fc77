/*
 * Groups a media list under date headers, where neighbouring items whose dates print the same
 * share one header. The date pattern is chosen once at construction from a stored preference. The
 * class answers its base selection adapter's grouping hooks: whether a header is needed between
 * two items, what header to build, and how to tell headers from media. removeItem deletes media by
 * path, then removes headers whose group emptied, and redraws the whole list.
 */
package cn.renvofen.caeuicore.album.page.adapter

import android.view.ViewGroup

import cn.renvofen.caeuicore.TIME_FORMAT_DEFAULT
import cn.renvofen.caeuicore.TIME_FORMAT_FIVE
import cn.renvofen.caeuicore.TIME_FORMAT_FOUR
import cn.renvofen.caeuicore.TIME_FORMAT_KEY
import cn.renvofen.caeuicore.TIME_FORMAT_ONE
import cn.renvofen.caeuicore.TIME_FORMAT_THREE
import cn.renvofen.caeuicore.TIME_FORMAT_TWO
import cn.renvofen.caeuicore.UiApplication
import cn.renvofen.caeuicore.album.GroupItem
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.SelectionViewHolder
import cn.renvofen.caeuicore.album.widget.GroupItemView

import com.orhanobut.hawk.Hawk

import java.text.SimpleDateFormat

abstract class GroupAlbumAdapter<VH : SelectionViewHolder>(
    event: Event<MediaItem>
) : SelectionAdapter<MediaItem, VH>(event) {

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): SelectionViewHolder {
        return SelectionViewHolder(GroupItemView(parent.context))
    }

    /**
     * Set once in init and used for every comparison and title, so a change to the stored format
     * only affects adapters created after it.
     */
    private lateinit var dateFormat: SimpleDateFormat

    init {
        // A missing setting falls back to TIME_FORMAT_DEFAULT, the Auto mode. Any code not listed here uses
        // yyyy/MM/dd.
        val timeFormat: Int? = Hawk.get(TIME_FORMAT_KEY, TIME_FORMAT_DEFAULT)
        dateFormat = when (timeFormat) {
            TIME_FORMAT_DEFAULT -> {//Auto
                var defaultDateFormat =
                    UiApplication.instance.getSystemDefaultDateFormat()
                // Auto keeps only the part of the system pattern before the first space, so
                // "yyyy-MM-dd HH:mm" yields "yyyy-MM-dd" and headers carry no time of day.
                var datePattern = defaultDateFormat
                if (defaultDateFormat.contains(" ")) {
                    datePattern = defaultDateFormat.split(" ")[0]
                }
                SimpleDateFormat(datePattern)
            }

            TIME_FORMAT_ONE -> {//yyyy-MM-dd
                SimpleDateFormat("yyyy-MM-dd")
            }

            TIME_FORMAT_TWO -> {//yyyy/MM/dd
                SimpleDateFormat("yyyy/MM/dd")
            }

            TIME_FORMAT_THREE -> {//MM/dd/yyyy
                SimpleDateFormat("MM/dd/yyyy")
            }

            TIME_FORMAT_FOUR -> {//dd.MM.yyyy

                SimpleDateFormat("dd.MM.yyyy")
            }

            TIME_FORMAT_FIVE -> {//dd/MM/yyyy

                SimpleDateFormat("dd/MM/yyyy")
            }

            else -> SimpleDateFormat("yyyy/MM/dd")
        }
    }

    override fun isNeedAddGroupItem(item: MediaItem, preItem: MediaItem): Boolean {
        // Compares printed dates, not timestamps, and only neighbours are compared, so a date that
        // reappears after a different date starts a second group.
        return dateFormat.format(item.mediaItemTime) != dateFormat.format(preItem.mediaItemTime)
    }

    override fun getGroupTitle(item: MediaItem): String {
        return dateFormat.format(item.mediaItemTime)
    }

    override fun isGroupItem(item: MediaItem): Boolean {
        return item is GroupItem
    }

    override fun toGroupItem(item: MediaItem): MediaItem {
        // The header text matches what getGroupTitle returns for the item that follows it.
        return GroupItem(dateFormat.format(item.mediaItemTime))
    }

    // 根据 path 列表删除对应的项
    fun removeItem(path: List<String>) {
        println("===== 调试信息 =====")
        println("BBBBBBB path 大小: ${path.size}")
        println("BBBBBBB items 大小: ${items.size}")
        println("BBBBBBB items 去重后大小: ${items.map { it.mediaItemPath }.toSet().size}")
        // Removes every item whose path is in the list, duplicates included; paths that match
        // nothing are ignored.
        val iterator = items.iterator() // 获取迭代器
        while (iterator.hasNext()) {  // 遍历集合
            val item = iterator.next()  // 获取当前元素
            if (item.mediaItemPath in path) {
                println("CCCCCCCCremoveItem ${item.mediaItemPath}")
                iterator.remove()  // 在迭代器内部安全地删除元素
            }
        }
        // A header that no item follows any more heads an emptied group and goes with it.
        items.indices.filter { isGroupItem(items[it]) && (it == items.lastIndex || isGroupItem(items[it + 1])) }
            .reversed().forEach { items.removeAt(it) }

        // A full refresh, since both media items and headers may have been removed at any
        // positions.
        notifyDataSetChanged()
    }
}
