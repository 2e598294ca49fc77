/*
 * Turns a response body into LyResItem entries by parsing it with Jsoup. Each Item element becomes
 * one entry, filled from the text of its Name, Size, FrameRate and Index children.
 */
package m.mifan.acase.ly

import m.mifan.acase.core.HttpProtocol

import org.jsoup.Jsoup

class LyResolutionResponseConverter : HttpProtocol.Converter<List<LyResItem>> {


    override fun onConvert(content: String?): List<LyResItem> {
        // Null or empty content returns an empty list without parsing.
        if (content.isNullOrEmpty()) return emptyList()
        val list = mutableListOf<LyResItem>()
        try {
            Jsoup.parse(content).select("Item").forEach {
                val resItem = LyResItem()
                // The item is added before its fields are set. If a child tag is missing,
                // selectFirst returns null and the failing text() call leaves a partly filled item
                // in the list and stops the loop.
                list.add(resItem)
                resItem.name = it.selectFirst("Name").text()
                resItem.size = it.selectFirst("Size").text()
                resItem.rate = it.selectFirst("FrameRate").text()
                resItem.index = it.selectFirst("Index").text()
            }

        } catch (e: Exception) {
            // Failures are only printed; the items collected so far are still returned.
            e.printStackTrace()
        }

        return list
    }
}
