/*
 * Parses the camera's menu XML into LyMenuItem objects keyed by Cmd. Each item's options are built
 * from the Index and Id of each Option under MenuList. An item without MenuList keeps an empty
 * list, and a later item with the same Cmd replaces the earlier one. On an exception, items
 * already parsed are still returned.
 */
package m.mifan.acase.ly

import m.mifan.acase.core.HttpProtocol
import org.jsoup.Jsoup

class LyMenuResponseConverter : HttpProtocol.Converter<Map<String, LyMenuItem>> {
    override fun onConvert(content: String?): Map<String, LyMenuItem> {
        if (content.isNullOrEmpty()) return emptyMap()
        val itemMap = mutableMapOf<String, LyMenuItem>()
        try {
            Jsoup.parse(content).select("Item").forEach {
                val item = LyMenuItem()
                item.cmd = it.selectFirst("Cmd").text()
                item.name = it.selectFirst("Name").text()
                val list = it.selectFirst("MenuList")
                if (list != null) {
                    item.list = list.select("Option").map { option ->
                        LyMenuItem.Option(
                            option.selectFirst("Index").text(),
                            option.selectFirst("Id").text()
                        )
                    }
                }
                itemMap[item.cmd] = item
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return itemMap
    }
}
